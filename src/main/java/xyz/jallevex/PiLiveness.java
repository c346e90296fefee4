package xyz.jallevex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The process-wide record of Pi children, so that no new one starts while an old one lives.
 * A child is recorded from its start until it is seen dead. Once its session retired it or its
 * reader ended, it is old: a wait for none alive kills it forcibly.
 */
final class PiLiveness {
    /** One Pi child process. */
    interface Child {
        boolean isAlive();

        void destroyForcibly();

        /** Waits up to {@code ms} for the child to end; true when it has. */
        boolean waitFor(long ms) throws InterruptedException;
    }

    /** Held by a start across its stop, the liveness wait and the launch. */
    static final Object LOCK = new Object();

    private static final long STEP_MS = 50;

    private static final class Entry {
        final Child child;
        boolean old;

        Entry(Child child) {
            this.child = child;
        }
    }

    // Guarded by itself, not by LOCK, so a stop or reader can report while a start waits.
    private static final List<Entry> CHILDREN = new ArrayList<>();

    private PiLiveness() {}

    /** Records a child that has just started. */
    static void register(Child child) {
        if (child == null) return;
        synchronized (CHILDREN) {
            CHILDREN.add(new Entry(child));
        }
    }

    /** Its session stopped the child (whether or not it died). */
    static void retired(Child child) {
        markOld(child);
    }

    /** The child's output reader ended. */
    static void readerEnded(Child child) {
        markOld(child);
    }

    /**
     * Waits up to {@code ms} until no recorded child is alive, killing old ones forcibly on the
     * way. False when one still lives at the deadline or the wait is interrupted.
     */
    static boolean awaitNoneAlive(long ms) {
        long deadline = System.currentTimeMillis() + Math.max(0, ms);
        while (true) {
            Child waitOn = null;
            List<Child> kill = new ArrayList<>();
            synchronized (CHILDREN) {
                for (Iterator<Entry> it = CHILDREN.iterator(); it.hasNext(); ) {
                    Entry e = it.next();
                    if (!e.child.isAlive()) {
                        it.remove();
                        continue;
                    }
                    if (e.old) kill.add(e.child);
                    if (waitOn == null) waitOn = e.child;
                }
            }
            if (waitOn == null) return true;
            for (Child c : kill) c.destroyForcibly();
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                waitOn.waitFor(Math.min(left, STEP_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static void markOld(Child child) {
        if (child == null) return;
        synchronized (CHILDREN) {
            for (Iterator<Entry> it = CHILDREN.iterator(); it.hasNext(); ) {
                Entry e = it.next();
                if (e.child != child) continue;
                if (child.isAlive()) e.old = true;
                else it.remove();
            }
        }
    }
}
