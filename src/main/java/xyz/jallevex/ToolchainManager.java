package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** The on-device build toolchain, bound into the guest as /opt/toolchain. */
final class ToolchainManager {
    private static final String ASSET = "toolchain.tar.gz";
    private static final String MARKER_PREFIX = ".toolchain-";
    static final int STEPS = 3;

    private ToolchainManager() {
    }

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "toolchain");
    }

    /** True when an install finished: it leaves a {@code .toolchain-*} marker in filesDir. */
    static boolean isInstalled(Context ctx) {
        String[] markers = ctx.getFilesDir().list((d, name) -> name.startsWith(MARKER_PREFIX));
        return markers != null && markers.length > 0;
    }

    /**
     * Installs the asset toolchain.tar.gz into {@link #dir}: checks it against the checksum beside
     * it, validates and unpacks it with {@link RootfsInstall}, swaps it in and leaves the marker
     * {@code .toolchain-<sha256>}. Steps 1..{@link #STEPS} go to progress. Off the main thread.
     */
    static void install(Context ctx, BootstrapProgress progress) throws IOException {
        File filesDir = ctx.getFilesDir();
        File staging = new File(filesDir, "toolchain.staging");
        try {
            progress.step(1, STEPS, "Verifying toolchain");
            String hash = ProotBootstrap.expectedHash(ctx, ASSET + ".sha256");
            String actual = ProotBootstrap.sha256(ctx.getAssets().open(ASSET));
            if (!actual.equals(hash)) {
                throw new IOException("Toolchain archive checksum mismatch: expected "
                        + hash + ", got " + actual);
            }

            progress.step(2, STEPS, "Validating toolchain");
            long total = RootfsInstall.validate(ctx.getAssets().open(ASSET));

            progress.step(3, STEPS, "Extracting toolchain");
            if (!RootfsInstall.deleteRecursively(staging)) {
                throw new IOException("Could not clear an earlier unfinished extraction");
            }
            RootfsInstall.extract(ctx.getAssets().open(ASSET), staging, total, progress::fraction);
            File[] markers = filesDir.listFiles((d, name) -> name.startsWith(MARKER_PREFIX));
            if (markers == null) throw new IOException("Could not list the toolchain markers");
            for (File m : markers) {
                if (!m.delete()) throw new IOException("Could not remove toolchain marker " + m.getName());
            }
            if (!RootfsInstall.deleteRecursively(dir(ctx)) || !staging.renameTo(dir(ctx))) {
                throw new IOException("Could not activate the toolchain");
            }
            if (!new File(filesDir, MARKER_PREFIX + hash).createNewFile()) {
                throw new IOException("Could not write the toolchain marker");
            }
        } finally {
            RootfsInstall.deleteRecursively(staging);
        }
    }
}
