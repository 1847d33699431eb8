/*
 * Turns a string into the lowercase hex MD5 digest of its UTF-8 bytes, 32 characters for the
 * 16-byte digest.
 */
package com.velvatra.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hex digests, used for message ids.
 */
public final class Hashing {

    private Hashing() {
    }

    public static String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x pads to two digits and prints negative bytes unsigned, so 5 becomes "05"
                // and -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
