/*
 * Keeps entries in SQLite, one row per entryId, each holding the EntryConverter JSON of that
 * entry. Every static method opens its own helper on the application context and closes it before
 * it returns. No state is kept between calls, so callers need no setup or call order.
 */
package com.teltatia.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.domain.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The entries database: one row per entryId holding the entry in the shape of EntryConverter.
 */
public class EntryDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "entries.db"; //$NON-NLS-1$

    private EntryDatabase(Context context) {
        // Schema version 1. With onUpgrade empty, raising this number would leave the existing
        // table as it is.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entries (entryId TEXT PRIMARY KEY, json TEXT NOT NULL)"); //$NON-NLS-1$
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return every stored entry, or null when the database cannot be read
     */
    public static ArrayList<Entry> getEntries() {
        EntryDatabase helper = new EntryDatabase(GlobalApplication.getContext());
        try {
            // A single row that fails to parse makes the whole read fail, and the method returns
            // null instead of a partial list.
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT json FROM entries", null); //$NON-NLS-1$
            ArrayList<Entry> entries = new ArrayList<Entry>();
            try {
                while (cursor.moveToNext()) {
                    entries.add(EntryConverter.fromJson(new JSONObject(cursor.getString(0))));
                }
            } finally {
                // The cursor is closed before the outer finally closes the helper and with it the
                // database.
                cursor.close();
            }
            return entries;
        } catch (SQLException | JSONException e) {
            LogUtil.log("EntryDatabase", "getEntries failed: " + e); //$NON-NLS-1$
            return null;
        } finally {
            helper.close();
        }
    }

    /**
     * Inserts the entry, or replaces the row with the same entryId.
     */
    public static void saveEntry(Entry entry) {
        EntryDatabase helper = new EntryDatabase(GlobalApplication.getContext());
        try {
            ContentValues values = new ContentValues();
            values.put("entryId", entry.entryId); //$NON-NLS-1$
            values.put("json", EntryConverter.toJson(entry).toString()); //$NON-NLS-1$
            // Because entryId is the primary key, CONFLICT_REPLACE turns a second save of the same
            // ID into an overwrite rather than a new row.
            helper.getWritableDatabase().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE); //$NON-NLS-1$
        } catch (JSONException e) {
            // A JSON failure comes out as an unchecked exception, so callers see no checked
            // exception.
            throw new IllegalArgumentException(e);
        } finally {
            helper.close();
        }
    }

    public static void deleteEntry(Entry entry) {
        EntryDatabase helper = new EntryDatabase(GlobalApplication.getContext());
        try {
            // Deleting an ID with no row changes nothing and throws nothing.
            helper.getWritableDatabase().delete("entries", "entryId = ?", new String[] { entry.entryId }); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            helper.close();
        }
    }
}
