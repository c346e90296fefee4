/*
 * Allows a fetch when no earlier fetch is recorded (last time zero or below) or when 60 seconds
 * have passed.
 */
package xyz.jallevex;

final class FetchThrottle {
    static final long INTERVAL_MS = 60_000L;

    private FetchThrottle() {}

    static boolean shouldFetch(long lastMs, long nowMs) {
        if (lastMs <= 0) return true;
        return nowMs - lastMs >= INTERVAL_MS;
    }
}
