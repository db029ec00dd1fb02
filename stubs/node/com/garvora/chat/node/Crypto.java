/*
 * Stand-in node (librek-noded.so): the node's side of the facade's keys, as RekFacadeSession,
 * RekServiceKey and RekDeviceKey make theirs: ECDH P-256, HKDF-SHA256 (zero salt, one block),
 * AES-GCM with the frame number as nonce, ECDSA P-256 signatures in P1363 form.
 */
package com.garvora.chat.node;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private Crypto() {}

    public static KeyPair ephemeral() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        return gen.generateKeyPair();
    }

    /** 0x04 | X | Y. */
    public static byte[] point(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[65];
        out[0] = 4;
        fixed(w.getAffineX(), out, 1);
        fixed(w.getAffineY(), out, 33);
        return out;
    }

    private static void fixed(BigInteger v, byte[] out, int at) {
        byte[] raw = v.toByteArray();
        int len = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - len, out, at + 32 - len, len);
    }

    static PublicKey ofPoint(byte[] raw, KeyPair curve) throws Exception {
        if (raw.length != 65 || raw[0] != 4) throw new IllegalArgumentException("not a P-256 point");
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, ((ECPublicKey) curve.getPublic()).getParams()));
    }

    public static PublicKey ofSpki(String b64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    public static byte[] agree(PrivateKey ours, PublicKey theirs) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ours);
        ka.doPhase(theirs, true);
        return ka.generateSecret();
    }

    public static byte[] hkdf(byte[] ikm, String info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static byte[] nonce(long n) {
        byte[] out = new byte[12];
        for (int i = 0; i < 8; i++) out[11 - i] = (byte) (n >>> (8 * i));
        return out;
    }

    static String seal(byte[] key, long seq, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce(seq)));
        return Base64.getEncoder().encodeToString(c.doFinal(plain));
    }

    static byte[] open(byte[] key, long seq, String b64) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce(seq)));
        return c.doFinal(Base64.getDecoder().decode(b64));
    }

    /** Checks an ECDSA P-256 / SHA-256 signature (r|s) over the parts in order. */
    static boolean verify(String spki, String sigB64, byte[]... parts) {
        try {
            Signature sig = Signature.getInstance("SHA256withECDSAinP1363Format");
            sig.initVerify(ofSpki(spki));
            for (byte[] part : parts) sig.update(part);
            return sig.verify(Base64.getDecoder().decode(sigB64));
        } catch (Exception e) {
            return false;
        }
    }

    /** The client id of a key: the first 8 bytes of SHA-256 of its Base64 text, in hex (RekClientName). */
    static String clientId(String key) throws Exception {
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) id.append(String.format("%02x", hash[i] & 0xff));
        return id.toString();
    }
}
