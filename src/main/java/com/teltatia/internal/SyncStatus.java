/*
 * Sync state an entry carries; DISABLED has ordinal 0 and SYNCED has ordinal 1.
 */
package com.teltatia.internal;

/**
 * Sync state of an entry. Entries are parceled by ordinal, so new constants go at the end.
 */
public enum SyncStatus {
    DISABLED,
    SYNCED
}
