/*
 * Derives a database key with PBKDF2 and hashes bytes with SHA-256, both through the standard Java
 * crypto APIs.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class CryptoUtils {
    /** PBKDF2 of the password, salted with the app's package name; null when it cannot be made. */
    static byte[] deriveDatabaseKey(Context context, String password) {
        try {
            // 10000 is the PBKDF2 iteration count and 256 is the key length in bits, so the
            // encoded key is 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), toBytes(context.getPackageName()), 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any failure, such as an unavailable algorithm, is logged and turned into null, so
            // callers must check the result.
            DeviceLog.error(CryptoUtils.class, "deriveDatabaseKey", e);
            return null;
        }
    }

    static byte[] toBytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** SHA-256, 32 bytes. */
    static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on Java platforms, so its absence is raised as an
            // unchecked state error instead of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
