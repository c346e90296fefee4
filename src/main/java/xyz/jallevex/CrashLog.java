package xyz.jallevex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Crash records: one text file per uncaught exception under {@code files/crashes}. */
final class CrashLog {
    static final String DIR = "crashes";
    private static final String PREFIX = "crash-";
    private static final String SUFFIX = ".txt";
    /** Older records beyond this many are dropped when a new one is written. */
    private static final int KEEP = 10;

    private CrashLog() {}

    /**
     * Writes the time, thread and stack trace of {@code t} to a new record. Called from the
     * uncaught-exception handler, so it never throws.
     */
    static void record(File filesDir, Throwable t) {
        try {
            File dir = new File(filesDir, DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            long now = System.currentTimeMillis();
            File file = new File(dir, PREFIX + now + SUFFIX);
            for (int i = 1; file.exists(); i++) file = new File(dir, PREFIX + now + "-" + i + SUFFIX);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8))) {
                out.println("time: " + iso.format(new Date(now)));
                out.println("thread: " + Thread.currentThread().getName());
                if (t != null) t.printStackTrace(out);
            }
            prune(dir);
        } catch (Throwable ignored) {
            // A crash report must not cause a second crash.
        }
    }

    /** Deletes every crash record; returns how many were removed. */
    static int clear(File filesDir) {
        File[] files = records(new File(filesDir, DIR));
        int removed = 0;
        for (File file : files) {
            if (file.delete()) removed++;
        }
        return removed;
    }

    private static void prune(File dir) {
        File[] files = records(dir);
        if (files.length <= KEEP) return;
        // Names carry the time, so the oldest sort first.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (int i = 0; i < files.length - KEEP; i++) files[i].delete();
    }

    private static File[] records(File dir) {
        File[] files = dir.listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(SUFFIX));
        return files == null ? new File[0] : files;
    }
}
