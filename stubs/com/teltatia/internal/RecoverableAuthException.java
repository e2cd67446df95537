package com.teltatia.internal;

import android.content.Intent;

/**
 * STAND-IN for Google sign-in's recoverable auth exception (Google sign-in is not rebuilt here):
 * the user can recover by going through its intent.
 */
public class RecoverableAuthException extends TokenAuthException {

    private final Intent recoveryIntent;

    public RecoverableAuthException(String message, Intent recoveryIntent) {
        super(message);
        this.recoveryIntent = recoveryIntent;
    }

    public Intent getRecoveryIntent() {
        return recoveryIntent;
    }
}
