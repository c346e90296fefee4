package xyz.jallevex;

/**
 * Decides when a queued Pi request may finally be discarded: only after a grace period has passed
 * since it was queued.
 */
final class PiRequestSettle {

    static final long GRACE_MS = 10_000L;

    private PiRequestSettle() {}

    /**
     * Whether the discard is final. A request with no queue time is never discardable.
     */
    static boolean discardable(long queuedAtMillis, long nowMillis) {
        // Zero or negative means never queued. For example, a request queued at 1000 becomes
        // discardable from 11000 on.
        if (queuedAtMillis <= 0) return false;
        return nowMillis - queuedAtMillis >= GRACE_MS;
    }
}
