package com.teltatia.internal;

/**
 * STAND-IN for the Google Drive client, which is not rebuilt here: it only keeps its state.
 */
public class DriveClient {

    private boolean connected;

    /**
     * Marks the client connected at once and calls back nothing, whereas Google's API client
     * connects asynchronously and reports the outcome to registered listeners.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}
