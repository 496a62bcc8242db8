/*
 * Stand-in for the social network SDK: sign-in and share report to their callbacks directly, so
 * no activity result is ever waited for here.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Nothing of the stand-in goes through activity results. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
