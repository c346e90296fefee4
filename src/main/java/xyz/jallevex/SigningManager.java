package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** The APK signing key, bound into the guest as /root/.signing. */
final class SigningManager {
    private SigningManager() {
    }

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "signing");
    }

    /** The exported copy of the key, handed to the share sheet from the cache. */
    static File exportFile(Context ctx) {
        return new File(ctx.getCacheDir(), "signing-key-export.zip");
    }

    /**
     * Zips release.jks and release.pass with {@link KeystoreExport} into {@link #exportFile}.
     * Returns false, writing nothing, while there is no key yet.
     */
    static boolean writeExport(Context ctx) throws IOException {
        File keystore = new File(dir(ctx), "release.jks");
        File password = new File(dir(ctx), "release.pass");
        if (!keystore.isFile() || !password.isFile()) return false;
        try (OutputStream out = new FileOutputStream(exportFile(ctx))) {
            KeystoreExport.write(out, Files.readAllBytes(keystore.toPath()),
                    Files.readAllBytes(password.toPath()));
        }
        return true;
    }
}
