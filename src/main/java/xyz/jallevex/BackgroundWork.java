package xyz.jallevex;

// Threading-agnostic count of requests in flight. It decides when the service must be started or
// stopped; it never schedules threads itself.
final class BackgroundWork {
    // What the caller should do to the service right now. Decided inside the lock so two requests
    // racing to acquire cannot both see 0 -> 1.
    enum Transition { NONE, START, STOP }

    /**
     * Guarded by this object's lock, never negative.
     */
    private int active;

    // A request is starting. START only on the 0 -> 1 edge.
    synchronized Transition acquire() {
        active++;
        return active == 1 ? Transition.START : Transition.NONE;
    }

    // The request finished. STOP only on the 1 -> 0 edge.
    synchronized Transition release() {
        if (active == 0) return Transition.NONE;   // defensive: a double-release must not go negative
        active--;
        return active == 0 ? Transition.STOP : Transition.NONE;
    }

    /**
     * This is a snapshot, which may be stale as soon as the lock is released.
     */
    synchronized int active() { return active; }

    synchronized boolean isIdle() { return active == 0; }

    // Forget all in-flight work.
    synchronized void reset() { active = 0; }

    // Notification text while requests finish; it never names the model or a request.
    static String notificationText(int active) {
        // One request, and also zero, gives the singular text. For example 3 gives "Finishing 3
        // requests…".
        return active > 1 ? "Finishing " + active + " requests…" : "Finishing your request…";
    }
}
