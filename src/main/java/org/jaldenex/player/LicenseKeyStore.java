/*
 * Keeps one encrypted license-state string in a private SharedPreferences file, using an AES-GCM
 * key from Android Keystore. Saves and clears are queued on one background thread in call order.
 * loadResult decrypts on the calling thread and wraps the result in a small JSON status object.
 * Because writes are queued, a load issued right after save or clear may still see the previous
 * contents. Only encryption creates the key; decryption never does.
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
import java.security.KeyStoreException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Encrypts and stores the license state with a non-exportable Android Keystore key.
 *
 * Writes and clears are serialized on a single background thread.
 */
public final class LicenseKeyStore {
    private static final String TAG = "ZappenLicense";
    private static final String PREFERENCES = "zappen_secure_license";
    private static final String KEY_ALIAS = "zappen.license.aes.v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A single worker thread runs queued saves and clears one at a time in submission order, so
     * the last call wins.
     */
    private static final ExecutorService STORAGE_EXECUTOR =
            Executors.newSingleThreadExecutor();

    private LicenseKeyStore() {
    }

    /**
     * Returns true once the write is queued, not when it is stored, and errors inside the task are
     * only logged. The application context is captured so the queued task does not keep an
     * activity alive.
     */
    public static synchronized boolean save(Context context, String state) {
        try {
            final Context appContext = context.getApplicationContext();
            STORAGE_EXECUTOR.execute(() -> {
                try {
                    preferences(appContext).edit()
                            .putString("state", encrypt(state))
                            .apply();
                } catch (Exception error) {
                    Log.e(TAG, "Could not save encrypted license state", error);
                }
            });
            return true;
        } catch (Exception error) {
            Log.e(TAG, "Could not queue encrypted license state", error);
            return false;
        }
    }

    /**
     * Returns {"status":"missing"} when nothing is stored, or {"status":"loaded"} with the
     * decrypted text under "state". On any error, including a missing key or a corrupt payload, it
     * returns {"status":"unavailable"}.
     */
    public static synchronized String loadResult(Context context) {
        try {
            final String encrypted = preferences(context).getString("state", "");
            if (encrypted == null || encrypted.isEmpty()) {
                return "{\"status\":\"missing\"}";
            }
            final String plaintext = decrypt(encrypted);
            return new JSONObject()
                    .put("status", "loaded")
                    .put("state", plaintext)
                    .toString();
        } catch (Exception error) {
            Log.e(TAG, "Could not load encrypted license state", error);
            return "{\"status\":\"unavailable\"}";
        }
    }

    /**
     * Queued behind any pending saves, so a save followed by a clear ends with no stored state.
     * The Keystore key is kept.
     */
    public static synchronized void clear(Context context) {
        final Context appContext = context.getApplicationContext();
        STORAGE_EXECUTOR.execute(() -> {
            preferences(appContext).edit().clear().apply();
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * With createIfMissing false, a missing key raises KeyStoreException instead of creating one.
     * decrypt uses this mode because a newly created key could not decrypt existing ciphertext.
     */
    private static SecretKey storageKey(boolean createIfMissing) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        if (createIfMissing == false) {
            throw new KeyStoreException("License storage key unavailable");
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
        cipher.init(Cipher.ENCRYPT_MODE, storageKey(true));
        final byte[] iv = cipher.getIV();
        final byte[] encrypted = cipher.doFinal(
                plainText.getBytes(StandardCharsets.UTF_8));
        // Layout: a 4-byte big-endian IV length, the IV, then the ciphertext with the GCM tag
        // appended, Base64-encoded without line breaks.
        final ByteBuffer payload = ByteBuffer.allocate(4 + iv.length + encrypted.length);
        payload.putInt(iv.length).put(iv).put(encrypted);
        return Base64.encodeToString(payload.array(), Base64.NO_WRAP);
    }

    private static String decrypt(String encoded) throws Exception {
        final ByteBuffer payload = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
        final int ivLength = payload.getInt();
        // The IV length must be 12 to 32, and at least one byte must follow the IV; otherwise the
        // payload is rejected before allocation and loadResult reports "unavailable".
        if (ivLength < 12 || ivLength > 32 || payload.remaining() <= ivLength) {
            throw new IllegalArgumentException("Invalid encrypted license payload");
        }
        final byte[] iv = new byte[ivLength];
        payload.get(iv);
        final byte[] encrypted = new byte[payload.remaining()];
        payload.get(encrypted);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, storageKey(false), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
