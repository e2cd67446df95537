/*
 * Hears whether a sync run succeeded.
 */
package com.teltatia.internal;

/**
 * Hears the outcome of a sync run.
 */
public interface SyncCallback {

    void onSyncComplete(boolean success);
}
