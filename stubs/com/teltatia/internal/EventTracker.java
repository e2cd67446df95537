package com.teltatia.internal;

import android.util.Log;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: an event is only logged.
 */
public class EventTracker {

    public static void track(String event) {
        Log.i("EventTracker", event); //$NON-NLS-1$
    }
}
