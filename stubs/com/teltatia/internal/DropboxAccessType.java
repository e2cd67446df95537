package com.teltatia.internal;

/**
 * STAND-IN for the Dropbox SDK's access type (sign-in is not rebuilt here).
 */
public enum DropboxAccessType {
    /**
     * Only DROPBOX is defined here, whereas the Dropbox SDK's access type also has APP_FOLDER.
     */
    DROPBOX
}
