package com.teltatia.internal;

/**
 * STAND-IN for the Dropbox SDK's API object (sign-in is not rebuilt here): holds the session.
 */
public class DropboxConnection<S> {

    private final S session;

    public DropboxConnection(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }
}
