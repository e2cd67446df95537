package com.teltatia.internal;

import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for Google sign-in's token calls, which are not rebuilt here: with no account it asks
 * for one to be chosen; else it hands out the token it holds for the account and scope, and a
 * new one after that token was cleared.
 */
public class TokenUtil {

    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /**
     * Runs on any thread and contacts no server. Google's own token call throws
     * IllegalStateException on the main thread and fetches tokens over the network.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, TokenAuthException {
        if (accountName == null) {
            throw new RecoverableAuthException("choose an account", AccountManager.newChooseAccountIntent( //$NON-NLS-1$
                    null, null, new String[] { "com.google" }, null, null, null, null)); //$NON-NLS-1$
        }
        return tokens.computeIfAbsent(accountName + " " + scope, key -> UUID.randomUUID().toString()); //$NON-NLS-1$
    }

    public static void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
