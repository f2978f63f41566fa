/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 under a per-user random salt. encryptPassword stores
 * salt and hash on the user, and passwordMatches rehashes a candidate with that stored salt and
 * compares Base64 strings in constant time.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.dao.Loginable;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes, stored as Base64
 */
public class Security {

    private static final int ITERATIONS = 10000;

    /**
     * replaces the user's plain password with its hash under a new random salt
     */
    public static void encryptPassword(Loginable user) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        user.setSalt(Base64.getEncoder().encodeToString(salt));
        // The salt must be set first, because hash reads the user's stored salt.
        user.setPassword(hash(user.getPassword(), user.getSalt()));
    }

    public static boolean passwordMatches(Loginable user, String password) {
        // A user without a stored hash or salt never matches, which also keeps hash from decoding
        // a null salt.
        if (user.getPassword() == null || user.getSalt() == null) {
            return false;
        }
        return MessageDigest.isEqual(hash(password, user.getSalt()).getBytes(), user.getPassword().getBytes());
    }

    private static String hash(String password, String salt) {
        // 256 bits give a 44-character Base64 hash.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), ITERATIONS, 256);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
