/*
 * Clears leftover sync state: it wipes every entry of one private shared-preferences file, then
 * deletes two fixed aliases from the Android Keystore where they exist. The keystore step runs
 * even if the preference step failed. The result is true only when the commit succeeded and
 * keystore access threw nothing, and a null context returns false without touching anything. The
 * method is synchronized on the class, so concurrent purges run one after another.
 */
package org.jaldenex.player;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;

public final class SyncStoragePurge {
    private static final String TAG = "ZappenSync";
    private static final String PREFERENCES = "zappen_secure_sync";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String[] RETIRED_ALIASES = {
            "zappen.sync.rsa-oaep.v1",
            "zappen.sync.state.aes.v1"
    };

    private SyncStoragePurge() {
    }

    public static synchronized boolean purge(Context context) {
        if (context == null) {
            return false;
        }

        boolean clean = true;
        try {
            // commit writes synchronously and returns false on failure, which marks the purge as
            // unclean.
            clean = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit() && clean;
        } catch (Exception error) {
            clean = false;
            Log.w(TAG, "Could not remove retired Sync preferences", error);
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // The Android Keystore provider must be loaded before use and takes no input stream,
            // hence null.
            keyStore.load(null);
            for (String alias : RETIRED_ALIASES) {
                // Only aliases that exist are deleted, so an already-absent key does not count as
                // a failure.
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        } catch (Exception error) {
            clean = false;
            Log.w(TAG, "Could not remove retired Sync keys", error);
        }
        return clean;
    }
}
