/*
 * Stand-in for the social network SDK (no network): keeps the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The running application, as the SDK starts itself with the app; else the initialized one. */
    public static Context getApplicationContext() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException e) {
            // use the context given to sdkInitialize
        }
        return applicationContext;
    }
}
