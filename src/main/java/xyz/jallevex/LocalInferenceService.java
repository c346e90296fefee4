/*
 * Runs a bound service that other apps, if they pass a signing-certificate check, message to reach
 * the local inference daemon at DaemonManager.BASE_URL. Every incoming Message is handled in order
 * on one HandlerThread by onRequest, which checks the caller, the request, a concurrency slot and
 * the onboarding/reset gate before starting a worker thread. The worker runs serve, which sends
 * chat to chat/streamChat and other ops to a GET on a mapped daemon path. Replies go back to
 * msg.replyTo as progress, chunk, result, done or error messages. The bound counter ties daemon
 * start and stop to clients binding.
 */
package xyz.jallevex;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bound, signature-gated IPC surface for the loopback inference daemon. */
public final class LocalInferenceService extends Service {

    public static final String PERMISSION = "xyz.jallevex.permission.LOCAL_INFERENCE";

    /**
     * Timeouts in milliseconds: 5 s to connect and 180 s per read, used for every daemon HTTP call
     * made here.
     */
    private static final int CONNECT_MS = 5000;
    private static final int READ_MS = 180_000;

    /**
     * Count of live bindings; the step to 1 warms the daemon and the drop to 0 schedules its stop.
     */
    private final AtomicInteger bound = new AtomicInteger();
    /**
     * Requests admitted and not yet finished. Workers decrement it from their own threads, so it
     * must be atomic even though onRequest runs on one thread.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Per-UID authorization decisions; nothing here removes entries, so a decision lasts as long
     * as this service instance.
     */
    private final ConcurrentHashMap<Integer, Boolean> callerCache = new ConcurrentHashMap<>();
    /**
     * setupLog copies daemon setup lines to the shared LogBus, while quietLog drops them; both are
     * handed to DaemonManager.ensure.
     */
    private final DiagnosticLogger setupLog = line -> LogBus.get().append(line);
    private final DiagnosticLogger quietLog = line -> { };

    private HandlerThread ipc;
    private Messenger messenger;

    @Override public void onCreate() {
        super.onCreate();
        ipc = new HandlerThread("local-inference-ipc");
        ipc.start();
        // Every request is handled one at a time on this looper, so onRequest hands slow work to
        // other threads.
        messenger = new Messenger(new Handler(ipc.getLooper(), this::onRequest));
    }

    @Override public void onDestroy() {
        // quitSafely handles messages already due and then stops the looper; worker threads
        // already started keep running.
        if (ipc != null) ipc.quitSafely();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Only the first binding starts a warm-up. It passes a null replyTo, so its progress and
        // errors are dropped by send.
        if (bound.incrementAndGet() == 1) {
            DaemonManager.cancelScheduledStop();   // never grace-stop under an active bind
            new Thread(() -> ensureDaemon(null), "local-inference-warm").start();
        }
        // All clients share one Messenger; replies are routed by each message's replyTo, not by
        // the binding.
        return messenger.getBinder();
    }

    @Override public boolean onUnbind(Intent intent) {
        if (bound.decrementAndGet() <= 0) {
            // Resets to 0 if unbinds outnumber binds, so the next bind sees exactly 1 again and
            // triggers warm-up.
            bound.set(0);
            DaemonManager.scheduleStop(this);
        }
        return false;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A started instance with no bound callers has no work to serve, so stop it.
        if (bound.get() == 0) stopSelf(startId);
        return START_NOT_STICKY;
    }

    // ---------------------------------------------------------------- dispatch

