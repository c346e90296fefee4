/*
 * Encrypts and decrypts byte arrays with one AES-256 GCM key, which get fetches from the Android
 * Keystore under a fixed alias or generates there on first use. get returns null on any keystore
 * failure, so callers must check it before using the store. encrypt lets the cipher choose the IV
 * and puts it in front of the ciphertext-plus-tag. decrypt splits the first 12 bytes back off as
 * the IV, and returns null when the blob is too short or fails authentication.
 */
package xyz.jallevex;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypted-at-rest store via an AEAD (AES/GCM) key held in the Android
 * Keystore. The key never leaves the Keystore; output is the IV followed by
 * the ciphertext.
 */
final class CryptoStore implements StoreCipher {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "routstr.store.v1";
    /**
     * Tag length passed to decrypt; it must match the tag the cipher appended on encrypt, and 128
     * is the GCM default.
     */
    private static final int TAG_BITS = 128;
    /**
     * Fixed IV length that decrypt splits off; it matches the 12-byte IV the Keystore GCM cipher
     * produces in encrypt.
     */
    private static final int IV_BYTES = 12;

    private final SecretKey key;

    private CryptoStore(SecretKey key) {
        this.key = key;
    }

    static CryptoStore get(Context ctx) {
        try {
            KeyStore ks = KeyStore.getInstance(PROVIDER);
            ks.load(null);
            // The instanceof test is false both for a missing alias (null) and for an entry of
            // another type, and either case leads to generating a new key under the alias.
            if (!(ks.getEntry(ALIAS, null) instanceof KeyStore.SecretKeyEntry)) {
                KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
                kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                return new CryptoStore(kg.generateKey());
            }
            KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null);
            return new CryptoStore(entry.getSecretKey());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] encrypt(byte[] plaintext) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = c.getIV();
            // doFinal returns the ciphertext with the 16-byte tag appended, so out is 12 + n + 16
            // bytes; for example, a 10-byte plaintext yields 38 bytes.
            byte[] ct = c.doFinal(plaintext);
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return out;
        } catch (Exception e) {
            throw new RuntimeException("encrypt failed", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] blob) {
        // A blob of 12 bytes or fewer holds no ciphertext or tag, so it is rejected before any
        // cipher is created.
        if (blob == null || blob.length <= IV_BYTES) return null;
        try {
            byte[] iv = Arrays.copyOfRange(blob, 0, IV_BYTES);
            byte[] ct = Arrays.copyOfRange(blob, IV_BYTES, blob.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return c.doFinal(ct);
        } catch (Exception e) {
            // A tag mismatch from altered data or a different key also ends here, so null covers
            // both malformed and unauthentic input.
            return null;
        }
    }
}
