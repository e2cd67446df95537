/*
 * Stores the app's settings by reflection over the public fields of AppSettings. load() reads the
 * whole default preference map and copies each value it finds into a fresh object. writeTo() does
 * the reverse through an editor that the caller must commit. Both methods go through key(), so a
 * field and the settings screen's preference share one key. Adding a public field stores it with
 * no further code, as long as its type is int, boolean, String or an enum.
 */
package com.teltatia.internal;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's settings as one object of public fields. Each field is stored in the default
 * SharedPreferences under its own name, except those the settings screen writes itself, which
 * use the keys of its preferences (see key()).
 */
public class AppSettings {

    public int numEntries;
    public int numDays;
    public int numLocations;

    // Install referral: the decoded referrer and its utm_content
    public String referrer;
    public String referralContent;

    public boolean syncWithDropbox;
    public String dropboxToken;
    /**
     * Default used whenever the key is absent; writeTo removes the key for null, so a later load
     * brings this value back.
     */
    public String syncFolderPath = "/apps/narrate"; //$NON-NLS-1$
    public SyncFolderType syncFolderType = SyncFolderType.DEFAULT;
    public boolean syncWithGoogleDrive;
    public String googleAccountName;
    public boolean syncOnDataNetwork;

    // Upgrade of an older install: its migration step and its sync settings
    public int migrationLevel;
    public boolean syncEnabled;
    public boolean dayOneEnabled;

    // The user on the account API
    public String email;
    public String userId;
    public String encodedUserId;
    public boolean narrateProGooglePlay;
    public boolean narrateProOverride;
    public int referralCount;

    /**
     * Maps a field to its stored key; for example, syncWithDropbox is read and written as
     * "useDropbox", and every field not listed keeps its own name.
     */
    private static String key(Field field) {
        switch (field.getName()) {
        case "syncWithDropbox": //$NON-NLS-1$
            return "useDropbox"; //$NON-NLS-1$
        case "syncWithGoogleDrive": //$NON-NLS-1$
            return "sync_google_drive"; //$NON-NLS-1$
        case "syncOnDataNetwork": //$NON-NLS-1$
            return "sync_on_data_network"; //$NON-NLS-1$
        default:
            return field.getName();
        }
    }

    /**
     * Reads every field from prefs; a field with no stored value keeps its default.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static AppSettings load(SharedPreferences prefs) {
        AppSettings settings = new AppSettings();
        Map<String, ?> stored = prefs.getAll();
        try {
            for (Field field : AppSettings.class.getFields()) {
                // Keys absent from the map give null here and leave the field's initial value in
                // place.
                Object value = stored.get(key(field));
                if (value == null) {
                    continue;
                }
                // Ints and booleans are set as stored; a stored value of another type than the
                // field, such as a String under numEntries, makes field.set throw
                // IllegalArgumentException, which is not caught.
                Class type = field.getType();
                if (type == String.class) {
                    value = value.toString();
                } else if (type.isEnum()) {
                    // Enums are stored by their name; a name that is not a constant of the type
                    // makes valueOf throw IllegalArgumentException.
                    value = Enum.valueOf(type, value.toString());
                }
                field.set(settings, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return settings;
    }

    /**
     * Puts every field into editor; a null field removes its key.
     */
    public void writeTo(SharedPreferences.Editor editor) {
        try {
            for (Field field : AppSettings.class.getFields()) {
                String key = key(field);
                Object value = field.get(this);
                // Only String and enum fields can be null here, because primitive fields come back
                // boxed.
                if (value == null) {
                    editor.remove(key);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    // Strings and enums land here; an enum is stored as toString(), which for
                    // SyncFolderType is its constant name, the form load() reads back.
                    editor.putString(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
