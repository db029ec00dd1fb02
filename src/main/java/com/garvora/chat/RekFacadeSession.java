/*
 * Wraps an ECDH exchange on P-256 and an AES-GCM frame cipher with one key per direction. start
 * generates our key pair, reads the node's uncompressed point through publicKeyOf, computes the
 * shared secret, then expands it twice with deriveKey under the two direction labels. seal and
 * open use those keys with counters that both start at zero, so both ends must seal and open
 * frames in the same order. The caller passes publicKeyB64() to the node so that it can derive the
 * same secret.
 */
package com.garvora.chat;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Сессия шифрования кадров с узлом: ECDH P-256 до общего секрета, HKDF-SHA256,
 * AES-GCM.
 *
 * На передачу и на приём свой ключ и свой счётчик кадров; номер кадра служит
 * nonce.
 */
final class RekFacadeSession {
    static final String KEX_ALGORITHM = "ECDH-P256-AESGCM";
    /**
     * The two labels give two unrelated keys from one secret, so frame numbers that count from
     * zero in both directions never reuse a nonce under the same key.
     */
    static final String INFO_CLIENT_TO_NODE = "rek-mirror/1 c2n";
    static final String INFO_NODE_TO_CLIENT = "rek-mirror/1 n2c";

    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BYTES = 32;

    private final String publicKeyB64;
    private final byte[] toNode;
    private final byte[] fromNode;
    /**
     * Number of the next frame seal will use; it advances even if sealing throws.
     */
    private long sendSeq;
    /**
     * Number the next frame from the node must carry; it advances only after a frame opens.
     */
    private long recvSeq;

    private RekFacadeSession(String publicKeyB64, byte[] toNode, byte[] fromNode) {
        this.publicKeyB64 = publicKeyB64;
        this.toNode = toNode;
        this.fromNode = fromNode;
    }

    /**
     * Новая пара ключей и общий секрет с узлом.
     *
     * @param nodePublicKeyB64 точка узла, Base64 несжатой точки P-256 (65 байт)
     */
    static RekFacadeSession start(String nodePublicKeyB64) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair ours = gen.generateKeyPair();
            byte[] secret = sharedSecret(ours.getPrivate(), nodePublicKeyB64);
            return new RekFacadeSession(
                    Base64.getEncoder().encodeToString(uncompressedPoint(ours.getPublic())),
                    deriveKey(secret, INFO_CLIENT_TO_NODE),
                    deriveKey(secret, INFO_NODE_TO_CLIENT));
        } catch (RuntimeException e) {
            // Runtime errors, such as the length check in publicKeyOf, pass through with their own
            // message; only checked exceptions from the providers are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("ключ узла не годится: " + e, e);
        }
    }

    String publicKeyB64() {
        return publicKeyB64;
    }

    /** Запечатать кадр в сторону узла. */
    synchronized String seal(byte[] plain) {
        // The number is taken and incremented before sealing, so a failed seal still uses it up
        // and the next frame gets n + 1.
        long n = sendSeq++;
        return sealWith(toNode, n, plain);
    }

    /** Распечатать кадр узла. */
    synchronized byte[] open(String sealedB64) {
        // If Base64 decoding or the tag check fails, openWith throws before recvSeq++, so the
        // counter stays put and the next frame is checked against the same number.
        byte[] plain = openWith(fromNode, recvSeq, sealedB64);
        recvSeq++;
        return plain;
    }

    /** ECDH: общий секрет с точкой узла. */
    static byte[] sharedSecret(PrivateKey ours, String nodePublicKeyB64) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ours);
        ka.doPhase(publicKeyOf(nodePublicKeyB64), true);
        // For ECDH on P-256 the provider returns the 32-byte x coordinate of the shared point, and
        // that becomes the input to deriveKey.
        return ka.generateSecret();
    }

    /** HKDF (RFC 5869) с нулевой солью, первый блок вывода; info — метка
     *  направления. */
    static byte[] deriveKey(byte[] ikm, String info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        // Extract step: the HMAC of the shared secret is the pseudo-random key that keys the
        // expand step.
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        // Expand step with a single block counter of 1; HMAC-SHA256 output is exactly 32 bytes, so
        // copyOf keeps the whole block as the AES-256 key.
        mac.update((byte) 1);
        return Arrays.copyOf(mac.doFinal(), KEY_BYTES);
    }

    /** Nonce GCM: номер кадра big-endian в последних 8 байтах. */
    static byte[] nonce(long n) {
        byte[] out = new byte[NONCE_BYTES];
        // Example: n = 258 puts 0x01 and 0x02 in the last two bytes. The first four bytes are
        // always zero, and all 64 bits of n fit in the other eight.
        for (int i = 0; i < 8; i++) out[out.length - 1 - i] = (byte) (n >>> (8 * i));
        return out;
    }

    //region Seal/Open

    static String sealWith(byte[] key, long seq, byte[] plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce(seq)));
            // The ciphertext ends with the 16-byte tag, so the Base64 text covers the plain length
            // plus 16 bytes.
            return Base64.getEncoder().encodeToString(c.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException("кадр не запечатался: " + e, e);
        }
    }

    static byte[] openWith(byte[] key, long seq, String cB64) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce(seq)));
            // doFinal checks the tag, so a wrong key, a wrong frame number or altered text throws
            // here, and that becomes an IllegalStateException.
            return c.doFinal(Base64.getDecoder().decode(cB64));
        } catch (Exception e) {
            throw new IllegalStateException("кадр не расшифровался: " + e, e);
        }
    }

    /** Публичная точка ключа в несжатом виде: 0x04 │ X32 │ Y32. */
    static byte[] uncompressedPoint(PublicKey pub) {
        ECPoint w = ((ECPublicKey) pub).getW();
        byte[] x = fixed(w.getAffineX());
        byte[] y = fixed(w.getAffineY());
        // The result is always 65 bytes, the same shape publicKeyOf accepts from the node.
        byte[] out = new byte[1 + x.length + y.length];
        out[0] = 0x04;
        System.arraycopy(x, 0, out, 1, x.length);
        System.arraycopy(y, 0, out, 1 + x.length, y.length);
        return out;
    }

    /** Координата ровно в 32 байта: лишние старшие байты отрезаются, короткая
     *  дополняется нулями слева. */
    private static byte[] fixed(BigInteger v) {
        // toByteArray gives two's complement. A coordinate with its top bit set comes out as 33
        // bytes with a leading zero byte, and the copy below drops that byte. A small coordinate
        // such as 1 comes out as one byte and lands at out[31].
        byte[] raw = v.toByteArray();
        if (raw.length == 32) return raw;
        byte[] out = new byte[32];
        if (raw.length > 32) System.arraycopy(raw, raw.length - 32, out, 0, 32);
        else System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        return out;
    }

    private static PublicKey publicKeyOf(String keyB64) throws Exception {
        byte[] x962 = Base64.getDecoder().decode(keyB64);
        // Only 65 bytes that start with 0x04 are accepted; anything else throws an
        // IllegalArgumentException, which start passes on unchanged.
        if (x962.length != 65 || x962[0] != 0x04)
            throw new IllegalArgumentException("ключ узла не несжатая точка P-256: " + x962.length + " байт");
        // Signum 1 reads each 32-byte half as unsigned, so a high first byte can't make a
        // coordinate negative.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(x962, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(x962, 33, 65));
        // Параметры кривой берутся из свежесгенерированного ключа P-256.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        // Every call generates a throwaway key pair only to borrow its curve parameters.
        ECParameterSpec params = ((ECPublicKey) gen.generateKeyPair().getPublic()).getParams();
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), params));
    }

    //endregion
}
