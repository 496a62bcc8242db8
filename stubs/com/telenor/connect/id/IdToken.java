/*
 * Stand-in for the operator login SDK: the signed-in user's identity.
 */
package com.telenor.connect.id;

public class IdToken {

    private final String authenticationUsername;

    public IdToken(String authenticationUsername) {
        this.authenticationUsername = authenticationUsername;
    }

    /** "95" followed by the phone number without its leading 0. */
    public String getAuthenticationUsername() {
        return authenticationUsername;
    }
}
