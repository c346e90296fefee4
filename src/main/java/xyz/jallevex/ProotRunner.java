package xyz.jallevex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Runs shell commands in the sandbox, output (stdout and stderr merged) line by line. */
final class ProotRunner {
    /** Lines kept in a started process's tail. */
    private static final int TAIL_LINES = 20;

    private static final Object IDLE = new Object();
    /** run() calls in flight; guarded by IDLE. */
    private static int inFlight;

    private ProotRunner() {
    }

    /**
     * Runs {@code /bin/sh -c cmd} in /root and returns its exit code; the caller judges it.
     * Throws on timeout (the process is killed) and while a reset is in progress.
     */
    static int run(Context ctx, String cmd, long timeoutMs, DiagnosticLogger log)
            throws IOException, InterruptedException {
        synchronized (IDLE) {
            // Checked under IDLE, so a reset's awaitIdle either sees this run or this run sees it.
            if (DaemonManager.isResetting()) throw new IOException("The app is being reset");
            inFlight++;
        }
        try {
            Process p = sandbox(ctx, cmd).start();
            p.getOutputStream().close();
            Thread pump = pump(p.getInputStream(), line -> {
                if (log != null) log.log(line);
            });
            boolean done;
            try {
                done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                end(p);
                throw e;
            }
            if (!done) {
                end(p);
                throw new IOException("Command timed out after " + timeoutMs / 1000 + " s");
            }
            // A background child may hold the pipe open; its output is not waited for long.
            pump.join(2000);
            return p.exitValue();
        } finally {
            synchronized (IDLE) {
                if (--inFlight == 0) IDLE.notifyAll();
            }
        }
    }

    /**
     * Starts {@code /bin/sh -c cmd} in /root and returns the live process; destroying it ends the
     * guest processes too. Each output line goes to log with prefix, and the last lines are kept
     * in tail (synchronized on tail).
     */
    static Process start(Context ctx, String cmd, String prefix, DiagnosticLogger log,
                         StringBuilder tail) throws IOException {
        Process p = new Guest(sandbox(ctx, cmd).start());
        pump(p.getInputStream(), line -> {
            if (log != null) log.log(prefix + line);
            if (tail == null) return;
            synchronized (tail) {
                tail.append(line).append('\n');
                int lines = 0;
                for (int i = tail.length() - 1; i >= 0; i--) {
                    if (tail.charAt(i) == '\n' && ++lines > TAIL_LINES) {
                        tail.delete(0, i + 1);
                        break;
                    }
                }
            }
        });
        return p;
    }

    /** Blocks until no run() is in flight. */
    static void awaitIdle() {
        synchronized (IDLE) {
            while (inFlight > 0) {
                try {
                    IDLE.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Ends proot and every guest process. A killed proot leaves its tracees running; on SIGABRT
     * it kills them first (SIGQUIT would too, but children of the VM start with it blocked).
     * SIGKILL follows when it has not exited within a second.
     */
    private static void end(Process p) {
        long pid = p.isAlive() ? pidOf(p) : -1;
        if (pid > 0) {
            try {
                Process kill = new ProcessBuilder("kill", "-ABRT", Long.toString(pid))
                        .redirectErrorStream(true).start();
                kill.getOutputStream().close();
                kill.getInputStream().close();
                kill.waitFor(2, TimeUnit.SECONDS);
                p.waitFor(1, TimeUnit.SECONDS);
            } catch (IOException ignored) {
                // no kill command: the forced kill below still ends proot
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        p.destroyForcibly();
    }

    /** Process.pid() on a JVM; Android's Process has only a private field. -1 when unknown. */
    private static long pidOf(Process p) {
        try {
            return (Long) Process.class.getMethod("pid").invoke(p);
        } catch (ReflectiveOperationException | RuntimeException notJvm) {
            try {
                Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                return f.getInt(p);
            } catch (ReflectiveOperationException | RuntimeException unknown) {
                return -1;
            }
        }
    }

    /** A started sandbox process whose destroy also ends the guest processes. */
    private static final class Guest extends Process {
        private final Process p;

        Guest(Process p) {
            this.p = p;
        }

        @Override public OutputStream getOutputStream() { return p.getOutputStream(); }
        @Override public InputStream getInputStream() { return p.getInputStream(); }
        @Override public InputStream getErrorStream() { return p.getErrorStream(); }
        @Override public int waitFor() throws InterruptedException { return p.waitFor(); }
        @Override public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            return p.waitFor(timeout, unit);
        }
        @Override public int exitValue() { return p.exitValue(); }
        @Override public boolean isAlive() { return p.isAlive(); }
        @Override public void destroy() { end(p); }
        @Override public Process destroyForcibly() {
            end(p);
            return this;
        }
    }

    private static ProcessBuilder sandbox(Context ctx, String cmd) {
        return ProotSandbox.build(ctx, "/root", null, Arrays.asList("/bin/sh", "-c", cmd))
                .redirectErrorStream(true);
    }

    /** A daemon thread that feeds each line of in to sink until end of stream. */
    private static Thread pump(InputStream in, Consumer<String> sink) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sink.accept(line);
            } catch (IOException ignored) {
                // The process was killed or its pipe closed.
            }
        }, "proot-output");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
