/*
 * Shows the local backups, newest first, and restores the one the user picks. The constructor
 * builds and shows the dialog at once, so creating the object is all a caller does. A pick copies
 * the backup over the entries database and then starts DataService to load the entries again.
 */
package com.teltatia.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.teltatia.narrate.app.dao.service.DataService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the local backups, newest first; the one chosen becomes the entries database and the
 * entries are loaded again.
 */
public class RestoreBackupDialog {

    public RestoreBackupDialog(final Activity activity) {
        String[] names = LocalBackupManager.getBackupFolder().list();
        // A missing backup folder gives null, which becomes an empty list, and the dialog then
        // only shows its title.
        final String[] backups = names == null ? new String[0] : names;
        // The names embed a fixed-width timestamp, so a reverse text sort puts the newest backup
        // first.
        Arrays.sort(backups, Collections.reverseOrder());
        new AlertDialog.Builder(activity)
                .setTitle(backups.length == 0 ? "No backups yet" : "Restore a backup") //$NON-NLS-1$ //$NON-NLS-2$
                .setItems(backups, (dialog, which) -> {
                    try {
                        Files.copy(new File(LocalBackupManager.getBackupFolder(), backups[which]).toPath(),
                                activity.getDatabasePath(EntryDatabase.DATABASE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // The service only starts after the copy succeeds; if the copy fails, the
                        // current database and the loaded entries stay as they were.
                        activity.startService(new Intent(activity, DataService.class).putExtra("DataServiceAction", 0)); //$NON-NLS-1$
                    } catch (IOException e) {
                        LogUtil.log("RestoreBackupDialog", "restore failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
