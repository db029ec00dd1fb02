/*
 * Stands in for Android's hardware-backed keystore: the "AndroidKeyStore" security provider that
 * the device installs and Robolectric lacks. Keys live in memory for one run (the host session
 * installs a fresh provider). KeyStore: containsAlias, getKey, getCertificate (self-signed X.509
 * of the public half), deleteEntry, getEntry. KeyPairGenerator "EC" takes a KeyGenParameterSpec
 * (alias, curve, purposes); StrongBox is refused as on a device without it. KeyAgreement "ECDH"
 * takes only this store's keys made for PURPOSE_AGREE_KEY and hands the math on to the JVM's own
 * providers (the keys themselves are made by them too).
 */
package com.garvora.chat.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;

/**
 * Keeps keys in one static map that every instance shares and that install empties, so no key
 * outlives the JVM run, whereas Android's keystore keeps keys across app restarts. The keys are
 * plain JVM EC keys: their private half is exportable through getEncoded and works with any
 * provider, while Android's private keys never leave the keystore and give null from getEncoded.
 * Of the KeyGenParameterSpec only the alias, curve, purposes and StrongBox flag are read, and only
 * PURPOSE_AGREE_KEY is enforced, at agreement; Android also enforces the spec's digests, validity
 * dates and user authentication, which nothing here checks.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One key in the store: the pair, its certificate and the purposes it was made for. */
    private record Entry(KeyPair pair, Certificate certificate, int purposes, Date created) {}

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for Android's hardware-backed keystore");
        service("KeyStore", NAME, Store::new);
        service("KeyPairGenerator", "EC", Generator::new);
        service("KeyAgreement", "ECDH", Agreement::new);
    }

    /** As Android at start: a fresh, empty keystore (providers are JVM-wide, so the old one goes). */
    public static void install() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private void service(String type, String algorithm, Supplier<Object> make) {
        putService(new Service(this, type, algorithm, make.getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return make.get();
            }
        });
    }

    /** The keystore itself; keys go in only through the generator, as with Android's. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[] {entry.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new KeyStore.PrivateKeyEntry(entry.pair.getPrivate(),
                    new Certificate[] {entry.certificate});
        }

        /**
         * Refuses key import, unlike Android's keystore, which imports a key given to
         * KeyStore.setEntry with a KeyProtection.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator only");
        }

        /**
         * Android's keystore can hold trusted certificate entries; here every certificate entry is
         * refused, which is why engineIsCertificateEntry answers false for every alias.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().certificate.equals(cert)) return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads from null only");
        }
    }

    /** KeyPairGenerator "EC" taking KeyGenParameterSpec; the pair lands in the store under its alias. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            // This device has no StrongBox: Android refuses such a key at generation.
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("no StrongBox on this device");
            }
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                // The spec's key size is ignored, so a spec without a curve always gives P-256,
                // where Android picks the curve from setKeySize; for example, 384 gives P-384
                // there.
                if (curve == null) curve = new ECGenParameterSpec("secp256r1");
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
                jdk.initialize(curve);
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair,
                        selfSigned(spec.getKeystoreAlias(), pair), spec.getPurposes(), new Date()));
                return pair;
            } catch (Exception e) {
                throw new java.security.ProviderException("key not made: " + e, e);
            }
        }

        /** A self-signed X.509 certificate carrying the public half, as Android gives one. */
        private static Certificate selfSigned(String alias, KeyPair pair) throws Exception {
            long now = System.currentTimeMillis();
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            // Subject and issuer are always CN=alias, with a serial of the current time and 30
            // years of validity from now; Android takes these from the spec's certificate subject,
            // serial number and validity dates.
            X500Name name = new X500Name("CN=" + alias);
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            tbs.setSerialNumber(new ASN1Integer(now));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(new Date(now)));
            tbs.setEndDate(new Time(new Date(now + 30L * 365 * 24 * 3600 * 1000)));
            tbs.setSignature(algorithm);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(body.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector cert = new ASN1EncodableVector();
            cert.add(body);
            cert.add(algorithm);
            cert.add(new DERBitString(signer.sign()));
            return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(new DERSequence(cert).getEncoded(ASN1Encoding.DER)));
        }
    }

    /** ECDH with a key of this store made for agreement; the JVM's own provider does the math. */
    public static final class Agreement extends KeyAgreementSpi {
        private KeyAgreement jdk;

        @Override
        protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
            Entry held = null;
            synchronized (ENTRIES) {
                for (Entry entry : ENTRIES.values()) {
                    if (entry.pair.getPrivate() == key) held = entry;
                }
            }
            if (held == null) throw new InvalidKeyException("not an AndroidKeyStore key");
            if ((held.purposes & KeyProperties.PURPOSE_AGREE_KEY) == 0) {
                throw new InvalidKeyException("key not made for PURPOSE_AGREE_KEY");
            }
            try {
                jdk = KeyAgreement.getInstance("ECDH");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            jdk.init(key, random);
        }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params != null) throw new InvalidAlgorithmParameterException("ECDH takes no parameters");
            engineInit(key, random);
        }

        @Override
        protected Key engineDoPhase(Key key, boolean lastPhase)
                throws InvalidKeyException, IllegalStateException {
            if (jdk == null) throw new IllegalStateException("not initialized");
            return jdk.doPhase(key, lastPhase);
        }

        @Override
        protected byte[] engineGenerateSecret() throws IllegalStateException {
            if (jdk == null) throw new IllegalStateException("not initialized");
            return jdk.generateSecret();
        }

        @Override
        protected int engineGenerateSecret(byte[] sharedSecret, int offset)
                throws IllegalStateException, javax.crypto.ShortBufferException {
            if (jdk == null) throw new IllegalStateException("not initialized");
            return jdk.generateSecret(sharedSecret, offset);
        }

        @Override
        protected SecretKey engineGenerateSecret(String algorithm)
                throws IllegalStateException, java.security.NoSuchAlgorithmException, InvalidKeyException {
            if (jdk == null) throw new IllegalStateException("not initialized");
            return jdk.generateSecret(algorithm);
        }
    }
}
