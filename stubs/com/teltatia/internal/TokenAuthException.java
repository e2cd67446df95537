package com.teltatia.internal;

/**
 * STAND-IN for Google sign-in's auth exception (Google sign-in is not rebuilt here).
 */
public class TokenAuthException extends Exception {

    public TokenAuthException(String message) {
        super(message);
    }
}
