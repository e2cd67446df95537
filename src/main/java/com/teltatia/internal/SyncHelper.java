/*
 * Keeps entries in step across three places: a static in-memory list, the database, and, when
 * Dropbox sync is on, one remote file per entry. saveEntry and deleteEntry always update the
 * database and try Dropbox only when dropbox() returns a client. sync() merges the two stores by
 * entryId and timestamp. Only the database is written by these methods, so a caller that shows
 * cachedEntries must refresh it itself.
 */
package com.teltatia.internal;

import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.domain.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the in-memory entry cache and the database, and while Dropbox sync is on also the sync
 * folder: one file per entry, named entryId + ".json", in the shape of EntryConverter.
 */
public class SyncHelper {

    private static ArrayList<Entry> cachedEntries;

    public static ArrayList<Entry> getCachedEntries() {
        return cachedEntries;
    }

    public static void setCachedEntries(ArrayList<Entry> entries) {
        cachedEntries = entries;
    }

    /**
     * @return a client of the Dropbox folder when Dropbox sync is on and a token is stored, else null
     */
    private static DropboxClient dropbox() {
        AppSettings settings = GlobalApplication.getSettings();
        // An empty token counts as none, so both a null and an empty token skip every remote step.
        if (settings.syncWithDropbox && settings.dropboxToken != null && !settings.dropboxToken.isEmpty()) {
            return new DropboxClient(settings.dropboxToken);
        }
        return null;
    }

    private static String path(String entryId) {
        // With the default folder this gives "/apps/narrate/" followed by the entryId and ".json".
        return GlobalApplication.getSettings().syncFolderPath + "/" + entryId + ".json"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Writes the entry to the sync folder, then stores it as synced.
     */
    private static void upload(DropboxClient client, Entry entry) throws IOException, JSONException {
        // The flags are set only after the write succeeds, so a failed upload never stores an
        // entry as synced.
        client.write(path(entry.entryId), EntryConverter.toJson(entry).toString());
        entry.synced = true;
        entry.syncStatus = SyncStatus.SYNCED;
        EntryDatabase.saveEntry(entry);
    }

    public static void saveEntry(Entry entry) {
        DropboxClient client = dropbox();
        if (client != null) {
            try {
                upload(client, entry);
                // On success, upload() has already saved the entry, so the local save below must
                // be skipped.
                return;
            } catch (IOException | JSONException e) {
                LogUtil.log("SyncHelper", "upload failed: " + e); //$NON-NLS-1$
            }
        }
        // Reached when sync is off or the upload failed; the entry is saved with its sync flags
        // unchanged.
        EntryDatabase.saveEntry(entry);
    }

    /**
     * A null entry does nothing.
     */
    public static void deleteEntry(Entry entry) {
        if (entry == null) {
            return;
        }
        // The local row goes first, so it is removed even when the remote delete fails, which is
        // only logged.
        EntryDatabase.deleteEntry(entry);
        DropboxClient client = dropbox();
        if (client != null) {
            try {
                client.delete(path(entry.entryId));
            } catch (IOException e) {
                LogUtil.log("SyncHelper", "remote delete failed: " + e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Two-way sync by entryId between the database and the sync folder: an entry on one side only
     * is copied to the other, and where both hold it the larger timestamp wins. Does nothing unless
     * Dropbox sync is on; then callback, if any, hears whether it succeeded.
     */
    public static void sync(SyncCallback callback) {
        DropboxClient client = dropbox();
        if (client == null) {
            // With sync off, the callback is never called.
            return;
        }
        boolean success = true;
        try {
            ArrayList<Entry> entries = EntryDatabase.getEntries();
            if (entries == null) {
                // Treated like an I/O failure, so the callback hears false.
                throw new IOException("entries database unreadable"); //$NON-NLS-1$
            }
            HashMap<String, Entry> local = new HashMap<String, Entry>();
            for (Entry entry : entries) {
                // Each remote match is removed from this map, so the entries left afterwards exist
                // only locally.
                local.put(entry.entryId, entry);
            }
            String folder = GlobalApplication.getSettings().syncFolderPath;
            for (String name : client.listFiles(folder)) {
                if (!name.endsWith(".json")) { //$NON-NLS-1$
                    continue;
                }
                // The ID is taken from the file's contents, not its name.
                Entry remote = EntryConverter.fromJson(new JSONObject(client.read(folder + "/" + name))); //$NON-NLS-1$
                Entry mine = local.remove(remote.entryId);
                // For example, with local {A:5, B:3} and remote {A:7, C:1}, A (7 > 5) and C
                // (missing locally) are saved to the database, and B is left in the map and
                // uploaded below.
                if (mine == null || remote.timestamp > mine.timestamp) {
                    remote.synced = true;
                    remote.syncStatus = SyncStatus.SYNCED;
                    EntryDatabase.saveEntry(remote);
                } else if (mine.timestamp > remote.timestamp) {
                    upload(client, mine);
                }
            }
            for (Entry mine : local.values()) {
                upload(client, mine);
            }
        } catch (IOException | JSONException e) {
            LogUtil.log("SyncHelper", "sync failed: " + e); //$NON-NLS-1$
            success = false;
        }
        if (callback != null) {
            callback.onSyncComplete(success);
        }
    }
}
