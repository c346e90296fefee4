/*
 * Validates raw fields from the wallet readiness, cleanup preview and NPC responses, and throws on
 * anything doubtful so the ResetFunds callers report the source as unreadable.
 */
package xyz.jallevex;

/** Fail-closed parsing for reset readiness and pending-operation preview. */
final class ResetPending {

    private ResetPending() {}

    static boolean ready(boolean ready, String walletState, String recoveryState) {
        return ready && "UNLOCKED".equals(walletState) && "UNLOCKED".equals(recoveryState);
    }

    /** A dry run with any cleanup error is not proof that reservations are gone. */
    static long count(boolean dryRun, Object failedMintQuotes, Object reclaimedSends,
            Object cancelledMelts, Object skippedLive, int errors) {
        if (!dryRun || errors != 0) throw new IllegalArgumentException("Not a clean dry-run preview");
        // Sums the four counters through ResetFundAmounts, so each must be a non-negative integral
        // number; for example 1, 0, 2, 0 gives 3.
        long total = 0;
        total = ResetFundAmounts.add(total, failedMintQuotes);
        total = ResetFundAmounts.add(total, reclaimedSends);
        total = ResetFundAmounts.add(total, cancelledMelts);
        return ResetFundAmounts.add(total, skippedLive);
    }

    static long npcCount(Object pending, Object checked) {
        // Example: pending 2 with checked 3 returns 2, while pending 4 with checked 3 throws.
        long count = ResetFundAmounts.sats(pending);
        if (ResetFundAmounts.sats(checked) < count) {
            throw new IllegalArgumentException("NPC count exceeds checked quotes");
        }
        return count;
    }
}
