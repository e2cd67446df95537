/*
 * Writes the shared AppSettings object to the default preferences and updates referral fields in
 * it.
 */
package com.teltatia.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltatia.narrate.app.GlobalApplication;

/**
 * Persists the one AppSettings object of GlobalApplication.
 */
public class SettingsManager {

    @SuppressWarnings("deprecation")
    public static void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getContext()).edit();
        GlobalApplication.getSettings().writeTo(editor);
        // commit() writes synchronously, so the values are on disk when save() returns.
        editor.commit();
    }

    /**
     * Stores the decoded install referrer and its utm_content value.
     */
    public static void saveReferral(Context context, String referrer, String content) {
        LogUtil.log("SettingsManager", "saveReferral: " + referrer); //$NON-NLS-1$
        // The shared object is changed before saving, so other code reading the settings sees the
        // referral at once.
        GlobalApplication.getSettings().referrer = referrer;
        GlobalApplication.getSettings().referralContent = content;
        save();
    }
}
