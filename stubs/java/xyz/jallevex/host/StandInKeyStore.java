// STAND-IN: the device's Android Keystore for host runs (Robolectric has none). A security
// provider named "AndroidKeyStore" with an in-memory key store and an AES key generator that
// takes a KeyGenParameterSpec, as CryptoStore uses them. Keys are plain SecretKeySpecs held in
// this JVM: nothing is hardware-backed, persisted, or restricted to its declared purposes.
// Registered by the tests and the host start (RuntimeHost), never by the app.
package xyz.jallevex.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers a provider whose KeyStore and AES KeyGenerator share one static map from alias to key,
 * so a key made by AesGenerator is then found by Store under the spec's alias.
 */
public final class StandInKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Every KeyStore instance of this provider sees the same keys, as on a device. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public StandInKeyStore() {
        super(NAME, "1.0", "Stand-in for the Android Keystore (host runs only)");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** In-memory secret-key entries. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, not when the key was stored, unlike the Android
            // Keystore, which reports the entry's creation date.
            return KEYS.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                                                Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("secret keys only");
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the stand-in keeps keys in memory");
        }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        /** Like the device's: a secret-key entry without a password. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
    }

    /** AES keys from a KeyGenParameterSpec, stored under its alias when generated. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // A SecretKeySpec hands out its raw bytes through getEncoded, whereas keys from the
            // Android Keystore give null there.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
