package xyz.jallevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Manages the long-running routstrd daemon inside the PRoot rootfs via
 * {@link ProotRunner}:
 *   1. onboard on first run (creates the wallet),
 *   2. launch the daemon in the foreground on 127.0.0.1:8008,
 *   3. poll GET /health until it returns 200 or we time out.
 *
 * The daemon is stopped once the app has been backgrounded for longer than
 * RELAUNCH_GRACE_MS.
 */
final class DaemonManager {

    /**
     * Must stay in step with the --port and --host arguments in ensure.
     */
    static final String BASE_URL = "http://127.0.0.1:8008";

    private static final String DAEMON_ENTRY =
            "/opt/bun/install/global/node_modules/routstrd/dist/daemon/index.js";

    /** How long the app may sit in the background before the daemon is stopped. */
    private static final long RELAUNCH_GRACE_MS = 2 * 60 * 1000L;

    /**
     * Guards daemon and the whole start and stop sequence. ensure holds it from the first check to
     * the health result.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Process daemon;
    /**
     * Volatile because scheduleStop reads it on the caller's thread, while the main handler runs
     * and clears it.
     */
    private static volatile Runnable pendingStop;

    private DaemonManager() {
    }

    static Process process() {
        synchronized (LOCK) {
            return daemon;
        }
    }

    /** True while THIS app is running a routstrd daemon child. */
    static boolean isRunning() {
        synchronized (LOCK) {
            return daemon != null && daemon.isAlive();
        }
    }

    /** True while a reset is in progress; {@link #ensure} refuses to start the daemon then. */
    private static volatile boolean resetting;

    static boolean isResetting() {
        return resetting;
    }

    /**
     * Mark a reset as in progress and block until no {@link ProotRunner} exec is
     * in flight. Called by a reset before deleting app data.
     */
    static void suspendForReset() {
        // Taking LOCK waits for a running ensure to finish. Any ensure after this sees the flag
        // and refuses.
        synchronized (LOCK) {
            resetting = true;
        }
        // This waits outside LOCK, so a stop needing the lock is not blocked by the reset.
        ProotRunner.awaitIdle();
    }

    /** Undo {@link #suspendForReset}. */
    static void resumeAfterReset() {
        synchronized (LOCK) {
            resetting = false;
        }
    }

    /** True when GET /health currently answers 200. */
    static boolean isHealthy() {
        return healthy();
    }

    /** Idempotent setup + start without progress reporting. */
    static void ensure(Context ctx, DiagnosticLogger setupLog, DiagnosticLogger daemonLog)
            throws Exception {
        ensure(ctx, setupLog, daemonLog, BootstrapProgress.NONE);
    }

    /**
     * Idempotent setup + start with step-by-step setup progress. Must be called
     * off the main thread (proot runs a subprocess and blocks). Blocks until
     * /health returns 200 or fails.
     */
    static void ensure(Context ctx, DiagnosticLogger setupLog, DiagnosticLogger daemonLog,
                       BootstrapProgress progress) throws Exception {
        synchronized (LOCK) {
            // Never start a daemon while app data is being reset.
            if (resetting) {
                throw new IOException("The app is being reset; the runtime was not started");
            }
            cancelScheduledStop();

            // Only a live child of this app counts. A healthy port with no owned child still goes
            // through a full start.
            boolean owned = daemon != null && daemon.isAlive();
            if (owned && healthy()) {
                return; // our own run already up
            }
            if (daemon != null) {
                stopLocked(setupLog); // our daemon is dead/wedged
            }

            ProotBootstrap.setup(ctx, setupLog, progress);

            // First run: onboard creates the wallet. Its output is discarded so the
            // mnemonic never reaches the log.
            progress.step(6, 7, "Preparing wallet");
            File walletCfg = new File(ProotBootstrap.routstrHome(ctx), "wallet/config.json");
            if (!walletCfg.exists()) {
                setupLog.log("Onboarding (first run; output discarded — mnemonic NOT logged)...");
                // stdout and stderr are discarded so the mnemonic never reaches the log; only the
                // exit code is echoed. The stop that follows runs either way, and its failure is
                // ignored.
                ProotRunner.run(ctx,
                        "routstrd onboard --skip-integration </dev/null >/dev/null 2>&1; "
                                + "echo ONBOARD_EXIT=$?; "
                                + "routstrd stop >/dev/null 2>&1 || true",
                        4 * 60 * 1000L, setupLog);
            } else {
                setupLog.log("Wallet present; skipping onboard.");
            }

            // Clear stale pid/socket locks left behind by a previous run; they can
            // wedge the daemon start.
            ProotRunner.run(ctx,
                    "rm -f /root/.routstrd/*.pid /root/.routstrd/*.sock "
                            + "/root/.routstrd/wallet/*.pid /root/onboard.log "
                            + "2>/dev/null; echo locks-cleared",
                    30 * 1000L, setupLog);

            // A forced provider is a sticky override persisted in config.json;
            // clear it on every start.
            clearForcedProvider(ctx, setupLog);

            progress.step(7, 7, "Starting daemon");
            setupLog.log("Starting routstrd daemon (foreground, supervised)...");
            // Keep the daemon's recent output so a /health timeout can say why.
            StringBuilder daemonTail = new StringBuilder();
            // exec makes bun replace the shell, and stdin is closed. daemonTail collects output
            // for the timeout message.
            daemon = ProotRunner.start(ctx,
                    "exec bun " + DAEMON_ENTRY + " --port 8008 --host 127.0.0.1 </dev/null",
                    "[daemon] ", daemonLog, daemonTail);

            // 90 attempts one second apart; each probe adds its own time, so the wait runs longer
            // than 90 s.
            if (!pollHealth(90)) {
                Process timedOutProcess = daemon;
                // Cleared before the kill so isRunning and later calls see no daemon.
                daemon = null;
                if (timedOutProcess != null) timedOutProcess.destroyForcibly();
                sleepQuietly(400);
                throw new IOException("/health did not become ready" + daemonTailSuffix(daemonTail));
            }
            setupLog.log("HEALTH OK: " + BASE_URL + "/health");
            // The runtime is proven healthy; let the bootstrap commit it.
            ProotBootstrap.commitPrevious(ctx, setupLog);
        }
    }

