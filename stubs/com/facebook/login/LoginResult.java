/*
 * Stand-in for the social network SDK: the result of a sign-in.
 */
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
