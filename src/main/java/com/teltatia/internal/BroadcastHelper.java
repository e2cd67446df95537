/*
 * Sends broadcasts that only receivers in this app's own package get.
 */
package com.teltatia.internal;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that stay inside this app.
 */
public class BroadcastHelper {

    private final Context context;

    private BroadcastHelper(Context context) {
        this.context = context;
    }

    public static BroadcastHelper getInstance(Context context) {
        // Builds a new helper on every call, holding the application context so that no activity
        // is kept alive.
        return new BroadcastHelper(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        // Setting the package stops receivers in other apps from getting the intent.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
