package xyz.jallevex;

import java.util.Objects;

/** Admits one pi turn at a time; each reservation gets its own token. */
final class PiTurnGate {
    /** One reserved turn: token, model and prompt are fixed, the flags track its progress. */
    static final class Turn {
        private final long token;
        final String model;
        final String prompt;
        volatile boolean started;
        volatile boolean cancelled;
        volatile boolean failed;
        volatile String fallbackModel;
        volatile long generationId;
        volatile long attempt;
        volatile long preparation;
        volatile boolean retryPending;
        volatile boolean submitted;

        Turn(long token, String model, String prompt) {
            this.token = token;
            this.model = model;
            this.prompt = prompt;
        }
    }

    private long nextToken;

    private Turn current;

    /**
     * Returns null while a turn is active or when model or prompt is null or empty. Tokens start
     * at 1 and only grow.
     */
    Turn reserve(String model, String prompt) {
        synchronized (this) {
            if (current != null || model == null || model.isEmpty()
                    || prompt == null || prompt.isEmpty()) return null;
            return current = new Turn(++nextToken, model, prompt);
        }
    }

    synchronized Turn current() {
        return current;
    }

    synchronized boolean owns(Turn turn) {
        // Only the Turn object reserved last counts; a turn kept from an earlier reservation
        // returns false.
        return turn != null && current == turn && current.token == turn.token;
    }

    /**
     * Only the owning turn can free the gate, so a stale turn never clears a newer one; clear()
     * frees it unconditionally.
     */
    boolean finish(Turn turn) {
        synchronized (this) {
            if (!owns(turn)) return false;
            current = null;
            return true;
        }
    }

    /**
     * True when a fallback may start for the turn: the gate is free, the turn
     * was neither cancelled nor failed, and the two given models are equal.
     */
    synchronized boolean canStartFallback(Turn turn, String model, String otherModel) {
        // The gate must already be free, so this is meaningful only after the turn has finished.
        return turn != null && current == null
                && !turn.cancelled && !turn.failed
                && Objects.equals(model, otherModel);
    }

    synchronized void clear() {
        current = null;
    }
}
