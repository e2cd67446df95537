package com.teltatia.internal;

/**
 * Kinds of sync folder; stored by name, so renaming a constant breaks loading saved settings.
 */
public enum SyncFolderType {
    CUSTOM,
    DEFAULT,
    DAYONE
}
