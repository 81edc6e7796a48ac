// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and tickets between the uploader and the editor server, which share a secret.
 * A private key for a clear text (the username) is "nonce.mac", where mac is the HMAC-SHA256 of
 * "nonce:clearText" under the shared secret, so it can be checked with the secret alone.
 * A ticket is "payload.signature": the payload "issuedAt:nonce:username" and its HMAC-SHA256
 * under the private key, both Base64url. The server rebuilds the key from the nonce to check it.
 */
public class UploaderSecurityService {

    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    /** Issues a new private key for clearText. */
    public static String createPrivateKey(String clearText, String sharedSecretKey) {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return privateKey(ENCODER.encodeToString(nonce), clearText, sharedSecretKey);
    }

    public static boolean isPrivateKeyValid(String privateKey, String clearText, String sharedSecretKey) {
        if (privateKey == null || clearText == null || privateKey.indexOf('.') <= 0) {
            return false;
        }
        String nonce = privateKey.substring(0, privateKey.indexOf('.'));
        return sameText(privateKey, privateKey(nonce, clearText, sharedSecretKey));
    }

    /** A ticket for username signed with its private key; a null issuedAt means now (milliseconds). */
    public static String generateTicket(String username, String privateKey, Long issuedAt) {
        if (privateKey == null || privateKey.indexOf('.') <= 0) {
            throw new IllegalArgumentException("No valid private key for " + username);
        }
        long time = issuedAt == null ? System.currentTimeMillis() : issuedAt;
        String nonce = privateKey.substring(0, privateKey.indexOf('.'));
        String payload = time + ":" + nonce + ":" + username;
        return ENCODER.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + mac(privateKey, payload);
    }

    /**
     * Checks a ticket made from a key of createPrivateKey(username, sharedSecretKey) and issued at
     * most maxAgeMillis ago; returns its username, or null when the ticket is not valid.
     */
    public static String getTicketUsername(String ticket, String sharedSecretKey, long maxAgeMillis) {
        int dot = ticket == null ? -1 : ticket.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(ticket.substring(0, dot)), StandardCharsets.UTF_8);
            String[] parts = payload.split(":", 3);
            if (parts.length < 3 || Math.abs(System.currentTimeMillis() - Long.parseLong(parts[0])) > maxAgeMillis) {
                return null;
            }
            String privateKey = privateKey(parts[1], parts[2], sharedSecretKey);
            return sameText(ticket.substring(dot + 1), mac(privateKey, payload)) ? parts[2] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String privateKey(String nonce, String clearText, String sharedSecretKey) {
        return nonce + "." + mac(sharedSecretKey, nonce + ":" + clearText);
    }

    private static String mac(String key, String text) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), MAC_ALGORITHM));
            return ENCODER.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameText(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
