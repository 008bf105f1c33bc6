package com.telralix.insight.scan.anon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Named;

/**
 * Replaces an artifact id by a one-way, stable token, so that a scan does not tell which artifact it found.
 */
@Named
public class Anonymizer
{
    public String anonymize(final String value) {
        try {
            StringBuilder token = new StringBuilder(40);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
