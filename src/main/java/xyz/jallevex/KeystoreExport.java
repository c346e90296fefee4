/*
 * Packs a signing keystore, its password and a fixed explanatory text into a zip archive written
 * to the given stream. Entries are written in order, each one opened, filled and closed. The
 * try-with-resources closes the zip, which also closes the caller's stream.
 */
package xyz.jallevex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class KeystoreExport {
    /**
     * Text of the README.txt entry, encoded as UTF-8 when written.
     */
    static final String README = "Routstr Mobile on-device APK signing key\n"
            + "==========================================\n\n"
            + "release.jks   the Android keystore that signs APKs built on this device\n"
            + "release.pass  its password (needed to use the keystore)\n\n"
            + "Keep this file private. If you lose it you cannot sign updates to apps\n"
            + "built on this device (Android treats a different signer as a different\n"
            + "app). This is the Android package-signing key, not your Nostr identity.\n";

    private KeystoreExport() {}

    /**
     * The keystore and password bytes are stored exactly as given, with no encoding step.
     */
    static void write(OutputStream outputStream, byte[] keystore, byte[] password) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            entry(zip, "release.jks", keystore);
            entry(zip, "release.pass", password);
            entry(zip, "README.txt", README.getBytes("UTF-8"));
        }
    }

    private static void entry(ZipOutputStream zip, String name, byte[] contents) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(contents);
        zip.closeEntry();
    }
}
