/*
 * Finds or creates the account that the app's sync runs under.
 */
package com.teltatia.internal;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.teltatia.narrate.app.GlobalApplication;

import java.util.Arrays;

/**
 * The account that the app's sync runs under.
 */
public class SyncAccount {

    /**
     * @return the sync account, added to AccountManager when missing; null when it cannot be had
     */
    public static Account getAccount() {
        Account account = new Account("Narrate", "com.teltatia.narrate.app"); //$NON-NLS-1$ //$NON-NLS-2$
        AccountManager manager = AccountManager.get(GlobalApplication.getContext());
        try {
            // Accounts are equal when both name and type match. Thanks to ||, addAccountExplicitly
            // is only called when the account is missing, and its false result leads to null.
            if (Arrays.asList(manager.getAccountsByType(account.type)).contains(account)
                    || manager.addAccountExplicitly(account, null, null)) {
                return account;
            }
        } catch (SecurityException e) {
            // A SecurityException arises when the app may not manage this account type, and the
            // caller then gets null.
            LogUtil.log("SyncAccount", "no sync account: " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }
}
