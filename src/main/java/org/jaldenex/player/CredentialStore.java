/*
 * Encrypts the server address, username and password one at a time with an AES key held in Android
 * Keystore, and keeps the Base64 results in a private SharedPreferences file. save writes all
 * three in one commit, load decrypts a single named field on request, and clear empties the file.
 * Every public method is synchronized on the class, so key creation, reads and writes never
 * overlap.
 */
package org.jaldenex.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores credential fields in SharedPreferences, encrypted with an Android Keystore
 * AES/GCM key.
 */
public final class CredentialStore {
    private static final String TAG = "JaldeNexCredentials";
    private static final String PREFERENCES = "jaldenex_secure_credentials";
    private static final String KEY_ALIAS = "jaldenex.credentials.aes.v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private CredentialStore() {
    }

    /**
     * Returns true only when all three values encrypt and the commit succeeds. A null value makes
     * encrypt throw before the commit, so nothing is written and false is returned.
     */
    public static synchronized boolean save(
            Context context,
            String serverUrl,
            String username,
            String password) {
        try {
            final SharedPreferences preferences = preferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("server", encrypt(serverUrl));
            editor.putString("username", encrypt(username));
            editor.putString("password", encrypt(password));
            return editor.commit();
        } catch (Exception error) {
            Log.e(TAG, "Could not save encrypted credentials", error);
            return false;
        }
    }

    public static synchronized String load(Context context, String field) {
        // Only the three keys that save writes are accepted; any other name returns "" without
        // reading storage.
        if (field.equals("server") == false
                && field.equals("username") == false
                && field.equals("password") == false) {
            return "";
        }
        final String encoded = preferences(context).getString(field, "");
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        // A decryption failure, such as a corrupt payload or a key that no longer matches, is
        // logged and reported as "", the same as a missing field.
        try {
            return decrypt(encoded);
        } catch (Exception error) {
            Log.e(TAG, "Could not load encrypted credential field", error);
            return "";
        }
    }

    /**
     * Removes the stored ciphertexts with an asynchronous write. The Keystore key stays, so a
     * later save reuses it.
     */
    public static synchronized void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the key stored under KEY_ALIAS, generating an AES key for GCM with no padding if
     * none exists. decrypt also calls it, so a load before any save creates a fresh key.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }

        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static String encrypt(String plainText) throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The provider chooses the IV during init; it is stored with the ciphertext because
        // decrypt needs it.
        final byte[] iv = cipher.getIV();
        final byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Layout: a 4-byte big-endian IV length, the IV, then the ciphertext with the GCM tag
        // appended. For a 12-byte IV and a 5-byte value with a 16-byte tag, the buffer is 4 + 12 +
        // 21 = 37 bytes.
        final ByteBuffer payload = ByteBuffer.allocate(4 + iv.length + cipherText.length);
        payload.putInt(iv.length);
        payload.put(iv);
        payload.put(cipherText);
        return Base64.encodeToString(payload.array(), Base64.NO_WRAP);
    }

    private static String decrypt(String encoded) throws Exception {
        final ByteBuffer payload = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
        final int ivLength = payload.getInt();
        // Rejects IV lengths outside 12 to 32, and payloads with no bytes after the IV, before any
        // array is sized from the stored length.
        if (ivLength < 12 || ivLength > 32 || payload.remaining() <= ivLength) {
            throw new IllegalArgumentException("Invalid encrypted credential payload");
        }
        final byte[] iv = new byte[ivLength];
        payload.get(iv);
        final byte[] cipherText = new byte[payload.remaining()];
        payload.get(cipherText);

        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Expects a 128-bit authentication tag. A payload that was altered, or encrypted under
        // another key, fails in doFinal.
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
