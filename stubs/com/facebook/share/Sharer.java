/*
 * Stand-in for the social network SDK: the share result type.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
