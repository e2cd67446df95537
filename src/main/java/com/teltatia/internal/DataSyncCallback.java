/*
 * Turns a sync's success flag into the status text that SettingsStore keeps, stamping successes
 * with the device's local date and time formats.
 */
package com.teltatia.internal;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Records the outcome of a sync as the sync status shown on the settings screen.
 */
public class DataSyncCallback implements SyncCallback {

    private final Context context;

    public DataSyncCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSyncComplete(boolean success) {
        if (success) {
            Date now = new Date();
            // The status reads, for example, "Last synced " followed by the date and the time,
            // each in the device's own format.
            SettingsStore.setSyncStatus("Last synced " + DateFormat.getDateFormat(context).format(now) //$NON-NLS-1$
                    + " " + DateFormat.getTimeFormat(context).format(now)); //$NON-NLS-1$
        } else {
            SettingsStore.setSyncStatus("Sync failed"); //$NON-NLS-1$
        }
    }
}
