/*
 * Stand-in for the social network SDK: a refused sign-in.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
