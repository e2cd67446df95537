package com.teltatia.internal;

import android.util.Base64;

import java.util.UUID;

/**
 * Makes random IDs and compact text forms of bytes.
 */
public class IdUtil {

    public static String generateId() {
        // A random UUID, always 36 characters in hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * @return bytes as URL-safe Base64 text without padding
     */
    public static String encode(byte[] bytes) {
        // For example, a 32-byte SHA-256 digest becomes 43 characters drawn from letters, digits,
        // '-' and '_'.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
