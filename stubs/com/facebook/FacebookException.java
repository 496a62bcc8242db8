/*
 * Stand-in for the social network SDK: its error type.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
