/*
 * Syncs the legacy journal folder with the Dropbox folder syncFolderPath. Files are matched by
 * name only, and their contents are never compared. A file that exists on both sides is left
 * alone. Both directions run in one pass, and the settings object is read again on every client or
 * path call, so a changed folder or token takes effect at once.
 */
package com.teltatia.internal;

import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.legacy.domain.FileEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The legacy sync: the local legacy folder (LegacyEntryLoader) against the Dropbox folder
 * syncFolderPath, file by file.
 */
public class LegacySyncTask {

    private static DropboxClient client() {
        return new DropboxClient(GlobalApplication.getSettings().dropboxToken);
    }

    private static String path(String name) {
        return GlobalApplication.getSettings().syncFolderPath + "/" + name; //$NON-NLS-1$
    }

    /**
     * Copies the Dropbox folder's files that the local folder lacks into it, and uploads the
     * local files that the Dropbox folder lacks. callback, if any, hears whether it succeeded.
     */
    public void sync(SyncCallback callback) {
        boolean success = true;
        try {
            DropboxClient client = client();
            File folder = LegacyEntryLoader.folder();
            // The folder is created before it is written to, since a new install may not have it
            // yet.
            folder.mkdirs();
            List<String> remote = client.listFiles(GlobalApplication.getSettings().syncFolderPath);
            for (String name : remote) {
                File local = new File(folder, name);
                if (!local.exists()) {
                    // Missing files are downloaded first. The upload loop below then lists them as
                    // local files, but their names are already in remote, so they are not sent
                    // back.
                    Files.write(local.toPath(), client.read(path(name)).getBytes(StandardCharsets.UTF_8));
                }
            }
            // This listing happens after the downloads, so it includes the files just fetched.
            for (File local : folder.listFiles()) {
                if (!remote.contains(local.getName())) {
                    client.write(path(local.getName()), new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            LogUtil.log("LegacySyncTask", "sync failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
            success = false;
        }
        if (callback != null) {
            callback.onSyncComplete(success);
        }
    }

    /**
     * Writes one legacy file to the current Dropbox folder.
     */
    public void writeEntry(FileEntry entry) {
        try {
            // A failure here is only logged, and nobody is told; the file goes up again on the
            // next sync only if Dropbox still lacks that name.
            client().write(path(entry.name), entry.json.toString());
        } catch (IOException e) {
            LogUtil.log("LegacySyncTask", "write failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
