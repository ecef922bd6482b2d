/*
 * Hashes a text's UTF-8 bytes with SHA-1 and turns the digest into lowercase hexadecimal.
 */
package com.valvoza.jetcontacts.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text, as lowercase hex.
 */
public class AeSimpleSHA1 {

    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(sha1hash.length * 2);
        for (byte b : sha1hash) {
            // %02x writes each byte as exactly two digits, with a negative byte taken as unsigned,
            // so the 20 digest bytes give 40 characters and 0x0a stays "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
