package com.teltatia.internal;

import android.app.Activity;
import android.util.Log;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: screens and events are only
 * logged, like EventTracker.
 */
public class AnalyticsTracker {

    public static void activityStarted(Activity activity) {
        Log.i("AnalyticsTracker", "started " + activity.getLocalClassName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static void activityStopped(Activity activity) {
        Log.i("AnalyticsTracker", "stopped " + activity.getLocalClassName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static void sendEvent(String event) {
        EventTracker.track(event);
    }
}
