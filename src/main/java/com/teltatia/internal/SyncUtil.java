/*
 * Asks Android's sync framework to schedule a sync of this app's provider authority for one
 * account, with the given extras.
 */
package com.teltatia.internal;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

public class SyncUtil {

    public static final String AUTHORITY = "com.teltatia.narrate.app.provider"; //$NON-NLS-1$

    public static void requestSync(Account account, Bundle extras) {
        ContentResolver.requestSync(account, AUTHORITY, extras);
    }
}
