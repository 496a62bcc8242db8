/*
 * Stand-in for the social network SDK: the stand-in sign-in fetches no profile.
 */
package com.facebook;

public class Profile {

    /** Always null: no profile is ever loaded. */
    public static Profile getCurrentProfile() {
        return null;
    }
}
