package xyz.jallevex;

import android.content.Context;

import java.io.File;

/** The on-device build toolchain, bound into the guest as /opt/toolchain. */
final class ToolchainManager {
    private ToolchainManager() {
    }

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "toolchain");
    }

    /** True when an install finished: it leaves a {@code .toolchain-*} marker in filesDir. */
    static boolean isInstalled(Context ctx) {
        String[] markers = ctx.getFilesDir().list((d, name) -> name.startsWith(".toolchain-"));
        return markers != null && markers.length > 0;
    }
}
