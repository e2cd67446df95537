/*
 * Keeps the application context and the current settings in static fields, for code that has no
 * context of its own. onCreate stores the context before loading, because refreshSettings reads
 * the default preferences through it.
 */
package com.teltatia.narrate.app;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.teltatia.internal.AppSettings;

/**
 * The application: holds the application context and the one settings object, loaded from the
 * default SharedPreferences.
 */
public class GlobalApplication extends Application {

    private static Context context;
    private static AppSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        refreshSettings();
    }

    public static Context getContext() {
        return context;
    }

    public static AppSettings getSettings() {
        return settings;
    }

    /**
     * Reloads the settings object from the stored preferences.
     */
    @SuppressWarnings("deprecation")
    public static void refreshSettings() {
        // Assigns whatever load returns to the field, so callers see the reloaded values by
        // calling getSettings() again.
        settings = AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
