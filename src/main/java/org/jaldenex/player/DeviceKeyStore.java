/*
 * Manages one P-256 signing key pair in Android Keystore for device registration and later
 * signing. prepare creates the key on the first call, but only when given a registration
 * challenge, then returns a JSON descriptor with the public key, certificate chain, security level
 * and a signature over the challenge. sign then signs arbitrary data with the same key. Key
 * creation steps down from StrongBox with attestation, to the TEE with attestation, to a key
 * without attestation. Inputs and outputs are URL-safe Base64 without padding, and failures return
 * "" instead of throwing.
 */
package org.jaldenex.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates and uses the device ES256 key held in Android Keystore.
 *
 * The private key never leaves the Keystore; callers receive only public keys,
 * attestation certificates and signatures produced inside Android Keystore.
 */
public final class DeviceKeyStore {
    private static final String TAG = "ZappenLicense";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "zappen.license.device.es256.v1";
    /**
     * Signed ahead of the challenge, so the registration signature covers this fixed prefix plus
     * the challenge rather than the bare challenge.
     */
    private static final String REGISTRATION_CONTEXT = "zappen-device-registration-v1:";

    private DeviceKeyStore() {
    }

    /**
     * Returns the descriptor JSON text; it returns "" when no key exists and the challenge is
     * empty, or on any failure. An existing key is reused, not regenerated, and a new challenge is
     * still signed into the descriptor.
     */
    public static synchronized String prepare(Context context, String registrationChallengeEncoded) {
        try {
            final byte[] challenge = decode(registrationChallengeEncoded);
            final KeyStore keyStore = keyStore();
            if (keyStore.containsAlias(ALIAS) == false) {
                // A new key takes the challenge for its attestation, so a null or empty challenge
                // yields "" and no key is made.
                if (challenge.length == 0) {
                    return "";
                }
                generate(context, challenge, true);
            }
            return descriptor(keyStore, challenge).toString();
        } catch (Exception error) {
            Log.e(TAG, "Could not prepare hardware device identity", error);
            return "";
        }
    }

    /**
     * Signs the decoded bytes with SHA256withECDSA and returns the DER-encoded signature in
     * URL-safe Base64. It returns "" when no key exists yet or signing fails, and null or empty
     * input signs zero bytes.
     */
    public static synchronized String sign(String dataEncoded) {
        try {
            final KeyStore keyStore = keyStore();
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
            if (privateKey == null) {
                return "";
            }
            final Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(decode(dataEncoded));
            return encode(signer.sign());
        } catch (Exception error) {
            Log.e(TAG, "Hardware device signature failed", error);
            return "";
        }
    }

    /**
     * prepare always passes true for tryStrongBox; StrongBox is tried only when the device
     * declares the feature.
     */
    private static void generate(
            Context context,
            byte[] challenge,
            boolean tryStrongBox) throws Exception {
        final boolean strongBoxFeature = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        if (tryStrongBox && strongBoxFeature) {
            try {
                generateOnce(challenge, true, true);
                return;
            } catch (StrongBoxUnavailableException error) {
                Log.w(TAG, "StrongBox unavailable; falling back to TEE", error);
                // Deletes whatever the failed attempt left under ALIAS before the TEE attempt
                // reuses the alias.
                keyStore().deleteEntry(ALIAS);
            } catch (Exception error) {
                Log.w(TAG, "StrongBox ES256 key failed; falling back to TEE", error);
                keyStore().deleteEntry(ALIAS);
            }
        }

        try {
            generateOnce(challenge, false, true);
        } catch (Exception error) {
            // Degrade to an unattested Keystore key.
            Log.w(TAG, "Key attestation unavailable; creating an unattested ES256 key", error);
            keyStore().deleteEntry(ALIAS);
            // Last resort: the same key spec without an attestation challenge. If this also
            // throws, the exception reaches prepare, which returns "".
            generateOnce(challenge, false, false);
        }
    }

    /**
     * Generates a secp256r1 key pair for signing and verifying with SHA-256, usable without user
     * authentication. The provider stores it under ALIAS, and nothing is returned.
     */
    private static void generateOnce(
            byte[] challenge,
            boolean strongBox,
            boolean requestAttestation) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                PROVIDER);
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false);
        if (requestAttestation) {
            builder.setAttestationChallenge(challenge);
        }
        if (strongBox) {
            builder.setIsStrongBoxBacked(true);
        }
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    private static JSONObject descriptor(
            KeyStore keyStore,
            byte[] registrationChallenge) throws Exception {
        final Certificate leaf = keyStore.getCertificate(ALIAS);
        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
        // Both the certificate and the private key must exist; otherwise prepare catches the
        // exception and returns "".
        if (leaf == null || privateKey == null) {
            throw new IllegalStateException("Device key is incomplete");
        }

        final JSONObject value = new JSONObject();
        value.put("key_algorithm", "ES256");
        value.put("public_key", encode(leaf.getPublicKey().getEncoded()));
        value.put("security_level", securityLevel(privateKey));
        final JSONArray chain = new JSONArray();
        // Certificates are added in the order the Keystore returns them, leaf first. A null chain
        // leaves the array empty.
        final Certificate[] certificates = keyStore.getCertificateChain(ALIAS);
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                chain.put(encode(certificate.getEncoded()));
            }
        }
        value.put("attestation_chain", chain);
        // Android Key Attestation certificate extension OID.
        final boolean attestationAvailable =
                leaf instanceof X509Certificate
                        && ((X509Certificate) leaf).getExtensionValue(
                        "1.3.6.1.4.1.11129.2.1.17") != null;
        value.put("attestation_available", attestationAvailable);

        // The signature is added only when a challenge was given, so prepare with an existing key
        // and no challenge returns a descriptor without registration_signature.
        if (registrationChallenge.length > 0) {
            final Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(REGISTRATION_CONTEXT.getBytes(StandardCharsets.UTF_8));
            signer.update(registrationChallenge);
            value.put("registration_signature", encode(signer.sign()));
        }
        return value;
    }

    /**
     * Reports where the key lives as "strongbox", "trusted_environment" or "software", or
     * "unknown" when the KeyInfo lookup fails. From API level S it reads the security level
     * directly, and any level other than StrongBox or TEE reports "software". Older releases only
     * say whether the key is in secure hardware, so there a StrongBox key reports
     * "trusted_environment".
     */
    private static String securityLevel(PrivateKey privateKey) {
        try {
            final KeyInfo keyInfo = (KeyInfo) KeyFactory.getInstance(
                    privateKey.getAlgorithm(), PROVIDER)
                    .getKeySpec(privateKey, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                    return "strongbox";
                }
                if (keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
                    return "trusted_environment";
                }
                return "software";
            }
            @SuppressWarnings("deprecation")
            final boolean insideSecureHardware = keyInfo.isInsideSecureHardware();
            return insideSecureHardware ? "trusted_environment" : "software";
        } catch (Exception error) {
            Log.w(TAG, "Could not determine device key security level", error);
            return "unknown";
        }
    }

    /**
     * Returns a fresh Keystore handle on each call; the AndroidKeyStore provider must be loaded
     * with load(null) before use.
     */
    private static KeyStore keyStore() throws Exception {
        final KeyStore result = KeyStore.getInstance(PROVIDER);
        result.load(null);
        return result;
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Null or empty input gives an empty array instead of an exception; prepare relies on this to
     * treat a missing challenge as length 0.
     */
    private static byte[] decode(String value) {
        if (value == null || value.isEmpty()) {
            return new byte[0];
        }
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
