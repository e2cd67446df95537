package com.teltatia.internal;

/**
 * The account API client; its name tags the API's log lines.
 */
public class AccountService {
}
