/*
 * Wraps stored records as a four-byte marker followed by the cipher's encrypt output, and on read
 * strips the marker before decrypting. Records without the marker pass through open unchanged, so
 * plain and sealed records can coexist. seal always needs a cipher; open needs one only for marked
 * records.
 */
package xyz.jallevex;

import java.io.IOException;
import java.util.Arrays;

final class EncryptedStore {
    static final byte[] MAGIC = {'R', 'S', 'E', '1'};

    private EncryptedStore() {}

    static boolean isSealed(byte[] bytes) {
        // Null input, or input shorter than the marker, counts as unsealed.
        if (bytes == null || bytes.length < MAGIC.length) return false;
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[i] != MAGIC[i]) return false;
        }
        return true;
    }

    static byte[] seal(StoreCipher cipher, byte[] value) {
        if (cipher == null) throw new IllegalStateException("Encryption key unavailable");
        byte[] nonceAndCipher = cipher.encrypt(value);
        byte[] out = new byte[MAGIC.length + nonceAndCipher.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        System.arraycopy(nonceAndCipher, 0, out, MAGIC.length, nonceAndCipher.length);
        return out;
    }

    static byte[] open(StoreCipher cipher, byte[] value) throws IOException {
        if (!isSealed(value)) return value;
        if (cipher == null) throw new IOException("encrypted record but no cipher available");
        byte[] plain = cipher.decrypt(Arrays.copyOfRange(value, MAGIC.length, value.length));
        if (plain == null) throw new IOException("record could not be decrypted");
        return plain;
    }
}