    private boolean onRequest(Message msg) {
        // Other message codes, or messages with no reply channel, are dropped silently; returning
        // true marks them handled.
        if (msg.what != LocalInferencePolicy.MSG_REQUEST || msg.replyTo == null) return true;
        final Messenger replyTo = msg.replyTo;
        Bundle b = msg.getData();
        // A missing bundle or key becomes an empty string, which is then checked by requestValid.
        final String op = b == null ? "" : b.getString(LocalInferencePolicy.KEY_OP, "");
        final String body = b == null ? "" : b.getString(LocalInferencePolicy.KEY_BODY, "");

        if (!authorized(msg.sendingUid)) {
            error(replyTo, LocalInferencePolicy.ERR_UNAUTHORIZED, null);
            return true;
        }
        // Validate the sender-controlled op + body BEFORE admission or onboarding, so a
        // caller cannot take a concurrency slot or learn about app state by sending an
        // unsupported operation.
        if (!LocalInferencePolicy.requestValid(op, body)) {
            // A known op with a bad body gets ERR_BAD_REQUEST; an unknown op gets ERR_UNSUPPORTED.
            String err = LocalInferencePolicy.supported(op) ? LocalInferencePolicy.ERR_BAD_REQUEST : LocalInferencePolicy.ERR_UNSUPPORTED;
            error(replyTo, err, null);
            return true;
        }
        // The counter is raised before admit so the value it sees includes this request. Each
        // rejection below undoes it at once so no slot leaks.
        if (!LocalInferencePolicy.admit(inFlight.incrementAndGet())) {
            inFlight.decrementAndGet();
            error(replyTo, LocalInferencePolicy.ERR_BUSY, null);
            return true;
        }
        // The gate is checked here and again in ensureDaemon, because onboarding or reset state
        // can change before the worker runs.
        String gate = LocalInferencePolicy.gate(onboarded(), DaemonManager.isResetting());
        if (gate != null) {
            inFlight.decrementAndGet();
            error(replyTo, gate, null);
            return true;
        }

        // After admission, the finally below is the only place the slot is released, whether serve
        // returns or throws.
        new Thread(() -> {
            try {
                serve(op, body, replyTo);
            } catch (Throwable e) {
                // Any Throwable, errors included, is mapped to a reset, timeout or daemon code,
                // and its message goes to the caller.
                error(replyTo, classify(e), e.getMessage());
            } finally {
                inFlight.decrementAndGet();
            }
        }, "local-inference").start();
        return true;
    }

    // ------------------------------------------------------------- operations

