package xyz.jallevex;

import android.content.Context;

import java.io.File;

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
}
