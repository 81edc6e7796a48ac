// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.insight.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of short texts. The result is Base64 text of a random 8-byte salt
 * followed by the cipher text. The algorithm must be a PBE algorithm that takes only a salt and
 * an iteration count, such as the default PBEWithMD5AndDES.
 */
public class PasswordEncryptUtils {

    private static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";

    private static final int SALT_LENGTH = 8;
    private static final int ITERATIONS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Encrypts clearText with the password; a null algorithm means PBEWithMD5AndDES. */
    public static String encrypt(String clearText, String password, String algorithm) {
        String name = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, name, salt)
                    .doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(salt, SALT_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, SALT_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt with " + name, e);
        }
    }

    /** Reverses encrypt; throws IllegalArgumentException when the text cannot be decrypted. */
    public static String decrypt(String encryptedText, String password, String algorithm) {
        String name = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            if (data.length <= SALT_LENGTH) {
                throw new IllegalArgumentException("Encrypted text is too short");
            }
            byte[] salt = Arrays.copyOf(data, SALT_LENGTH);
            byte[] clear = cipher(Cipher.DECRYPT_MODE, password, name, salt)
                    .doFinal(data, SALT_LENGTH, data.length - SALT_LENGTH);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt with " + name, e);
        }
    }

    private static Cipher cipher(int mode, String password, String name, byte[] salt)
            throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(name);
        Cipher cipher = Cipher.getInstance(name);
        cipher.init(mode, factory.generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(salt, ITERATIONS));
        return cipher;
    }
}
