/*
 * Tracks one-shot requests that wait for a matching reply. `register` creates a `Pending` under a
 * fresh id. A responder looks it up with `find`, which needs both the id and the command to match,
 * and then `finish` removes it from the map and completes it. Waiters block in `await` until it is
 * completed or they time out. `discard` and `retireAll` complete requests with a shared `RETIRED`
 * sentinel, so blocked waiters wake up. After `retireAll`, `register`, `find` and `finish` all
 * refuse. Map access is guarded by the instance monitor, and each `Pending` result is set at most
 * once through compare-and-set.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One-shot requests awaiting Pi's matching RPC response.
 * Retired requests reject late sends, and responses only match the exact pending object that created them.
 */
final class PiPendingRequests {
    /**
     * A reply outcome; `busy` lets a successful reply that names the expected provider and model
     * still be refused by `readyForTurn`.
     */
    static final class Result {
        final boolean success;
        final String provider;
        final String model;
        final boolean busy;

        Result(boolean success, String provider, String model) {
            this(success, provider, model, false);
        }

        Result(boolean success, String provider, String model, boolean busy) {
            this.success = success;
            this.provider = provider;
            this.model = model;
            this.busy = busy;
        }

        /**
         * Both expected values must be non-null, so a result whose model is null never matches a
         * null expectation.
         */
        boolean matches(String expectedProvider, String expectedModel) {
            return success && expectedProvider != null && expectedModel != null && expectedProvider.equals(provider)
                    && expectedModel.equals(model);
        }

        boolean readyForTurn(String expectedProvider, String expectedModel) {
            return !busy && matches(expectedProvider, expectedModel);
        }
    }

    static final class Pending {
        /**
         * Shared sentinel that `retired()` compares by identity, so a separately built failed
         * Result is never mistaken for retirement.
         */
        private static final Result RETIRED = new Result(false, null, null);

        final String id;
        final String command;
        private final CountDownLatch done = new CountDownLatch(1);
        private final AtomicReference<Result> result = new AtomicReference<>();

        Pending(String id, String command) {
            this.id = id;
            this.command = command;
        }

        /**
         * Only the first caller sets the result and counts down the latch; any later completion or
         * retire returns false and leaves the first value.
         */
        boolean complete(Result value) {
            if (!result.compareAndSet(null, value)) return false;
            done.countDown();
            return true;
        }

        void retire() {
            complete(RETIRED);
        }

        /**
         * Returns null on timeout, while a retired request returns `RETIRED` (success false), so
         * callers can tell the two apart.
         */
        Result await(long millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS) ? result.get() : null;
        }

        boolean retired() {
            return result.get() == RETIRED;
        }
    }

    /**
     * Static so ids stay distinct across every instance in the process; the first id issued is
     * "r1".
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final Map<String, Pending> pending = new HashMap<>();
    private boolean retired;

    Pending register(String command) {
        synchronized (this) {
            if (retired) return null;
            String id = "r" + NEXT_ID.incrementAndGet();
            Pending request = new Pending(id, command);
            pending.put(id, request);
            return request;
        }
    }

    Pending find(String id, String command) {
        synchronized (this) {
            Pending request = pending.get(id);
            // A reply for a known id but another command is treated as unknown.
            if (retired || request == null || !request.command.equals(command)) return null;
            return request;
        }
    }

    boolean finish(Pending request, Result result) {
        synchronized (this) {
            // The identity check rejects a request that was already finished or discarded, because
            // it is no longer in the map.
            if (retired || request == null || pending.get(request.id) != request) return false;
            pending.remove(request.id);
            return request.complete(result);
        }
    }

    /** Removes a request and retires it so any waiter wakes up. */
    synchronized void discard(Pending request) {
        if (request == null) return;
        // Two-argument remove drops the entry only while it still maps to this exact object.
        pending.remove(request.id, request);
        request.retire();
    }

    synchronized void retireAll() {
        retired = true;
        // Retires each request from a copy of the values before clearing the map, so every waiter
        // wakes with `RETIRED`.
        for (Pending request : new ArrayList<>(pending.values())) request.retire();
        pending.clear();
    }

    synchronized int size() {
        return pending.size();
    }
}
