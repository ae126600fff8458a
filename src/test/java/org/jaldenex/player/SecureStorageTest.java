/*
 * Tests CredentialStore, LicenseKeyStore, DeviceKeyStore and SyncStoragePurge with
 * AndroidKeyStoreStub installed before each test. Their keys therefore live in the stub keystore.
 * Stored values are checked through the store classes and also read straight from
 * SharedPreferences and the keystore. Signatures from the device key are verified with the JDK's
 * own EC and Signature classes.
 */
package org.jaldenex.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.jaldenex.player.stubs.AndroidKeyStoreStub;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installDeviceKeyStore() {
        AndroidKeyStoreStub.install();
    }

    @Test
    public void credentialsComeBackDecryptedAndAreStoredWithoutPlainText() {
        assertTrue(CredentialStore.save(context, "http://tv.example:8080", "anna", "geheim"));
        assertEquals("http://tv.example:8080", CredentialStore.load(context, "server"));
        assertEquals("anna", CredentialStore.load(context, "username"));
        assertEquals("geheim", CredentialStore.load(context, "password"));
        SharedPreferences stored = context.getSharedPreferences(
                "jaldenex_secure_credentials", Context.MODE_PRIVATE);
        // No stored value may contain any of the three plaintexts anywhere within it.
        for (Object value : stored.getAll().values()) {
            assertFalse(value.toString(), value.toString().matches(".*(tv\\.example|anna|geheim).*"));
        }

        // An unknown name loads as an empty string.
        assertEquals("", CredentialStore.load(context, "token"));
        // Overwriting the password with an arbitrary Base64 value makes load return an empty
        // string rather than throw.
        stored.edit().putString("password", "AAAADGJyb2tlbg==").commit();
        assertEquals("", CredentialStore.load(context, "password"));
        CredentialStore.clear(context);
        assertEquals("", CredentialStore.load(context, "server"));
    }

    @Test
    public void licenseStateIsWrittenInTheBackgroundAndReportsItsStatus() throws Exception {
        assertEquals("missing", license().getString("status"));
        // save returns at once but writes in the background, so the test polls until the status
        // leaves "missing".
        assertTrue(LicenseKeyStore.save(context, "{\"plan\":\"pro\"}"));
        TestHost.waitFor("license state", () -> !"missing".equals(status()));
        assertEquals("loaded", license().getString("status"));
        assertEquals("{\"plan\":\"pro\"}", license().getString("state"));

        // Without its AES key the stored state can't be read, and the status becomes
        // "unavailable".
        keyStore().deleteEntry("zappen.license.aes.v1");
        assertEquals("unavailable", license().getString("status"));
        LicenseKeyStore.clear(context);
        TestHost.waitFor("cleared license", () -> "missing".equals(status()));
    }

    @Test
    public void deviceKeyDescribesItselfAndSignsRegistrationAndData() throws Exception {
        // An empty challenge creates no key, so both calls return empty until the first real
        // challenge.
        assertEquals("", DeviceKeyStore.prepare(context, ""));
        assertEquals("", DeviceKeyStore.sign(encode("daten".getBytes(StandardCharsets.UTF_8))));

        byte[] challenge = {7, 0, -1, 42};
        JSONObject descriptor = new JSONObject(DeviceKeyStore.prepare(context, encode(challenge)));
        assertEquals("ES256", descriptor.getString("key_algorithm"));
        // The stub keystore gives a software key with a one-certificate chain and no attestation.
        assertEquals("software", descriptor.getString("security_level"));
        assertEquals(1, descriptor.getJSONArray("attestation_chain").length());
        assertFalse(descriptor.getBoolean("attestation_available"));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getUrlDecoder().decode(descriptor.getString("public_key"))));
        // The registration signature covers the 30-byte prefix followed by the raw challenge, here
        // 30 + 4 = 34 bytes. This local also shadows the context field, which is why the later
        // call uses this.context.
        byte[] context = "zappen-device-registration-v1:".getBytes(StandardCharsets.UTF_8);
        byte[] registration = new byte[context.length + challenge.length];
        System.arraycopy(context, 0, registration, 0, context.length);
        System.arraycopy(challenge, 0, registration, context.length, challenge.length);
        assertTrue(verifies(publicKey, registration, descriptor.getString("registration_signature")));

        // Once the key exists, an empty challenge returns the same public key without a
        // registration signature.
        JSONObject again = new JSONObject(DeviceKeyStore.prepare(this.context, ""));
        assertEquals(descriptor.getString("public_key"), again.getString("public_key"));
        assertFalse(again.has("registration_signature"));
        byte[] data = "zap 42".getBytes(StandardCharsets.UTF_8);
        assertTrue(verifies(publicKey, data, DeviceKeyStore.sign(encode(data))));
    }

    @Test
    public void syncPurgeRemovesOnlyTheRetiredPreferencesAndKeys() throws Exception {
        context.getSharedPreferences("zappen_secure_sync", Context.MODE_PRIVATE)
                .edit().putString("state", "alt").commit();
        for (String alias : new String[] {
                "zappen.sync.rsa-oaep.v1", "zappen.sync.state.aes.v1", "zappen.license.aes.v1"}) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT).build());
            generator.generateKey();
        }

        // The purge empties the retired sync preferences and deletes both sync aliases, while the
        // license key survives.
        assertTrue(SyncStoragePurge.purge(context));
        assertTrue(context.getSharedPreferences("zappen_secure_sync", Context.MODE_PRIVATE)
                .getAll().isEmpty());
        assertFalse(keyStore().containsAlias("zappen.sync.rsa-oaep.v1"));
        assertFalse(keyStore().containsAlias("zappen.sync.state.aes.v1"));
        assertTrue(keyStore().containsAlias("zappen.license.aes.v1"));
        // A null context makes the purge report false.
        assertFalse(SyncStoragePurge.purge(null));
    }

    private JSONObject license() throws Exception {
        return new JSONObject(LicenseKeyStore.loadResult(context));
    }

    private String status() {
        // Pulls the status by regex instead of parsing, so it can be called inside a waitFor
        // lambda without a checked exception.
        return LicenseKeyStore.loadResult(context).replaceAll(".*\"status\":\"(\\w+)\".*", "$1");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * URL-safe Base64 without padding, the form DeviceKeyStore takes and returns.
     */
    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static boolean verifies(PublicKey key, byte[] data, String signature) throws Exception {
        // The JDK verifier expects the DER form of an ECDSA signature, so a passing check also
        // shows that sign returns that form.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(Base64.getUrlDecoder().decode(signature));
    }
}