    /**
     * Remove a persisted FORCED provider from the rootfs daemon config before
     * the daemon starts. No-op if none is set. Best-effort — a failure never
     * blocks the daemon start.
     */
    private static void clearForcedProvider(Context ctx, DiagnosticLogger setupLog) {
        File cfg = new File(ProotBootstrap.routstrHome(ctx), "config.json");
        if (!cfg.isFile()) return;
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(cfg), "UTF-8"))) {
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
            }
            JSONObject json = new JSONObject(sb.toString());
            // True both for a missing key and for an explicit JSON null.
            if (json.isNull("provider")) return; // nothing forced
            json.put("provider", JSONObject.NULL);
            try (FileOutputStream fos = new FileOutputStream(cfg)) {
                // Rewrites the whole file pretty-printed with a two-space indent.
                fos.write(json.toString(2).getBytes("UTF-8"));
            }
            setupLog.log("Cleared persisted forced provider from config.json");
        } catch (Exception e) {
            setupLog.log("Could not clear forced provider: " + e.getMessage());
        }
    }

    static void stop(Context ctx, DiagnosticLogger setupLog) {
        synchronized (LOCK) {
            stopLocked(setupLog);
        }
    }

    /**
     * Stop the daemon once the app has been backgrounded for
     * {@link #RELAUNCH_GRACE_MS}; {@link #cancelScheduledStop} cancels it. The
     * actual {@link #stop} runs off the main thread.
     */
    static void scheduleStop(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Each call replaces the pending stop, so the grace period restarts.
        if (pendingStop != null) MAIN.removeCallbacks(pendingStop);
        pendingStop = () -> {
            pendingStop = null;
            // stop can block for seconds on /stop and the 8 s wait, so it never runs on the main
            // thread. A null logger means no log line.
            new Thread(() -> stop(app, null), "daemon-stop").start();
        };
        MAIN.postDelayed(pendingStop, RELAUNCH_GRACE_MS);
    }

    /** Cancel a pending timed stop, on the main thread where it was posted. */
    static void cancelScheduledStop() {
        MAIN.post(() -> {
            if (pendingStop != null) {
                MAIN.removeCallbacks(pendingStop);
                pendingStop = null;
            }
        });
    }

    private static void stopLocked(DiagnosticLogger setupLog) {
        Process p = daemon;
        // Cleared first, so a failed shutdown still leaves no process recorded.
        daemon = null;
        if (p != null) {
            // Ask the daemon to stop itself first; only then force.
            try {
                HttpProbe.post(BASE_URL + "/stop", 1500, 3000);
            } catch (Exception ignore) {
            }
            try {
                // Up to 8 s for a clean exit after /stop, then a forced kill.
                if (!p.waitFor(8, TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroyForcibly();
            }
            if (setupLog != null) setupLog.log("Daemon stopped.");
        }
    }

    private static boolean healthy() {
        try {
            return HttpProbe.get(BASE_URL + "/health", 1500, 2500).code == 200;
        } catch (Exception ignore) {
            return false;
        }
    }

    /** Render the last daemon output for a launch-failure message. */
    private static String daemonTailSuffix(StringBuilder tail) {
        String output = tail == null ? "" : tail.toString().trim();
        if (output.isEmpty()) return " — the daemon produced no output before it was killed";
        return " — last daemon output: " + output;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean pollHealth(int seconds) {
        for (int i = 0; i < seconds; i++) {
            if (healthy()) return true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends polling early and reports not healthy.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }
}
