/*
 * Wipes single areas of app data: chats with Pi sessions, workspace contents, log files and the
 * attestation record. The chats wipe throws IOException at the first failure, while the workspace
 * and log wipes count what they removed and keep going. All tree removal goes through
 * deleteRecursively, which DataReset also reaches via deleteTree.
 */
package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Focused deletions of app data. */
final class DataWipe {
    private DataWipe() {
    }

    /**
     * Delete all structured chats and Pi sessions, then clear their active IDs.
     * Returns the number of chats and sessions removed.
     */
    static int clearChatsAndSessions(Context ctx) throws IOException {
        // ChatStore's count is the starting total, and each deleted .jsonl session adds one; for
        // example, 3 chats and 2 sessions return 5.
        int deleted = ChatStore.deleteAll(ctx);
        File dir = new File(ProotBootstrap.piHome(ctx), "sessions");
        File[] sessions = dir.listFiles((parent, name) -> name.endsWith(".jsonl"));
        // A null listing for a missing directory just means there are no sessions; only a null for
        // an existing directory is an error.
        if (sessions == null && dir.exists()) {
            throw new IOException("Could not list Pi sessions for clearing");
        }
        if (sessions != null) {
            for (File session : sessions) {
                if (!session.delete()) throw new IOException("Could not remove a Pi session");
                deleted++;
            }
        }
        // Active IDs are removed only after every deletion succeeded; commit lets a failed write
        // surface as IOException.
        boolean savedActiveIds = ctx.getSharedPreferences("routstr_ui", Context.MODE_PRIVATE)
                .edit()
                .remove("chat_id")
                .remove("pi_session")
                .commit();
        if (!savedActiveIds) throw new IOException("Could not clear active session IDs");
        return deleted;
    }

    static ClearResult clearWorkspace(Context ctx) throws IOException {
        File workspace = ProotBootstrap.workspaceDir(ctx);
        // Only the workspace's children are deleted, never the directory itself, and partial
        // failures are reported in the counts rather than thrown.
        if (!workspace.exists()) return new ClearResult(0, 0);
        File[] children = workspace.listFiles();
        if (children == null) throw new IOException("Could not list the workspace for clearing");
        int removed = 0;
        int failed = 0;
        for (File child : children) {
            if (deleteRecursively(child)) {
                removed++;
            } else {
                failed++;
            }
        }
        return new ClearResult(removed, failed);
    }

    static int clearLogs(Context ctx) {
        File home = ProotBootstrap.routstrHome(ctx);
        int removed = deleteFiles(new File(home, "coco-logs"), ".log")
                + deleteFiles(new File(home, "logs"), ".log");
        File debugLog = new File(home, "debug.log");
        // debug.log sits directly in the routstr home and is counted like the .log files;
        // CrashLog.clear adds its own count for crash records.
        if (debugLog.isFile() && debugLog.delete()) removed++;
        return removed + CrashLog.clear(ctx.getFilesDir());
    }

    /** Clear the local attestation record; true when it was cleared. */
    static boolean clearAttestation(Context ctx) {
        return AttestationWatcher.clearRecord(ctx);
    }

    private static int deleteFiles(File dir, String suffix) {
        File[] files = dir.listFiles((parent, name) -> name.endsWith(suffix));
        if (files == null) return 0;
        int removed = 0;
        for (File file : files) {
            if (file.isFile() && file.delete()) removed++;
        }
        return removed;
    }

    /** Recursively remove a subtree without following symbolic links. */
    static boolean deleteTree(File target) {
        return deleteRecursively(target);
    }

    private static boolean deleteRecursively(File file) {
        // A symlink is removed as a link only, so its target, even a directory outside the tree,
        // is left untouched.
        if (Files.isSymbolicLink(file.toPath())) return file.delete();
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Every child is attempted even after one fails, and ok records any failure; a
            // directory that still has children cannot be deleted, so its delete fails too.
            if (children != null) for (File child : children) ok &= deleteRecursively(child);
        }
        return file.delete() && ok;
    }
}
