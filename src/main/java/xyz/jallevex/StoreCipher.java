package xyz.jallevex;

/** Symmetric encryption of small records at rest; {@link CryptoStore} is the device's one. */
interface StoreCipher {
    /** The sealed form of {@code plaintext}. */
    byte[] encrypt(byte[] plaintext);

    /** The plaintext of a sealed blob, or null when it cannot be opened. */
    byte[] decrypt(byte[] blob);
}
