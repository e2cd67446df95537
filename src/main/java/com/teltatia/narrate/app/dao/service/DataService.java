/*
 * Runs data requests for journal entries on the IntentService worker thread, one intent at a time,
 * and picks the operation from an integer action extra. Save, delete and bulk delete first patch
 * the entry list cached in SyncHelper, reading the database only when no cache exists. They then
 * broadcast RESULT_OK on the "DataServiceAction" action so listeners can refresh at once, and only
 * after that persist through SyncHelper and call loadEntries. loadEntries rereads the database,
 * replaces the cache, broadcasts again and stores the entry, day and location counts in the shared
 * settings. Listeners therefore get two broadcasts for each save or delete of a non-null entry.
 */
package com.teltatia.narrate.app.dao.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.teltatia.internal.BroadcastHelper;
import com.teltatia.internal.SyncHelper;
import com.teltatia.internal.EntryDatabase;
import com.teltatia.internal.DataSyncCallback;
import com.teltatia.internal.Coordinate;
import com.teltatia.internal.EntryComparator;
import com.teltatia.internal.LogUtil;
import com.teltatia.internal.GeoUtil;
import com.teltatia.internal.SettingsManager;
import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.domain.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class DataService extends IntentService {

    public DataService() {
        super("DataService");		
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.log("DataService", "onHandleIntent()"); //$NON-NLS-1$

        // A missing extra yields -1, which matches no case, so the intent is dropped and nothing
        // is broadcast.
        int requestCode = intent.getIntExtra("DataServiceAction", -1);
        switch (requestCode) {
        case 0:

            loadEntries(intent);

            break;
        case 1:
            saveEntry(intent);

            break;
        case 2:
            deleteEntry(intent);

            break;
        case 3:
            syncEntries(intent);

            break;
        case 4:
            deleteMultipleEntries(intent);

            break;
        }        
    }

    /**
     * Reloads every entry from the database and recaches it. Listeners get resultCode RESULT_OK
     * when the load succeeds and RESULT_CANCELED when it returns null. The counts in settings are
     * refreshed only on success.
     */
    private void loadEntries(Intent inte) {

        LogUtil.log("DataService", "loadEntries - " + System.currentTimeMillis());

        ArrayList<Entry> entries = EntryDatabase.getEntries();

        if (entries != null) {

            SyncHelper.setCachedEntries(entries);

            Collections.sort(entries, new EntryComparator());

            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", Activity.RESULT_OK);

            Intent intent = new Intent("DataServiceAction");                        
            intent.putExtras(bundle);
            BroadcastHelper.getInstance(this).sendBroadcast(intent);

            // Count entries, distinct days and distinct locations
            Calendar greg = Calendar.getInstance();
            HashSet<Long> uniqueDays = new HashSet<Long>();
            ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
            int numEntries = entries.size();
            for (int i = 0; i < numEntries; i++) {
                Entry entry = entries.get(i);
                // Each entry's date is copied into one reused Calendar, which keeps the time of
                // day from when it was created, so entries on the same calendar date map to the
                // same millisecond key; for example, entries at 08:00 and 22:30 on one date give a
                // single key.
                greg.set(Calendar.YEAR, entry.date.get(Calendar.YEAR));
                greg.set(Calendar.MONTH, entry.date.get(Calendar.MONTH));
                greg.set(Calendar.DATE, entry.date.get(Calendar.DATE));

                // The HashSet ignores repeats, so uniqueDays.size() is the number of distinct
                // dates.
                if (!uniqueDays.contains(greg.getTimeInMillis())) {
                    uniqueDays.add(greg.getTimeInMillis());
                }

                double lat = entry.latitude;
                double lng = entry.longitude;
                // An entry whose latitude or longitude is exactly 0.0 is treated as having no
                // location and is not counted.
                if (lat != 0.0 && lng != 0.0) {
                    Coordinate coord = new Coordinate(lat, lng);
                    int coordsSize = coords.size();
                    // A coordinate is kept only if its GeoUtil.distance to every kept coordinate
                    // is at least 1.5, and kept coordinates are collected in list order. For
                    // example, with A, then B at 1.0 from A, then C at 3.0 from both, A is kept, B
                    // is rejected and C is kept, which gives 2 locations.
                    if (coords.size() > 0) {
                        boolean distinctCoord = true;
                        for (int j = 0; j < coordsSize; j++) {
                            double distance = GeoUtil.distance(lat, lng, coords.get(j).latitude, coords.get(j).longitude);
                            if (distance < 1.5) {
                                distinctCoord = false;
                            }
                        }
                        if (distinctCoord) {
                            coords.add(coord);
                        }

                    } else {
                        coords.add(coord);
                    }
                }      
            }

            // The three totals are written to the shared settings and persisted together by a
            // single SettingsManager.save.
            GlobalApplication.getSettings().numEntries = numEntries;
            GlobalApplication.getSettings().numDays = uniqueDays.size();
            GlobalApplication.getSettings().numLocations = coords.size();
            SettingsManager.save();

        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", Activity.RESULT_CANCELED);

            Intent intent = new Intent("DataServiceAction");
            intent.putExtras(bundle);
            BroadcastHelper.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Applies the parcelled entry to the cached list and broadcasts RESULT_OK before the write, so
     * listeners see the change at once. It then saves through SyncHelper and reloads. With no
     * entry extra, nothing happens and nothing is broadcast.
     */
    private void saveEntry(Intent inte) {

        LogUtil.log("DataService", "saveEntry()"); //$NON-NLS-1$
        Entry entry = inte.getParcelableExtra("EntryExtra"); //$NON-NLS-1$
        if (entry != null) {

            ArrayList<Entry> entries = SyncHelper.getCachedEntries();
            if (entries == null) {
                entries = EntryDatabase.getEntries();
            }
            if (entries != null) {
                // A missing flag counts as a new entry, so the entry is appended; otherwise every
                // cached entry with the same entryId, per Entry.equals, is replaced.
                if (inte.getBooleanExtra("IsNewEntryExtra", true)) { //$NON-NLS-1$
                    entries.add(entry);
                } else {
                    int entriesSize = entries.size();
                    for (int i = 0; i < entriesSize; i++) {
                        if (entries.get(i).equals(entry)) {
                            entries.set(i, entry);
                        }
                    }
                }
                SyncHelper.setCachedEntries(entries);
            }

            // This broadcast and the save below run even if neither the cache nor the database
            // gave a list.
            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", Activity.RESULT_OK);
            Intent intent = new Intent("DataServiceAction"); 
            intent.putExtras(bundle);
            BroadcastHelper.getInstance(this).sendBroadcast(intent);
            LogUtil.log("DataService", "Broadcast Sent: " + System.currentTimeMillis());

            SyncHelper.saveEntry(entry);
            loadEntries(inte);
        }
    }

    /**
     * Removes the cached entry with the same entryId and broadcasts RESULT_OK, then deletes
     * through SyncHelper and reloads from the database, which replaces the cache again.
     */
    private void deleteEntry(Intent inte) {

        LogUtil.log("DataService", "deleteEntry()"); //$NON-NLS-1$
        Entry entry = inte.getParcelableExtra("EntryExtra"); //$NON-NLS-1$
        if (entry != null) {
            ArrayList<Entry> entries = SyncHelper.getCachedEntries();	
            if (entries == null) {
                entries = EntryDatabase.getEntries();
            }
            if (entries != null) {
                Iterator<Entry> i = entries.iterator();
                while (i.hasNext()) {
                    if (i.next().equals(entry)) {
                        i.remove();
                        // Only the first entry with that entryId is removed.
                        break;
                    }
                }
                SyncHelper.setCachedEntries(entries);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", Activity.RESULT_OK);
            Intent intent = new Intent("DataServiceAction");                
            intent.putExtras(bundle);
            BroadcastHelper.getInstance(this).sendBroadcast(intent);

            SyncHelper.deleteEntry(entry);
            loadEntries(inte);
        }
    }

    /**
     * Calls SyncHelper.sync with a DataSyncCallback, reloads entries as soon as sync returns, and
     * then broadcasts the "SyncEntries" action with resultCode 7 as a plain extra.
     */
    private void syncEntries(Intent inte) {

        LogUtil.log("DataService", "syncEntries()"); //$NON-NLS-1$
        SyncHelper.sync(new DataSyncCallback(this));
        loadEntries(inte);

        Intent intent = new Intent("SyncEntries");
        intent.putExtra("resultCode", 7);
        BroadcastHelper.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes each element of the "EntriesExtra" array from the cached list, matching by entryId
     * and removing at most one list item per element. It then broadcasts RESULT_OK, deletes
     * through SyncHelper and reloads.
     */
    private void deleteMultipleEntries(Intent inte) {

        LogUtil.log("DataService", "deleteMultipleEntries()"); //$NON-NLS-1$
        Parcelable[] entryObjects = inte.getParcelableArrayExtra("EntriesExtra"); //$NON-NLS-1$
        // Copying into an Entry[] needs every parcelable in the array to be an Entry; otherwise
        // System.arraycopy throws ArrayStoreException.
        Entry[] entries = new Entry[entryObjects.length];
        System.arraycopy(entryObjects, 0, entries, 0, entryObjects.length);

        // The cache or the database is read once, and all removals apply to that one list.
        ArrayList<Entry> savedEntries = SyncHelper.getCachedEntries();	
        if (savedEntries == null) {
            savedEntries = EntryDatabase.getEntries();
        }

        for (Entry entry : entries) {
            if (entry != null) {
                if (savedEntries != null) {
                    Iterator<Entry> i = savedEntries.iterator();
                    while (i.hasNext()) {
                        if (i.next().equals(entry)) {
                            i.remove();	
                            break;
                        }
                    }

                    SyncHelper.setCachedEntries(savedEntries);
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", Activity.RESULT_OK);
        Intent intent = new Intent("DataServiceAction");                
        intent.putExtras(bundle);
        BroadcastHelper.getInstance(this).sendBroadcast(intent);
        // SyncHelper is called once per array element, whether or not that entry was found in the
        // cached list.
        for (Entry entry : entries) {
            SyncHelper.deleteEntry(entry);						
        }
        loadEntries(inte);		
    }
}
