/*
 * Keeps one process-wide in-memory log. Each append adds a local HH:mm:ss prefix and a newline,
 * and all access is synchronized on the instance. Past 200,000 characters the oldest whole lines
 * are dropped.
 */
package xyz.jallevex;

import java.util.Calendar;
import java.util.Locale;

/** Shared, size-capped diagnostic log. */
final class LogBus {
    private static final LogBus INSTANCE = new LogBus();
    private static final int CAP = 200_000, KEEP = 150_000;

    private final StringBuilder buf = new StringBuilder();

    static LogBus get() { return INSTANCE; }

    synchronized void append(String s) {
        Calendar c = Calendar.getInstance();
        buf.append(String.format(Locale.ROOT, "%02d:%02d:%02d ",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)))
           .append(s).append('\n');
        if (buf.length() > CAP) {
            // Finds the first newline at or after length−KEEP, so the kept tail starts on a line
            // boundary and is at most 150,000 characters. For example, at length 200,050 the
            // search starts at 50,050. If no newline is found, cut is −1 and nothing is deleted.
            int cut = buf.indexOf("\n", buf.length() - KEEP);
            if (cut > 0) buf.delete(0, cut + 1);
        }
    }

    synchronized String snapshot() { return buf.toString(); }

    synchronized void clear() { buf.setLength(0); }
}
