/*
 * Stand-in for the social network SDK: the signed-in token, set by the stand-in LoginButton.
 */
package com.facebook;

import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) {
        this.permissions = permissions;
    }

    /** Null until someone signs in. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
