/*
 * Replacement for the HTTP helper library: the answer of PBAPIHelper.
 */
package com.telenorapps.api;

public class ResponseHandle {

    public static class Response {
        /** The HTTP status code; 0 when no answer came. */
        public int errorCode;
        /** The body (the error body on an error status); "" when no answer came. */
        public String decription;
    }
}
