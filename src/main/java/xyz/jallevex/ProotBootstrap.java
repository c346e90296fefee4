package xyz.jallevex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Brings up the runtime: installs the rootfs from the asset runtime.tar.gz (steps 1-4 of
 * {@link BootstrapProgress}, skipped when the installed marker names the same checksum) and
 * prepares the user data that lives outside it (step 5). User data is bound into the guest by
 * {@link ProotSandbox}, so it survives runtime upgrades.
 */
final class ProotBootstrap {
    private static final String ASSET = "runtime.tar.gz";
    private static final String CHECKSUM_ASSET = ASSET + ".sha256";

    private ProotBootstrap() {
    }

    /** The guest's /root/.routstrd: daemon config, wallet, logs. */
    static File routstrHome(Context ctx) {
        return new File(ctx.getFilesDir(), "routstr-home");
    }

    /** The guest's /home/pi: sessions, Pi's agent dir, the git identity. */
    static File piHome(Context ctx) {
        return new File(ctx.getFilesDir(), "pi-home");
    }

    /** The guest's /workspace: the projects. */
    static File workspaceDir(Context ctx) {
        return new File(ctx.getFilesDir(), "workspace");
    }

    /** The guest's /root/.ngit: ngit's identity. */
    static File ngitHome(Context ctx) {
        return new File(ctx.getFilesDir(), "ngit-home");
    }

    /** Global git config, the guest's /home/pi/.gitconfig (ProotSandbox sets GIT_CONFIG_GLOBAL). */
    static File gitConfig(Context ctx) {
        return new File(piHome(ctx), ".gitconfig");
    }

    /** The first 12 hex digits of the shipped runtime's checksum, or null when unreadable. */
    static String shortHash(Context ctx) {
        try {
            return expectedHash(ctx, CHECKSUM_ASSET).substring(0, 12);
        } catch (IOException e) {
            return null;
        }
    }

    /** Installs the runtime when needed, then prepares storage. Off the main thread. */
    static void setup(Context ctx, DiagnosticLogger log, BootstrapProgress progress)
            throws IOException {
        File filesDir = ctx.getFilesDir();
        String hash = expectedHash(ctx, CHECKSUM_ASSET);
        if (RootfsInstall.isInstalled(filesDir, hash)) {
            say(log, "Runtime " + hash.substring(0, 12) + " already installed.");
        } else {
            install(ctx, hash, log, progress);
        }
        progress.step(5, BootstrapProgress.TOTAL, BootstrapProgress.TITLE_STORAGE);
        prepareStorage(ctx, log);
    }

    /** After a healthy start: the new runtime is proven, so the one it replaced goes. */
    static void commitPrevious(Context ctx, DiagnosticLogger log) {
        File prev = RootfsInstall.previous(ctx.getFilesDir());
        if (!prev.exists()) return;
        say(log, RootfsInstall.deleteRecursively(prev)
                ? "Removed the previous runtime."
                : "Could not remove the previous runtime; will retry after the next start.");
    }

    private static void install(Context ctx, String hash, DiagnosticLogger log,
                                BootstrapProgress progress) throws IOException {
        File filesDir = ctx.getFilesDir();
        File staging = RootfsInstall.staging(filesDir);
        try {
            progress.step(1, BootstrapProgress.TOTAL, BootstrapProgress.TITLE_VERIFY);
            String actual = sha256(ctx.getAssets().open(ASSET));
            if (!actual.equals(hash)) {
                throw new IOException("Runtime archive checksum mismatch: expected "
                        + hash.substring(0, 12) + ", got " + actual.substring(0, 12));
            }

            progress.step(2, BootstrapProgress.TOTAL, BootstrapProgress.TITLE_VALIDATE);
            long total = RootfsInstall.validate(ctx.getAssets().open(ASSET));
            long free = filesDir.getUsableSpace();
            if (free < total) {
                throw new IOException("Not enough storage for the runtime: " + (total >> 20)
                        + " MB needed, " + (free >> 20) + " MB free");
            }

            progress.step(3, BootstrapProgress.TOTAL, BootstrapProgress.TITLE_EXTRACT);
            if (!RootfsInstall.deleteRecursively(staging)) {
                throw new IOException("Could not clear an earlier unfinished extraction");
            }
            say(log, "Extracting runtime " + hash.substring(0, 12) + " (" + (total >> 20) + " MB)...");
            RootfsInstall.extract(ctx.getAssets().open(ASSET), staging, total, progress::fraction);

            progress.step(4, BootstrapProgress.TOTAL, BootstrapProgress.TITLE_ACTIVATE);
            RootfsInstall.activate(filesDir, staging, hash);
            say(log, "Runtime " + hash.substring(0, 12) + " installed.");
        } finally {
            // Gone after activation; after a failure, a partial tree is not worth keeping.
            RootfsInstall.deleteRecursively(staging);
        }
    }

    /** Creates the bound user-data dirs, the guest resolv.conf and the git identity. */
    private static void prepareStorage(Context ctx, DiagnosticLogger log) throws IOException {
        File[] dirs = {routstrHome(ctx), new File(piHome(ctx), "sessions"), workspaceDir(ctx),
                ngitHome(ctx), ToolchainManager.dir(ctx), SigningManager.dir(ctx)};
        for (File dir : dirs) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create " + dir.getName());
            }
        }
        DeviceDns.write(ctx, RootfsInstall.rootfs(ctx.getFilesDir()), log);
        File gitconfig = gitConfig(ctx);
        String existing = gitconfig.isFile()
                ? new String(Files.readAllBytes(gitconfig.toPath()), StandardCharsets.UTF_8) : null;
        String wanted = GitIdentity.ensure(existing);
        if (!wanted.equals(existing)) {
            try (FileOutputStream out = new FileOutputStream(gitconfig)) {
                out.write(wanted.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The lower-case hex checksum shipped beside an archive (the asset's first word). */
    static String expectedHash(Context ctx, String checksumAsset) throws IOException {
        String text;
        try (InputStream in = ctx.getAssets().open(checksumAsset)) {
            text = new String(readAll(in), StandardCharsets.US_ASCII).trim();
        }
        String hash = text.split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (!hash.matches("[0-9a-f]{64}")) throw new IOException(checksumAsset + " is malformed");
        return hash;
    }

    /** The lower-case hex SHA-256 of a stream, which it closes. */
    static String sha256(InputStream in) throws IOException {
        try (InputStream stream = in) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = stream.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** InputStream.readAllBytes needs API 33. */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void say(DiagnosticLogger log, String line) {
        if (log != null) log.log(line);
    }
}
