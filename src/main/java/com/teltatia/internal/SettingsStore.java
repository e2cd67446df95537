/*
 * Keeps the sync screens' settings calls: a pass-through that saves the whole settings object, a
 * sync status text, and a time stamp of the Drive token refresh. The status lives outside
 * AppSettings, so saving the settings object never overwrites it.
 */
package com.teltatia.internal;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltatia.narrate.app.GlobalApplication;

/**
 * Settings calls of the sync screens: the settings object is saved through SettingsManager, and
 * the sync status is kept under "key_sync_status", the key the settings screen listens to.
 */
@SuppressWarnings("deprecation")
public class SettingsStore {

    private static final String KEY_SYNC_STATUS = "key_sync_status"; //$NON-NLS-1$

    public static void saveSettings() {
        SettingsManager.save();
    }

    public static void setSyncStatus(String status) {
        prefs().edit().putString(KEY_SYNC_STATUS, status).commit();
    }

    /**
     * @return the last recorded status, or "N/A" when none was recorded
     */
    public static String getSyncStatus() {
        return prefs().getString(KEY_SYNC_STATUS, "N/A"); //$NON-NLS-1$
    }

    /**
     * Records when the Google Drive token was last refreshed.
     */
    public static void onDriveTokenRefreshed() {
        // Stored as milliseconds since the epoch.
        prefs().edit().putLong("driveTokenRefreshed", System.currentTimeMillis()).commit(); //$NON-NLS-1$
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getContext());
    }
}
