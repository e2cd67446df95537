package com.teltatia.internal;

/**
 * STAND-IN for Google sign-in's account credential, which is not rebuilt here.
 */
public class AccountCredential {

    private String accountName;

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
