package com.teltatia.internal;

import android.content.Context;

import java.util.UUID;

/**
 * STAND-IN for the Dropbox SDK's sign-in session, which is not rebuilt here: starting the
 * sign-in counts as the user signing in, and finishing it issues a new access token.
 */
public class DropboxAuthSession {

    private boolean started;
    private String accessToken;

    public DropboxAuthSession(DropboxAppKeys keys, DropboxAccessType type) {
    }

    /**
     * Only sets a flag, whereas the Dropbox SDK opens its sign-in screen.
     */
    public void startAuthentication(Context context) {
        started = true;
    }

    public boolean isAuthenticationSuccessful() {
        return started;
    }

    public void finishAuthentication() {
        if (!started) {
            throw new IllegalStateException("no sign-in was started"); //$NON-NLS-1$
        }
        accessToken = UUID.randomUUID().toString();
    }

    public String getAccessToken() {
        return accessToken;
    }
}
