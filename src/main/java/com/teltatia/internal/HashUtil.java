package com.teltatia.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes SHA-256 digests of text.
 */
public class HashUtil {

    /**
     * @return the SHA-256 digest of the text's UTF-8 bytes
     */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this catch only keeps the
            // checked exception out of the signature.
            throw new IllegalStateException(e);
        }
    }
}
