/*
 * Converts entries to and from one JSON object each, the shape stored in the database rows, the
 * sync folder files and the legacy files. fromJson starts from a new Entry and only overwrites
 * what the JSON supplies. toJson and fromJson must name the same keys, because a key one of them
 * misses is lost on every round trip through storage.
 */
package com.teltatia.internal;

import com.teltatia.narrate.app.domain.Entry;
import com.teltatia.narrate.app.legacy.domain.FileEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one file shape of an entry, used by the database, the sync folder and the legacy files:
 * one JSON object holding every field, the date as milliseconds.
 */
public class EntryConverter {

    public static JSONObject toJson(Entry entry) throws JSONException {
        // On Android, put() with a null value removes the key, so null fields such as body are
        // left out; fromJson's optString(..., null) turns them back into null.
        JSONObject json = new JSONObject();
        json.put("entryId", entry.entryId); //$NON-NLS-1$
        json.put("body", entry.body); //$NON-NLS-1$
        json.put("date", entry.date.getTimeInMillis()); //$NON-NLS-1$
        json.put("timestamp", entry.timestamp); //$NON-NLS-1$
        json.put("location", entry.location); //$NON-NLS-1$
        json.put("address", entry.address); //$NON-NLS-1$
        json.put("pinned", entry.pinned); //$NON-NLS-1$
        // org.json rejects NaN and infinite doubles with a JSONException, which the caller sees.
        json.put("latitude", entry.latitude); //$NON-NLS-1$
        json.put("longitude", entry.longitude); //$NON-NLS-1$
        json.put("archived", entry.archived); //$NON-NLS-1$
        json.put("tags", new JSONArray(entry.tags)); //$NON-NLS-1$
        json.put("synced", entry.synced); //$NON-NLS-1$
        json.put("revision", entry.revision); //$NON-NLS-1$
        if (entry.syncStatus != null) {
            // The status is stored by constant name, so renaming a SyncStatus constant makes older
            // files fail to read.
            json.put("syncStatus", entry.syncStatus.name()); //$NON-NLS-1$
        }
        return json;
    }

    /**
     * Makes an Entry of a legacy journal file.
     */
    public static Entry convert(FileEntry file) {
        return fromJson(file.json);
    }

    /**
     * Reads an entry; a missing field keeps the value of a new Entry (a file without an entryId
     * gets a new one).
     */
    public static Entry fromJson(JSONObject json) {
        Entry entry = new Entry();
        // A missing entryId keeps the ID that the new Entry already holds.
        entry.entryId = json.optString("entryId", entry.entryId); //$NON-NLS-1$
        entry.body = json.optString("body", null); //$NON-NLS-1$
        // A missing date keeps the new Entry's date instead of the epoch.
        entry.date.setTimeInMillis(json.optLong("date", entry.date.getTimeInMillis())); //$NON-NLS-1$
        // The numeric and boolean fields fall back to 0 and false when absent.
        entry.timestamp = json.optLong("timestamp"); //$NON-NLS-1$
        entry.location = json.optString("location", null); //$NON-NLS-1$
        entry.address = json.optString("address", null); //$NON-NLS-1$
        entry.pinned = json.optBoolean("pinned"); //$NON-NLS-1$
        entry.latitude = json.optDouble("latitude", 0.0); //$NON-NLS-1$
        entry.longitude = json.optDouble("longitude", 0.0); //$NON-NLS-1$
        entry.archived = json.optBoolean("archived"); //$NON-NLS-1$
        JSONArray tags = json.optJSONArray("tags"); //$NON-NLS-1$
        // A missing tags array is read as no tags, and any element that is not a string is
        // converted to text by optString.
        for (int i = 0; tags != null && i < tags.length(); i++) {
            entry.tags.add(tags.optString(i));
        }
        entry.synced = json.optBoolean("synced"); //$NON-NLS-1$
        entry.revision = json.optLong("revision"); //$NON-NLS-1$
        if (json.has("syncStatus")) { //$NON-NLS-1$
            // An unknown name makes valueOf throw IllegalArgumentException, which escapes to the
            // caller.
            entry.syncStatus = SyncStatus.valueOf(json.optString("syncStatus")); //$NON-NLS-1$
        }
        return entry;
    }
}
