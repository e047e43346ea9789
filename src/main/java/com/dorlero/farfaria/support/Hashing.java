/*
 * Computes a SHA-1 digest of a string's UTF-8 bytes and renders it as lowercase hex.
 */
package com.dorlero.farfaria.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {
    /**
     * Lowercase hex SHA-1 of the UTF-8 text (40 characters).
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value with zero padding: -1 becomes
                // "ff" and 10 becomes "0a". As a result, the 20 digest bytes always give 40
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
