/*
 * Stand-in for the legacy push registration client: the device counts as supported and
 * register() stores a new registration id in the preferences file "gcm_stand_in"; no push ever
 * arrives.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /** "" until register() has run. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString("registration_id", UUID.randomUUID().toString()).apply();
    }

    /** Nothing to release. */
    public static void onDestroy(Context context) {
    }
}
