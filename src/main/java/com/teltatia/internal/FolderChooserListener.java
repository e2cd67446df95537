package com.teltatia.internal;

/**
 * Hears how a Dropbox folder choice ended.
 */
public interface FolderChooserListener {

    void onCancelled();

    void onFolderChosen(DropboxClient client, String directory);
}
