package xyz.jallevex;

import java.util.function.BooleanSupplier;

/** Waits a short while for attestation evidence of a finished request. */
final class AttestationConfirm {
    private AttestationConfirm() {}

    /**
     * Asks {@code check} up to {@code attempts} times, {@code intervalMs} apart, and returns true
     * at the first yes. A check that throws counts as no evidence for that attempt; an interrupt
     * ends the wait unconfirmed, with the interrupt flag kept.
     */
    static boolean waitForEvidence(int attempts, long intervalMs, BooleanSupplier check) {
        for (int i = 0; i < attempts; i++) {
            try {
                if (check.getAsBoolean()) return true;
            } catch (RuntimeException ignored) {
                // No evidence this time.
            }
            if (i + 1 < attempts) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
