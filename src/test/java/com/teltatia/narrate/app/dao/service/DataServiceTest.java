/*
 * Drives DataService one intent at a time through its numeric action extra. As the tests use them,
 * 0 loads, 1 saves, 2 deletes one entry, 3 syncs and 4 deletes several. Results are read back from
 * the entry database, SyncHelper's cached list, the settings and the broadcasts the service sent.
 */
package com.teltatia.narrate.app.dao.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import com.teltatia.internal.AppSettings;
import com.teltatia.internal.EntryConverter;
import com.teltatia.internal.EntryDatabase;
import com.teltatia.internal.SettingsStore;
import com.teltatia.internal.SyncHelper;
import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.domain.Entry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    @Before
    public void setUp() {
        // The cache is static, so it is cleared to keep one test's entries out of the next.
        SyncHelper.setCachedEntries(null);
        // Points Dropbox at this test's empty temporary folder.
        System.setProperty("narrate.dropbox.root", dropbox.getRoot().getPath());
    }

    static void run(int action, Intent intent) {
        // Sets the target and action on the given intent and handles it synchronously before
        // returning.
        intent.setClass(RuntimeEnvironment.getApplication(), DataService.class).putExtra("DataServiceAction", action);
        Robolectric.buildIntentService(DataService.class, intent).create().handleIntent();
    }

    static Entry entry(String body, int month, int day, int hour, double lat, double lng) {
        Entry entry = new Entry();
        entry.body = body;
        // Calendar months start at 0, so month 0 is January; the year is always 2024 and the
        // minutes are always zero.
        entry.date.set(2024, month, day, hour, 0);
        entry.latitude = lat;
        entry.longitude = lng;
        return entry;
    }

    private static void save(Entry... entries) {
        for (Entry entry : entries) {
            run(1, new Intent().putExtra("EntryExtra", entry));
        }
    }

    static List<String> bodies() {
        return EntryDatabase.getEntries().stream().map(entry -> entry.body).sorted().collect(Collectors.toList());
    }

    private static List<Integer> results(String action) {
        // A broadcast with no resultCode extra shows up as 99.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .map(intent -> intent.getIntExtra("resultCode", 99)).collect(Collectors.toList());
    }

    @Test
    public void loadCachesSortsBroadcastsAndCountsDaysAndLocations() {
        EntryDatabase.saveEntry(entry("a", 0, 5, 9, 48.0, 11.0));
        EntryDatabase.saveEntry(entry("b", 0, 5, 21, 48.005, 11.0)); // same day, about 0.6 km away
        EntryDatabase.saveEntry(entry("c", 2, 1, 9, 0.0, 11.0)); // no location
        EntryDatabase.saveEntry(entry("d", 3, 1, 9, 49.0, 11.0)); // about 111 km away

        // The expected order is newest first: d (1 April) at index 0 and a (5 January, 09:00) last
        // at index 3.
        run(0, new Intent());

        assertEquals("d", SyncHelper.getCachedEntries().get(0).body);
        assertEquals("a", SyncHelper.getCachedEntries().get(3).body);
        assertEquals(List.of(-1), results("DataServiceAction"));
        GlobalApplication.refreshSettings();
        AppSettings settings = GlobalApplication.getSettings();
        // Expects 4 entries and 3 days, since a and b share 5 January. It expects 2 locations,
        // since a and b fall together, c at latitude 0 counts as none, and d stands alone.
        assertEquals(List.of(4, 3, 2), List.of(settings.numEntries, settings.numDays, settings.numLocations));
    }

    @Test
    public void loadOfUnreadableDatabaseBroadcastsZero() {
        EntryDatabase.saveEntry(new Entry());
        // Flags 0 is OPEN_READWRITE; overwriting every json column makes the stored entry
        // unparseable.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(EntryDatabase.DATABASE_NAME).getPath(), null, 0);
        db.execSQL("UPDATE entries SET json = 'not json'");
        db.close();

        run(0, new Intent());

        // The load then reports 0 instead of -1.
        assertEquals(List.of(0), results("DataServiceAction"));
    }

    @Test
    public void saveAddsAndEditReplaces() {
        Entry entry = entry("first", 0, 5, 9, 0, 0);
        save(entry);
        assertEquals(List.of("first"), bodies());
        // One save yields two -1 broadcasts.
        assertEquals(List.of(-1, -1), results("DataServiceAction"));

        entry.body = "edited";
        // The same entryId with IsNewEntryExtra false, so the row is replaced rather than added.
        run(1, new Intent().putExtra("EntryExtra", entry).putExtra("IsNewEntryExtra", false));

        assertEquals(List.of("edited"), bodies());
        assertEquals(1, SyncHelper.getCachedEntries().size());
    }

    @Test
    public void deleteRemovesTheEntry() {
        Entry kept = entry("kept", 0, 5, 9, 0, 0);
        Entry gone = entry("gone", 0, 6, 9, 0, 0);
        save(kept, gone);

        run(2, new Intent().putExtra("EntryExtra", gone));

        assertEquals(List.of("kept"), bodies());
        assertEquals(1, SyncHelper.getCachedEntries().size());
    }

    @Test
    public void deleteSeveralSkipsNullElements() {
        Entry a = entry("a", 0, 5, 9, 0, 0);
        Entry b = entry("b", 0, 6, 9, 0, 0);
        Entry c = entry("c", 0, 7, 9, 0, 0);
        save(a, b, c);

        // The null in the middle is skipped, while a and c are removed.
        run(4, new Intent().putExtra("EntriesExtra", new Parcelable[] { a, null, c }));

        assertEquals(List.of("b"), bodies());
        assertEquals(1, GlobalApplication.getSettings().numEntries);
    }

    @Test
    public void syncWithDropboxOnMovesEntriesBothWays() throws Exception {
        GlobalApplication.getSettings().syncWithDropbox = true;
        GlobalApplication.getSettings().dropboxToken = "token";
        Entry local = entry("local", 0, 5, 9, 0, 0);
        Entry shared = entry("old", 0, 6, 9, 0, 0);
        // Stored before the edits below, so the database keeps body "old" while the file gets
        // "newer".
        EntryDatabase.saveEntry(local);
        EntryDatabase.saveEntry(shared);
        File folder = new File(dropbox.getRoot(), "apps/narrate");
        folder.mkdirs();
        shared.body = "newer";
        // The remote copy carries timestamp 5 and the new body; sync is expected to bring it into
        // the database.
        shared.timestamp = 5;
        for (Entry remote : new Entry[] { entry("remote", 0, 7, 9, 0, 0), shared }) {
            // Remote files are named after the entryId with a .json suffix, under apps/narrate in
            // the Dropbox root.
            Files.writeString(new File(folder, remote.entryId + ".json").toPath(), EntryConverter.toJson(remote).toString());
        }

        run(3, new Intent());

        assertEquals(List.of("local", "newer", "remote"), bodies());
        // The local-only entry is uploaded as its own file.
        assertTrue(new File(folder, local.entryId + ".json").exists());
        assertEquals(3, SyncHelper.getCachedEntries().size());
        // Sync broadcasts SyncEntries with code 7.
        assertEquals(List.of(7), results("SyncEntries"));
        assertTrue(SettingsStore.getSyncStatus().startsWith("Last synced"));
    }

    @Test
    public void syncWithDropboxOffChangesNothing() {
        // The token is set but syncWithDropbox is left at its default, so nothing may be written.
        GlobalApplication.getSettings().dropboxToken = "token";
        EntryDatabase.saveEntry(entry("local", 0, 5, 9, 0, 0));

        run(3, new Intent());

        assertEquals(0, dropbox.getRoot().list().length);
        assertEquals(List.of("local"), bodies());
        assertEquals("N/A", SettingsStore.getSyncStatus());
        // The same code 7 is broadcast even though nothing was synced.
        assertEquals(List.of(7), results("SyncEntries"));
    }
}
