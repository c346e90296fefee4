package xyz.jallevex;

/**
 * Closes a panel to new turns while its content is cleared and makes every async completion
 * started before the clear stale. A worker takes {@link #snapshot()} when it starts and checks
 * {@link #accepting(long)} before each write.
 */
final class ContentClearGate {
    private long generation;
    private boolean clearing;

    /** Closes the gate; every generation taken so far stops being accepted. */
    synchronized void begin() {
        clearing = true;
        generation++;
    }

    /**
     * Reopens the gate. The generation moves again, so a snapshot taken while the clear ran is
     * stale too.
     */
    synchronized void finish() {
        clearing = false;
        generation++;
    }

    /** The current generation, to hand to {@link #accepting} later. */
    synchronized long snapshot() {
        return generation;
    }

    /** True while no clear runs and no clear began since {@code gen} was taken. */
    synchronized boolean accepting(long gen) {
        return !clearing && gen == generation;
    }

    /**
     * Runs {@code r} only if {@code gen} is still accepted, holding the gate so that no clear can
     * begin while it runs. Returns whether it ran.
     */
    synchronized boolean runIfCurrent(long gen, Runnable r) {
        if (!accepting(gen)) return false;
        r.run();
        return true;
    }
}
