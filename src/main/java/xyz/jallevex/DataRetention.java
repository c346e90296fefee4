package xyz.jallevex;

import android.content.Context;

import java.io.File;

/** Retention enforcement for the otherwise long-lived diagnostics artifacts. */
final class DataRetention {
    private DataRetention() {
    }

    /**
     * Remove expired diagnostics logs and a stale attestation record. Returns a
     * short summary, empty when nothing was removed.
     */
    static String prune(Context ctx) {
        long now = System.currentTimeMillis();
        int logs = pruneLogs(ctx, now);
        boolean attestation = AttestationWatcher.pruneExpired(ctx, now);
        StringBuilder summary = new StringBuilder();
        if (logs > 0) {
            summary.append(logs).append(" old log file(s) removed");
        }
        if (attestation) {
            if (summary.length() > 0) summary.append("; ");
            summary.append("stale attestation record cleared");
        }
        return summary.toString();
    }

    private static int pruneLogs(Context ctx, long now) {
        File home = ProotBootstrap.routstrHome(ctx);
        return pruneDir(new File(home, "logs"), now)
                + pruneDir(new File(home, "coco-logs"), now);
    }

    private static int pruneDir(File dir, long now) {
        // A missing or unlistable directory prunes nothing.
        File[] files = dir.listFiles((parent, name) -> name.endsWith(".log"));
        if (files == null) return 0;
        int removed = 0;
        for (File file : files) {
            if (!file.isFile()) continue;
            boolean expired = Retention.logExpired(file.getName(), now);
            // Files without a date in their name fall back to their modification time.
            if (!expired && Retention.dateOf(file.getName()) == null) {
                // A name that carries a date and has not expired is kept whatever its modification
                // time.
                expired = Retention.expired(file.lastModified(), now);
            }
            // Files that fail to delete are skipped silently and not counted.
            if (expired && file.delete()) removed++;
        }
        return removed;
    }

}
