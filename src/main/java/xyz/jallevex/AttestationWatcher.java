package xyz.jallevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

// Polls the daemon log for attestation lines and keeps the latest attested request and probe
// results in encrypted preferences.
final class AttestationWatcher {
    /**
     * Callbacks always arrive on the main thread, because notifyStage posts them; stage is
     * "attesting" or "attested".
     */
    interface Listener {
        void onAttestationStage(String stage, String model, long timeMs);
    }

    /**
     * This is the longest idle wait between polls. pollNow() and stop() cut it short.
     */
    private static final long POLL_MS = 700;
    private static final String PREFS = "attestation";
    private static final String KEY_LAST = "last_request";   // last attested request
    private static final String KEY_PROBE = "probe";         // independent on-demand probe check
    private static final String KEY_PROBE_ERR = "probe_error";

    private final Context ctx;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;

    private volatile Thread worker;
    private volatile boolean polling = false;
    private volatile StoreCipher cipher;
    private final Object wake = new Object();
    // Log file currently being tailed and the read position within it.
    private String readingPath = null;
    private long offset = 0;

    AttestationWatcher(Context context, Listener listener) {
        this.ctx = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    /**
     * The cipher is fetched lazily and then cached. A null result is not cached, so the next call
     * asks CryptoStore again.
     */
    private StoreCipher cipher() {
        StoreCipher value = cipher;
        if (value == null) {
            value = CryptoStore.get(ctx);
            cipher = value;
        }
        return value;
    }

    // Removes the last-request record, the probe and the probe error.
    static boolean clearRecord(Context context) {
        // commit() writes synchronously, so the result says whether the removal actually reached
        // disk.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_LAST).remove(KEY_PROBE).remove(KEY_PROBE_ERR).commit();
    }

    private static String sealText(StoreCipher cipher, String text) {
        byte[] sealed = EncryptedStore.seal(cipher, text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    // Stored values are sealed. Plaintext JSON (starting with '{') is still readable and is re-sealed
    // by the migration below once a cipher is available.
    private static String openText(StoreCipher cipher, String stored) {
        if (stored == null) return null;
        // Without a cipher, a sealed value cannot be read and yields null. Only legacy plaintext
        // JSON comes back.
        if (cipher == null) return stored.startsWith("{") ? stored : null;
        if (stored.startsWith("{")) return stored;
        // A Base64 or authentication failure yields null, never the raw stored text.
        try {
            byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
            return new String(EncryptedStore.open(cipher, sealed), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // Removes the last-request record and the probe (with its error) once their recorded time has
    // expired under the retention policy.
    static boolean pruneExpired(Context context, long now) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        StoreCipher cipher = CryptoStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        // A missing or unreadable record reaches Retention.expired as time 0.
        if (Retention.expired(timeOf(cipher, prefs.getString(KEY_LAST, null)), now)) {
            editor.remove(KEY_LAST);
            changed = true;
        }
        if (Retention.expired(timeOf(cipher, prefs.getString(KEY_PROBE, null)), now)) {
            // The probe error belongs to the probe, so it is dropped with it.
            editor.remove(KEY_PROBE).remove(KEY_PROBE_ERR);
            changed = true;
        }
        // apply() is asynchronous. A true result means the removal was queued, not that it was
        // written.
        if (changed) editor.apply();
        return changed;
    }

    private static long timeOf(StoreCipher cipher, String stored) {
        String json = openText(cipher, stored);
        if (json == null) return 0L;
        try {
            return new JSONObject(json).optLong("time", 0L);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    void start() {
        if (polling) return;
        polling = true;
        worker = new Thread(this::loop, "attestation-watch");
        // Daemon, so a still-running watcher does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The flag is cleared before notifying, so the woken worker sees it and exits.
     */
    void stop() { polling = false; synchronized (wake) { wake.notifyAll(); } }

    // Wakes the poller without waiting out the idle interval.
    void pollNow() { synchronized (wake) { wake.notifyAll(); } }

    private void loop() {
        // Seeding sets the live read position, so it must run before the first poll.
        try { seedFromLogTail(); } catch (Throwable ignored) {}  // pick up the latest proof from earlier runs
        while (polling && worker == Thread.currentThread()) {
            try { poll(); } catch (Throwable ignored) {}         // a log read must never kill the watcher
            synchronized (wake) {
                // Checked under the lock. A stop() that lands between poll() and wait() is seen
                // here instead of costing a full POLL_MS; a worker that a later start() replaced
                // exits too.
                if (!polling || worker != Thread.currentThread()) break;
                // The interrupt status is restored and the watcher ends.
                try { wake.wait(POLL_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
    }

    private void notifyStage(String stage, String model, long time) {
        main.post(() -> { if (listener != null) listener.onAttestationStage(stage, model, time); });
    }

    private File logsDir() { return new File(ProotBootstrap.routstrHome(ctx), "logs"); }

    private File newestLogFile() {
        File[] files = logFilesNewestFirst(1);
        return files.length > 0 ? files[0] : null;
    }

    private File[] logFilesNewestFirst(int max) {
        // listFiles returns null when the directory is missing or unreadable.
        File[] files = logsDir().listFiles((d, n) -> n.endsWith(".log"));
        if (files == null || files.length == 0) return new File[0];
        // Newest first by descending file name.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        return Arrays.copyOf(files, Math.min(max, files.length));
    }

    private void poll() {
        File file = newestLogFile();
        if (file == null || !file.isFile()) return;
        // A newer log became the newest file, so it is read from its start.
        if (!file.getAbsolutePath().equals(readingPath)) { readingPath = file.getAbsolutePath(); offset = 0; }
        long len = file.length();
        if (len < offset) offset = 0;     // file shrank / recreated
        if (len == offset) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            String line;
            long read = offset;
            while ((line = raf.readLine()) != null) {
                // A last line without its newline is still being written; the next poll reads it
                // whole.
                raf.seek(raf.getFilePointer() - 1);
                if (raf.read() != '\n') break;
                handleLine(line, true);
                read = raf.getFilePointer();
            }
            // The offset only advances after a full read, to the end of the last whole line.
            // After an exception the same range is read again on the next poll.
            offset = read;
        } catch (Exception ignored) {}
    }

    private void handleLine(String line, boolean live) {
        if (line == null || line.isEmpty()) return;
        if (Attestation.isAttestingLine(line)) {
            // Only live lines report the attesting stage.
            if (live) notifyStage("attesting", Attestation.modelOfAttestingLine(line), Attestation.timeOfLine(line));
        } else if (Attestation.isAttestedLine(line)) {
            String[] ev = Attestation.evidenceOfAttestedLine(line);
            // An attested line whose evidence cannot be parsed is ignored.
            if (ev == null) return;
            String model = Attestation.modelOfLogLine(line);
            long time = Attestation.timeOfLine(line);
            // ev[0] is the enclave and ev[1] the code fingerprint.
            storeLastRequest(ev[0], ev[1], model, time);
            if (live) notifyStage("attested", model, time);
        }
    }

    // Stores the latest attested line found in the tails of the two newest logs.
    private void seedFromLogTail() {
        File[] files = logFilesNewestFirst(2);
        // Scan oldest-to-newest so a later record overwrites an earlier one.
        String last = null;
        for (int i = files.length - 1; i >= 0; i--) {
            // This reads at most the last 256 KiB of each of the two newest logs.
            String tail = tailLines(files[i], 256 * 1024);
            if (tail == null) continue;
            for (String ln : tail.split("\n")) if (Attestation.isAttestedLine(ln)) last = ln;
        }
        if (last != null) {
            String[] ev = Attestation.evidenceOfAttestedLine(last);
            if (ev != null) storeLastRequest(ev[0], ev[1], Attestation.modelOfLogLine(last), Attestation.timeOfLine(last));
        }
        // Live polling resumes from the current end of the newest log.
        File newest = newestLogFile();
        readingPath = newest != null ? newest.getAbsolutePath() : null;
        // Starting at the current end keeps the lines just scanned from being replayed as live
        // stages.
        offset = newest != null ? newest.length() : 0;
    }

    // Last ~`bytes` of a file, with the first (possibly partial) line dropped when it was cut.
    private static String tailLines(File file, int bytes) {
        if (file == null || !file.isFile()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long len = raf.length();
            long start = Math.max(0, len - bytes);
            raf.seek(start);
            // The cast fits because len - start <= bytes. A 1 MiB file with bytes = 262144 gives a
            // 262144-byte buffer.
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            String s = new String(buf, "UTF-8");
            int nl = s.indexOf('\n');
            // The cut may fall inside a line or a multi-byte character, which is why the first
            // line is discarded when the read starts past the file's beginning.
            if (start > 0 && nl >= 0) s = s.substring(nl + 1);   // drop the first line
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private void storeLastRequest(String enclave, String codeFingerprint, String model, long time) {
        try {
            JSONObject o = new JSONObject();
            // A line without a usable timestamp (time <= 0) is stamped with the current time.
            o.put("time", time > 0 ? time : System.currentTimeMillis());
            o.put("model", model == null ? "" : model);
            o.put("enclave", enclave);
            o.put("codeFingerprint", codeFingerprint);
            // commit() rather than apply(), so a failed write is reported and the previous record
            // stays in place.
            if (!prefs.edit().putString(KEY_LAST, sealText(cipher(), o.toString())).commit())
                throw new IllegalStateException("attestation record write failed");
        } catch (Exception e) {
            storageFailed("attestation record", e);
        }
    }

    String lastRequestJson() {
        String stored = prefs.getString(KEY_LAST, null);
        String json = openText(cipher(), stored);
        // Migrate only plaintext JSON; sealed data is never rewritten merely because it was read.
        if (json != null && stored != null && stored.startsWith("{") && cipher() != null) {
            try {
                if (!prefs.edit().putString(KEY_LAST, sealText(cipher(), json)).commit())
                    throw new IllegalStateException("migration write failed");
            } catch (Exception e) { storageFailed("attestation record migration", e); }
        }
        return json;
    }

    boolean storeProbe(String statusJson) {
        try {
            JSONObject record = new JSONObject();
            record.put("time", System.currentTimeMillis());
            record.put("doc", new JSONObject(statusJson));
            // The old error is removed in the same commit, so a fresh probe and a stale error
            // never coexist.
            if (!prefs.edit().putString(KEY_PROBE, sealText(cipher(), record.toString()))
                .remove(KEY_PROBE_ERR).commit()) throw new IllegalStateException("attestation probe write failed");
            // The in-memory error is cleared only once the probe has been written.
            transientProbeError = null;
            return true;
        } catch (Exception e) {
            storageFailed("attestation probe", e);
            return false;
        }
    }

    // Keeps the probe failure in memory and tries to store it sealed as well.
    void storeProbeError(String reason) {
        // The in-memory copy is set first, so probeError() can still report it if the write below
        // fails.
        transientProbeError = reason == null ? "unknown error" : reason;
        try {
            if (!prefs.edit().putString(KEY_PROBE_ERR, sealText(cipher(), transientProbeError)).commit())
                throw new IllegalStateException("probe error write failed");
        } catch (Exception e) {
            storageFailed("attestation probe error", e);
        }
    }

    String probeJson() {
        String stored = prefs.getString(KEY_PROBE, null);
        String json = openText(cipher(), stored);
        if (json != null && stored != null && stored.startsWith("{") && cipher() != null) {
            try {
                if (!prefs.edit().putString(KEY_PROBE, sealText(cipher(), json)).commit())
                    throw new IllegalStateException("migration write failed");
            } catch (Exception e) { storageFailed("attestation probe migration", e); }
        }
        return json;
    }

    private void storageFailed(String what, Exception e) {
        Log.w("JalleVex", what + " not stored: " + e.getClass().getSimpleName());
        main.post(() -> Toast.makeText(
            ctx, "Couldn't save " + what + " securely; existing data was kept.", Toast.LENGTH_LONG).show());
    }

    /**
     * Never persisted. It covers errors whose sealed write failed or cannot be opened.
     */
    private volatile String transientProbeError;
    String probeError() {
        String stored = prefs.getString(KEY_PROBE_ERR, null);
        if (stored == null) return transientProbeError;
        boolean sealed;
        // Text that is not valid Base64, or not sealed, is treated as legacy plaintext.
        try { sealed = EncryptedStore.isSealed(Base64.decode(stored, Base64.NO_WRAP)); }
        catch (IllegalArgumentException ignored) { sealed = false; }
        if (!sealed) {
            if (cipher() != null) {
                try {
                    if (!prefs.edit().putString(KEY_PROBE_ERR, sealText(cipher(), stored)).commit())
                        throw new IllegalStateException("probe error migration write failed");
                } catch (Exception e) {
                    storageFailed("attestation probe error migration", e);
                }
            }
            // The plaintext is returned even if re-sealing it fails.
            return stored;
        }
        String text = openText(cipher(), stored);
        // A sealed error that cannot be opened falls back to the in-memory one.
        return text != null ? text : transientProbeError;
    }

    void clearTransientError() { transientProbeError = null; }

    // True once an attested record or log line for this model exists that is no older than the
    // request's start (with a two-second allowance).
    boolean confirmRequest(String model, long requestedAtMs) {
        // The stored record is checked first. The log tails catch an attested line that was not
        // stored.
        if (matches(lastRequestJson(), model, requestedAtMs)) return true;
        File[] files = logFilesNewestFirst(2);
        for (int i = files.length - 1; i >= 0; i--) {
            String tail = tailLines(files[i], 256 * 1024);
            if (tail == null) continue;
            // The allowance is 2000 ms. With requestedAtMs = 10000, a line stamped 8000 still
            // confirms.
            for (String line : tail.split("\n"))
                if (Attestation.isAttestedLine(line) && modelMatches(Attestation.modelOfLogLine(line), model)
                        && Attestation.timeOfLine(line) >= requestedAtMs - 2000) return true;
        }
        return false;
    }

    // The stored record matches when its model fits and it was written after the request began.
    private static boolean matches(String json, String model, long requestedAtMs) {
        if (json == null) return false;
        try {
            JSONObject o = new JSONObject(json);
            return modelMatches(o.optString("model"), model)
                && o.optLong("time", 0) >= requestedAtMs - 2000;
        } catch (Exception ignored) { return false; }
    }

    private static boolean modelMatches(String recorded, String model) {
        // A record with no model, or an empty one, matches any requested model.
        return recorded == null || recorded.isEmpty() || recorded.equals(model);
    }
}
