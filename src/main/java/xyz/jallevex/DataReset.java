/*
 * Performs a factory reset by deleting app-owned directories, files and marker sets in a fixed
 * order, then clearing three preference files and the attestation record. Each step returns false
 * on failure, and the || and && chains stop there, so data listed after the failing step stays in
 * place. ResetOutcome collects a label for each removed item and for the one that failed. A
 * missing target counts as success without a label. Most trees go through DataWipe.deleteTree; the
 * two runtime trees use RootfsInstall.deleteRecursively instead.
 */
package xyz.jallevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** Factory reset for all app-owned state. */
final class DataReset {
    private DataReset() {
    }

    /**
     * Remove every app-owned persistent artifact, logs included. Stops at the
     * first failure and reports it in the outcome.
     */
    static ResetOutcome fullReset(Context ctx) {
        ResetOutcome outcome = new ResetOutcome();
        // Order matters: the chain stops at the first false, so everything after a failing step
        // survives, and the routstr home holding the wallet is removed last.
        if (!delete(outcome, ChatStore.dir(ctx), "saved chats")
                || !delete(outcome, ProotBootstrap.piHome(ctx), "Pi sessions")
                || !delete(outcome, ProotBootstrap.workspaceDir(ctx), "workspace projects")
                || !delete(outcome, ToolchainManager.dir(ctx), "build toolchain")
                || !removeToolchainMarkers(ctx, outcome)
                || !delete(outcome, ProotBootstrap.ngitHome(ctx), "ngit credentials")
                || !deleteRuntime(outcome, ctx)
                || !delete(outcome, SigningManager.dir(ctx), "APK signing key")
                // The exported copy of the signing key is key material too.
                || !delete(outcome, SigningManager.exportFile(ctx), "signing-key export cache")
                || !delete(outcome, new File(ctx.getFilesDir(), CrashLog.DIR), "crash records")
                || !delete(outcome, ProotBootstrap.routstrHome(ctx),
                        "wallet, operator identity, logs and databases")) {
            return outcome;
        }
        // Preferences are cleared only after every file deletion succeeded; commit reports a
        // failed write synchronously instead of deferring it.
        SharedPreferences ui = ctx.getSharedPreferences("routstr_ui", Context.MODE_PRIVATE);
        SharedPreferences wallet =
                ctx.getSharedPreferences("wallet_security", Context.MODE_PRIVATE);
        SharedPreferences backup =
                ctx.getSharedPreferences("signing_key_backup", Context.MODE_PRIVATE);
        // Any of the four clears failing yields one combined label, although clears earlier in
        // this chain may already have been committed.
        if (!ui.edit().clear().commit() || !wallet.edit().clear().commit()
                || !backup.edit().clear().commit() || !AttestationWatcher.clearRecord(ctx)) {
            outcome.failed("settings or attestation record");
            return outcome;
        }
        outcome.removed("settings and attestation record");
        return outcome;
    }

    private static boolean delete(ResetOutcome outcome, File target, String label) {
        // A missing target is success but records no removed label, so the outcome lists only
        // items that actually existed.
        if (!target.exists()) return true;
        if (!DataWipe.deleteTree(target)) {
            outcome.failed(label);
            return false;
        }
        outcome.removed(label);
        return true;
    }

    /** Remove the build-toolchain install markers from the files directory. */
    private static boolean removeToolchainMarkers(Context ctx, ResetOutcome outcome) {
        // Markers are entries in the files directory whose names start with .toolchain-; an empty
        // array is success, while null (the listing failed) aborts the reset.
        File[] markers = ctx.getFilesDir().listFiles((dir, name) -> name.startsWith(".toolchain-"));
        if (markers == null) {
            outcome.failed("build-toolchain install markers could not be listed");
            return false;
        }
        for (File marker : markers) {
            if (!marker.delete()) {
                outcome.failed("build-toolchain install marker");
                return false;
            }
        }
        return true;
    }

    private static boolean deleteRuntime(ResetOutcome outcome, Context ctx) {
        File filesDir = ctx.getFilesDir();
        // Order is the rootfs, then the retained previous runtime, then the .rootfs- markers; &&
        // stops at the first failure, as the outer chain does.
        return deleteTree(outcome, RootfsInstall.rootfs(filesDir), "extracted runtime")
                // The retained pre-upgrade runtime is owned app state as well.
                && deleteTree(outcome, RootfsInstall.previous(filesDir), "retained runtime")
                && removeRuntimeMarkers(ctx, outcome);
    }

    /**
     * Same contract as delete, but through RootfsInstall's recursive deleter; only the two runtime
     * trees use it.
     */
    private static boolean deleteTree(ResetOutcome outcome, File target, String label) {
        if (!target.exists()) return true;
        if (!RootfsInstall.deleteRecursively(target)) {
            outcome.failed(label);
            return false;
        }
        outcome.removed(label);
        return true;
    }

    /**
     * Deleted markers add no removed label, because only a failure is recorded here.
     */
    private static boolean removeRuntimeMarkers(Context ctx, ResetOutcome outcome) {
        File[] markers = ctx.getFilesDir().listFiles((dir, name) -> name.startsWith(".rootfs-"));
        if (markers == null) {
            outcome.failed("runtime install markers could not be listed");
            return false;
        }
        for (File marker : markers) {
            if (!marker.delete()) {
                outcome.failed("runtime install marker");
                return false;
            }
        }
        return true;
    }
}
