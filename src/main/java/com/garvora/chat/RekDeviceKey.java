package com.garvora.chat;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ключ устройства (ECDH на P-256) в хранилище Android; наружу выходит только
 * его открытая половина.
 */

public final class RekDeviceKey {
    private static final String TAG = "RekDevice";

    /** Алиас ключа в хранилище Android. */

    static final String ALIAS = "rek-device-key";

    /** Строка info для HKDF при выводе ключа обёртки. */
    static final String WRAP_INFO = "rek-seal/1 device";

    private RekDeviceKey() {
    }

    /** Ключ устройства требует Android 12 и новее. */

    static boolean supported() {
        // The key needs PURPOSE_AGREE_KEY, which exists only from API 31 (S).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Открытая половина ключа в Base64 без переносов. Ключ создаётся сам,
     * если его ещё не было. Бросает, если ключ устройства недоступен.
     */

    public static String publicKey() throws Exception {
        return Base64.encodeToString(ensure().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Ключ обёртки: общий секрет ECDH ключа устройства с эфемерным ключом
     * узла, пропущенный через HKDF. Закрытая половина ключа устройства
     * хранилище не покидает.
     *
     * @param peerEpk64 эфемерный ключ узла — несжатая точка P-256 в Base64.
     * @return ключ обёртки в Base64 без переносов.
     */

    public static String wrapping(String peerEpk64) throws Exception {
        if (!supported()) {
            throw new UnsupportedOperationException("ключ устройства требует Android 12");
        }
        ECPublicKey mine = (ECPublicKey) ensure();
        // The point is read with our key's curve parameters, so only P-256 points fit. Malformed
        // Base64 throws IllegalArgumentException to the caller.
        PublicKey peer = pointToKey(Base64.decode(peerEpk64, Base64.NO_WRAP), mine.getParams());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This is only a keystore handle; the private key material never leaves the keystore.
        PrivateKey priv = (PrivateKey) keyStore.getKey(ALIAS, null);
        // The AndroidKeyStore provider is required because only it can run the agreement with a
        // keystore-held key.
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", "AndroidKeyStore");
        ka.init(priv);
        ka.doPhase(peer, true);
        byte[] shared = ka.generateSecret();
        try {
            byte[] wrap = hkdf(shared, WRAP_INFO.getBytes(StandardCharsets.UTF_8));
            try {
                return Base64.encodeToString(wrap, Base64.NO_WRAP);
            } finally {
                // Both secret byte arrays are zeroed on every path, including when encoding fails.
                Arrays.fill(wrap, (byte) 0);
            }
        } finally {
            Arrays.fill(shared, (byte) 0);
        }
    }

    /** Удаляет ключ устройства из хранилища. */

    public static void forget() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(ALIAS);
    }

    /**
     * Ключ устройства в хранилище, заведённый свежим, если ещё не было.
     */

    private static PublicKey ensure() throws Exception {
        if (!supported()) {
            throw new UnsupportedOperationException("ключ устройства требует Android 12");
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A key is generated only when the alias is missing, so the same key persists across calls
        // until forget().
        if (!keyStore.containsAlias(ALIAS)) generate();
        // The keystore exposes the public half through the certificate stored under the alias.
        return keyStore.getCertificate(ALIAS).getPublicKey();
    }

    /**
     * Создаёт ключ устройства в StrongBox, а если тот недоступен — в TEE;
     * какой вышел, пишет в лог.
     */

    private static void generate() throws Exception {
        try {
            generate(true);
            Log.i(TAG, "ключ устройства в StrongBox");
            return;
        } catch (ProviderException e) {
            Log.i(TAG, "StrongBox для обмена недоступен — ключ устройства в TEE");
        }
        generate(false);
    }

    /**
     * Создаёт пару ключей для ECDH — в StrongBox или в TEE.
     */

    private static void generate(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        if (strongBox) spec.setIsStrongBoxBacked(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(spec.build());
        generator.generateKeyPair();
    }

    /**
     * Открытый ключ из несжатой точки P-256 (0x04 || X || Y).
     *
     * @throws IllegalArgumentException если это не несжатая точка длиной 65 байт.
     */

    static PublicKey pointToKey(byte[] raw, ECParameterSpec params) throws Exception {
        // 65 bytes is the 0x04 prefix, then a 32-byte X, then a 32-byte Y.
        if (raw.length != 65 || raw[0] != 0x04) {
            throw new IllegalArgumentException("эфемерный ключ узла не несжатая точка P-256");
        }
        // Signum 1 reads each coordinate as unsigned, so a leading byte of 0x80 or more stays
        // positive.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        KeyFactory keyFactory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC);
        return keyFactory.generatePublic(new ECPublicKeySpec(new ECPoint(x, y), params));
    }

    /**
     * HKDF-SHA-256 по RFC 5869 с пустой солью; выдаёт один блок в 32 байта.
     */

    static byte[] hkdf(byte[] ikm, byte[] info) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        // Пустая соль: по RFC её заменяют нулями длины хэша.
        hmac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        // With SHA-256 the PRK is 32 bytes and is zeroed once expansion is done.
        byte[] prk = hmac.doFinal(ikm);
        Mac expand = Mac.getInstance("HmacSHA256");
        expand.init(new SecretKeySpec(prk, "HmacSHA256"));
        expand.update(info);
        expand.update((byte) 0x01); // единственный блок: 32 байта
        // One block T(1) = HMAC(PRK, info || 0x01) already gives the full 32 bytes of output.
        byte[] okm = expand.doFinal();
        Arrays.fill(prk, (byte) 0);
        return okm;
    }
}
