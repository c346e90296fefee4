package xyz.jallevex;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;

import xyz.jallevex.host.StandInKeyStore;

/**
 * The host's part of a Robolectric run that uses the runtime: Debian's proot where the app looks
 * for its native library, and the stand-in Android Keystore provider.
 */
public final class RuntimeHost {
    /** Debian's proot (apt package proot). */
    static final File PROOT = new File("/usr/bin/proot");

    private RuntimeHost() {
    }

    /**
     * Copies proot to {@code <data>/lib/libproot.so} and points the app's nativeLibraryDir there
     * (activities and services share this ApplicationInfo), then registers the Keystore stand-in.
     */
    public static void install(Context ctx) throws IOException {
        if (!PROOT.canExecute()) throw new IOException("proot not installed: apt-get install proot");
        File lib = new File(ctx.getFilesDir().getParentFile(), "lib");
        if (!lib.isDirectory() && !lib.mkdirs()) throw new IOException("cannot create " + lib);
        File so = new File(lib, "libproot.so");
        Files.copy(PROOT.toPath(), so.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!so.setExecutable(true, false)) throw new IOException("cannot chmod " + so);
        ApplicationInfo info = ctx.getApplicationContext().getApplicationInfo();
        info.nativeLibraryDir = lib.getAbsolutePath();
        // Replaced each time: an earlier sandbox's provider knows another KeyGenParameterSpec.
        Security.removeProvider(StandInKeyStore.NAME);
        Security.addProvider(new StandInKeyStore());
    }
}