    private void serve(String op, String body, Messenger replyTo) throws Exception {
        // Chat branches off before ensureDaemon because chat must claim the attestation slot first
        // and then starts the daemon itself.
        if (LocalInferencePolicy.OP_CHAT.equals(op)) {
            chat(body, replyTo);
            return;
        }
        String setup = ensureDaemon(replyTo);
        if (setup != null) {
            error(replyTo, setup, null);
            return;
        }
        if (LocalInferencePolicy.OP_ENSURE.equals(op)) {
            // OP_ENSURE only confirms setup: an empty result followed by done.
            result(replyTo, "");
            return;
        }
        String path = LocalInferencePolicy.daemonPath(op);
        if (path == null || LocalInferencePolicy.isForbidden(path)) {
            // Only mapped, non-forbidden daemon paths are ever forwarded.
            error(replyTo, LocalInferencePolicy.ERR_UNSUPPORTED, null);
            return;
        }
        // Only HTTP 200 passes the daemon body through. Any other code becomes ERR_DAEMON with
        // "HTTP <code>" and the body is dropped.
        HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + path, CONNECT_MS, READ_MS);
        if (r.code == 200) {
            result(replyTo, r.body != null ? r.body : "");
        } else {
            error(replyTo, LocalInferencePolicy.ERR_DAEMON, "HTTP " + r.code);
        }
    }

    private void chat(String body, Messenger replyTo) throws Exception {
        // Attested models hold the exclusive `remote` attestation slot for the whole
        // request; unattested models never touch it.
        String model = modelOf(body);
        // A missing model, or a body that is not JSON, gives "", and Format.isAttested decides for
        // that value.
        boolean attested = Format.isAttested(model);
        if (attested && !AttestationSlot.claim(
                LocalInferencePolicy.OWNER, model, System.currentTimeMillis())) {
            // The claim failed, so this returns before the try and never releases a slot it does
            // not hold.
            error(replyTo, LocalInferencePolicy.ERR_PRIVATE_IN_FLIGHT, null);
            return;
        }
        // The finally releases the slot on every path, including exceptions that go on to the
        // worker's catch.
        try {
            String setup = ensureDaemon(replyTo);
            if (setup != null) { error(replyTo, setup, null); return; }
            // An attested call cannot be funded when the wallet plus escrow balance is zero.
            if (attested && zeroBalance()) { error(replyTo, LocalInferencePolicy.ERR_INSUFFICIENT, null); return; }
            if (wantsStream(body)) {
                streamChat(body, replyTo);
                return;
            }
            // The request body is forwarded unchanged as JSON.
            HttpProbe.Result r = HttpProbe.postJson(
                    DaemonManager.BASE_URL + LocalInferencePolicy.daemonPath(LocalInferencePolicy.OP_CHAT),
                    body, CONNECT_MS, READ_MS);
            if (r.code == 200) result(replyTo, r.body == null ? "" : r.body);
            else error(replyTo, LocalInferencePolicy.ERR_DAEMON, "HTTP " + r.code);
        } finally {
            if (attested) AttestationSlot.release(LocalInferencePolicy.OWNER);
        }
    }

    private void streamChat(String body, Messenger replyTo) throws Exception {
        // Uses HttpURLConnection directly so the response can be read line by line while it
        // arrives.
        URL url = new URL(DaemonManager.BASE_URL + LocalInferencePolicy.daemonPath(LocalInferencePolicy.OP_CHAT));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.getBytes("UTF-8");
        // Content-Length is the UTF-8 byte count, not the character count; for example "é" adds 2.
        conn.setFixedLengthStreamingMode(payload.length);
        conn.getOutputStream().write(payload);
        conn.getOutputStream().close();
        try {
            if (conn.getResponseCode() != 200) {
                // A non-200 status sends an error and no done message.
                error(replyTo, LocalInferencePolicy.ERR_DAEMON, "HTTP " + conn.getResponseCode());
                return;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String payloadData = LocalInferencePolicy.dataPayload(line);
                    // Lines that dataPayload does not accept are skipped. The done signal stops
                    // reading before end of stream, and empty deltas send no chunk.
                    if (payloadData == null) continue;
                    if (LocalInferencePolicy.isDoneSignal(payloadData)) break;
                    String delta = contentOf(payloadData);
                    if (delta != null && !delta.isEmpty()) chunk(replyTo, delta);
                }
            }
            // Reached by the done signal or by end of stream. A read failure skips done and goes
            // to the worker's error reply.
            done(replyTo);
        } finally {
            conn.disconnect();
        }
    }

    // ------------------------------------------------------------ preparation

    private boolean onboarded() {
        // Only the file's existence counts as onboarded; its contents are not read.
        return new File(ProotBootstrap.routstrHome(this), "wallet/config.json").exists();
    }

    /** Starts the daemon if needed. Returns null on success, else a failure code. */
    private String ensureDaemon(Messenger replyTo) {
        // Repeated here because the warm-up thread from onBind calls this without passing through
        // onRequest.
        String gate = LocalInferencePolicy.gate(onboarded(), DaemonManager.isResetting());
        if (gate != null) return gate;
        if (!DaemonManager.isHealthy()) progress(replyTo, "starting-daemon");
        try {
            DaemonManager.ensure(this, setupLog, quietLog, BootstrapProgress.NONE);
            return null;
        } catch (Throwable t) {
            // A setup failure is returned as a code rather than thrown, so callers reply with it
            // directly.
            return classify(t);
        }
    }

    /** True when no spendable balance (wallet + escrow) remains. Failures read as
     *  "unknown" (not zero) so a transient read error never blocks a valid call. */
    private boolean zeroBalance() {
        try {
            // Only an exact combined total of 0 blocks the call.
            return WalletHint.combine(ResetFunds.walletSats(), ResetFunds.escrowSats()) == 0L;
        } catch (Throwable t) {
            return false;
        }
    }

    // -------------------------------------------------------------- JSON

    private static String modelOf(String body) {
        try { return new JSONObject(body).optString("model", ""); } catch (Throwable t) { return ""; }
    }

    private static boolean wantsStream(String body) {
        try { return new JSONObject(body).optBoolean("stream", false); } catch (Throwable t) { return false; }
    }

    private static String contentOf(String chunkJson) {
        try {
            // Uses the first choice only and prefers delta.content, the streaming form, over
            // message.content. It returns null when neither exists or the JSON does not parse.
            JSONArray choices = new JSONObject(chunkJson).optJSONArray("choices");
            if (choices == null || choices.length() == 0) return null;
            JSONObject choice = choices.optJSONObject(0);
            if (choice == null) return null;
            JSONObject delta = choice.optJSONObject("delta");
            if (delta != null && delta.has("content")) return delta.optString("content", "");
            JSONObject message = choice.optJSONObject("message");
            return message == null ? null : message.optString("content", "");
        } catch (Throwable t) {
            return null;
        }
    }

    // --------------------------------------------------------- authorization

    /** This app's own UID always passes; any other caller is checked against the host's
     *  signing certificates and the policy, and the decision is cached per UID. */
    private boolean authorized(int uid) {
        // The app's own UID is accepted without any package lookup.
        if (uid == android.os.Process.myUid()) return true;
        Boolean cached = callerCache.get(uid);
        if (cached != null) return cached;
        // Both allowed and denied outcomes are cached, so a UID's packages are checked only once.
        boolean ok = LocalInferencePolicy.callerAllowed(sameSigner(uid));
        callerCache.put(uid, ok);
        return ok;
    }

    private boolean sameSigner(int uid) {
        try {
            PackageManager pm = getPackageManager();
            // A UID may map to several packages; one matching signer is enough, and no packages
            // means not allowed.
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) return false;
            Signature[] own = signaturesOf(pm, getPackageName());
            for (String pkg : packages) {
                if (sharesSignature(own, signaturesOf(pm, pkg))) return true;
            }
            return false;
        } catch (Throwable t) {
            // Any lookup failure, such as an unknown package, counts as not the same signer.
            return false;
        }
    }

    /** APK content signers on P+, legacy package signatures below it. */
    @SuppressWarnings("deprecation")
    private static Signature[] signaturesOf(PackageManager pm, String pkg) throws Exception {
        // API 28 is Android P, where signingInfo replaced the deprecated signatures field.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            // With no signing info the empty array matches nothing.
            if (info.signingInfo == null) return new Signature[0];
            return info.signingInfo.getApkContentsSigners();
        }
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        return info.signatures;
    }

    private static boolean sharesSignature(Signature[] a, Signature[] b) {
        if (a == null || b == null) return false;
        for (Signature x : a) for (Signature y : b) {
            // Compares the raw certificate bytes; any one matching pair across both sets is
            // enough.
            if (MessageDigest.isEqual(x.toByteArray(), y.toByteArray())) return true;
        }
        return false;
    }

    private static String classify(Throwable t) {
        // During a reset every failure is reported as ERR_RESETTING, whatever the exception type.
        if (DaemonManager.isResetting()) return LocalInferencePolicy.ERR_RESETTING;
        if (t instanceof SocketTimeoutException) return LocalInferencePolicy.ERR_TIMEOUT;
        return LocalInferencePolicy.ERR_DAEMON;
    }

    // ----------------------------------------------------------------- replies

    private void result(Messenger replyTo, String body) {
        Bundle b = new Bundle();
        b.putString(LocalInferencePolicy.KEY_BODY, body == null ? "" : body);
        send(replyTo, LocalInferencePolicy.MSG_RESULT, b);
        // A full result is always followed by done; streamed chunks are not.
        done(replyTo);
    }

    private void chunk(Messenger replyTo, String delta) {
        Bundle b = new Bundle();
        b.putString(LocalInferencePolicy.KEY_DELTA, delta);
        send(replyTo, LocalInferencePolicy.MSG_CHUNK, b);
    }

    private void progress(Messenger replyTo, String stage) {
        Bundle b = new Bundle();
        b.putString(LocalInferencePolicy.KEY_STAGE, stage);
        send(replyTo, LocalInferencePolicy.MSG_PROGRESS, b);
    }

    private void done(Messenger replyTo) {
        send(replyTo, LocalInferencePolicy.MSG_DONE, new Bundle());
    }

    private void error(Messenger replyTo, String code, String message) {
        Bundle b = new Bundle();
        b.putString(LocalInferencePolicy.KEY_CODE, code);
        b.putString(LocalInferencePolicy.KEY_MESSAGE, message == null ? "" : message);
        send(replyTo, LocalInferencePolicy.MSG_ERROR, b);
    }

    private void send(Messenger replyTo, int what, Bundle data) {
        // A null replyTo, as from the warm-up thread, silently drops the reply.
        if (replyTo == null) return;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // If the client has gone away the send fails quietly and the request still runs to
        // completion.
        try { replyTo.send(msg); } catch (RemoteException ignored) { }
    }
}
