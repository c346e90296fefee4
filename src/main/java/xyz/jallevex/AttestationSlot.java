package xyz.jallevex;

/**
 * The one process-wide slot for a private (attested) request. Its owners are "chat", "pi" and
 * "remote"; while one holds it the others are refused.
 */
final class AttestationSlot {
    private static final String REMOTE = "remote";
    private static String owner;

    private AttestationSlot() {}

    /**
     * Takes the slot for {@code who} and returns true when it is free. A panel ("chat", "pi")
     * that already holds it claims it again; "remote" is refused while any request holds it,
     * since each remote request claims and releases on its own. {@code model} and {@code atMs}
     * describe the request.
     */
    static synchronized boolean claim(String who, String model, long atMs) {
        if (who == null) return false;
        if (owner == null || (owner.equals(who) && !REMOTE.equals(who))) {
            owner = who;
            return true;
        }
        return false;
    }

    /** Frees the slot if {@code who} holds it; another owner's claim is left alone. */
    static synchronized void release(String who) {
        if (owner != null && owner.equals(who)) owner = null;
    }

    /** True when the slot is held by an owner other than {@code who}. */
    static synchronized boolean heldByOther(String who) {
        return owner != null && !owner.equals(who);
    }
}
