/*
 * Names the two cloud services that entry sync can target.
 */
package com.teltatia.internal;

public enum SyncService {
    Dropbox,
    GoogleDrive
}
