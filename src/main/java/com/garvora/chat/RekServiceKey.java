package com.garvora.chat;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

final class RekServiceKey {
    static final String ALIAS = "rek-service-signing-key";
    private static final String TAG = "RekServiceKey";

    private RekServiceKey() {}

    static String publicSPKI() throws Exception {
        // The encoded public key is X.509 SubjectPublicKeyInfo DER, written as Base64 without line
        // breaks.
        return Base64.encodeToString(ensure().getEncoded(), Base64.NO_WRAP);
    }

    static String sign(String label, byte[] nodeKey, byte[] clientKey) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Creates the key pair on first use, so sign works before publicSPKI has ever been called.
        ensure();
        PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
        if (key == null) throw new IllegalStateException("ключ службы пропал из Keystore");
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(key);
        // The signed data is the UTF-8 label, then the node's key, then the client's key. A
        // verifier must feed them in this order.
        sig.update(label.getBytes("UTF-8"));
        sig.update(nodeKey);
        sig.update(clientKey);
        // Подпись отдаётся в формате P1363 (r||s фиксированной ширины), а не DER.
        return Base64.encodeToString(RekSignature.toP1363(sig.sign()), Base64.NO_WRAP);
    }

    static boolean exists() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Any Keystore failure is reported as "no key".
            return store.containsAlias(ALIAS);
        } catch (Exception e) {
            Log.w(TAG, "Keystore не отвечает: " + e);
            return false;
        }
    }

    static void forget() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // After deletion the next ensure call creates a new pair, and a public key published
        // earlier no longer verifies.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }

    // synchronized: the service's handshake and the page's serviceKey may ask at once, and two
    // creations would leave one of them a public key that the Keystore no longer holds.
    private static synchronized PublicKey ensure() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            // P-256 key that can only sign, with SHA-256 as its digest.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            gen.initialize(spec);
            gen.generateKeyPair();
            Log.i(TAG, "пара ключей службы заведена");
        }
        return store.getCertificate(ALIAS).getPublicKey();
    }
}
