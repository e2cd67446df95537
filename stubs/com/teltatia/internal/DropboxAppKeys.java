package com.teltatia.internal;

/**
 * STAND-IN for the Dropbox SDK's app keys (sign-in is not rebuilt here): holds the key pair.
 */
public class DropboxAppKeys {

    public final String key;
    public final String secret;

    public DropboxAppKeys(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
