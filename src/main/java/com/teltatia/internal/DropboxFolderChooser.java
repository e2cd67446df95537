/*
 * Lets the user pick the Dropbox folder for sync from a sorted dialog of every folder in the
 * account. chooseFolder() lists the folders recursively before it shows anything. A pick is
 * written to the shared settings and saved, and then it reaches the listener together with the
 * client that did the listing. The listener must be set before chooseFolder() runs, because every
 * outcome calls it.
 */
package com.teltatia.internal;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltatia.narrate.app.GlobalApplication;

import java.io.IOException;
import java.util.TreeSet;

/**
 * Lets the user choose the Dropbox folder that entries sync with.
 */
public class DropboxFolderChooser {

    private final Activity activity;
    private FolderChooserListener listener;

    public DropboxFolderChooser(Activity activity) {
        this.activity = activity;
    }

    public void setListener(FolderChooserListener listener) {
        this.listener = listener;
    }

    public String getFolderName() {
        return GlobalApplication.getSettings().syncFolderPath;
    }

    /**
     * Shows the account's folders, the current one among them. A choice becomes the sync folder;
     * a cancel, or an account that cannot be listed, reaches the listener as onCancelled.
     */
    public void chooseFolder() {
        final DropboxClient client = new DropboxClient(GlobalApplication.getSettings().dropboxToken);
        TreeSet<String> folders = new TreeSet<String>();
        // The current folder is added first so that it is offered even when the listing lacks it;
        // the TreeSet keeps one copy of each path, sorted.
        folders.add(getFolderName());
        try {
            // Any listing error aborts the whole walk, so the dialog is never shown with a partial
            // list.
            addFolders(client, "", folders); //$NON-NLS-1$
        } catch (IOException e) {
            LogUtil.log("DropboxFolderChooser", "cannot list folders: " + e); //$NON-NLS-1$ //$NON-NLS-2$
            listener.onCancelled();
            return;
        }
        final String[] paths = folders.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle("Choose the Dropbox sync folder") //$NON-NLS-1$
                .setItems(paths, (dialog, which) -> {
                    GlobalApplication.getSettings().syncFolderPath = paths[which];
                    SettingsStore.saveSettings();
                    listener.onFolderChosen(client, paths[which]);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancelled())
                .setOnCancelListener(dialog -> listener.onCancelled())
                .show();
    }

    /**
     * Walks the tree depth first, one listing call per folder. Children of the root "" become
     * "/name", and deeper ones become "/a/b", which is the same form as syncFolderPath.
     */
    private static void addFolders(DropboxClient client, String path, TreeSet<String> folders) throws IOException {
        for (String name : client.listFolders(path.isEmpty() ? "/" : path)) { //$NON-NLS-1$
            folders.add(path + "/" + name); //$NON-NLS-1$
            addFolders(client, path + "/" + name, folders); //$NON-NLS-1$
        }
    }
}
