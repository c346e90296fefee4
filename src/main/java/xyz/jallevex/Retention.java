package xyz.jallevex;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Pure retention policies. */
final class Retention {

    /** Default retention window: 7 days. */
    static final long WINDOW_MS = 604_800_000L;

    private Retention() {
    }

    /** Default window. Convenience over the parameterized form below. */
    static boolean expired(long timestampMs, long nowMs) {
        return expired(timestampMs, nowMs, WINDOW_MS);
    }

    /**
     * A record stored at {@code timestampMs} expires when it is older than
     * {@code windowMs} relative to {@code nowMs}. A future timestamp never
     * expires. A non-positive timestamp or window means "keep forever".
     */
    static boolean expired(long timestampMs, long nowMs, long windowMs) {
        // With timestamp or window at 0 or below, the record is kept forever.
        if (timestampMs <= 0 || windowMs <= 0) return false;
        // A record exactly windowMs old is kept. A future timestamp gives a negative age, so it
        // never expires.
        return nowMs - timestampMs > windowMs;
    }

    /**
     * The YYYY-MM-DD prefix of {@code created}, or null if it doesn't start
     * with one.
     */
    static String dateOf(String created) {
        // Only the shape is checked; month and day ranges are not validated.
        if (created != null && created.length() >= 10) {
            for (int i = 0; i < 10; i++) {
                char c = created.charAt(i);
                if (i == 4 || i == 7) {
                    if (c != '-') return null;
                } else if (c < '0' || c > '9') {
                    return null;
                }
            }
            return created.substring(0, 10);
        }
        return null;
    }

    /** UTC date (YYYY-MM-DD) of the oldest retained instant. */
    static String cutoffDate(long nowMs, long windowMs) {
        // Using UTC keeps the cutoff independent of the device's time zone.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // For example, 03:00 UTC with the 7-day window yields the date seven days earlier.
        c.setTimeInMillis(nowMs - windowMs);
        return String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** True when the date prefix of {@code fileName} falls before the cutoff date. */
    static boolean logExpired(String fileName, long nowMs, long windowMs) {
        String d = dateOf(fileName);
        // A name without a date prefix never expires.
        if (d == null) return false;
        // ISO dates sort lexicographically == chronologically.
        return d.compareTo(cutoffDate(nowMs, windowMs)) < 0;
    }

    /** Default window form of {@link #logExpired(String, long, long)}. */
    static boolean logExpired(String fileName, long nowMs) {
        return logExpired(fileName, nowMs, WINDOW_MS);
    }
}
