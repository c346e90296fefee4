/*
 * Runs one external Pi process at a time and talks to it with line-delimited JSON over its stdin
 * and stdout. Each launch is wrapped in a Generation that owns the process, its pending-request
 * table, its locks and its turn flags. start stops the previous generation, launches a new one,
 * makes it current and starts a reader thread that parses each stdout line in handle and forwards
 * events to the Listener. Outgoing commands go through send, or through request, which registers
 * an id that handle later completes and await blocks on. Nearly every operation first checks live,
 * which requires the generation to still be current, so anything addressed to a stopped or
 * replaced generation becomes a no-op. A model must be confirmed through applyModel and
 * confirmState before submitPrompt sends a prompt.
 */
package xyz.jallevex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One live Pi RPC child inside the sandbox. Every Pi operation is scoped
 * to the generation created by its start, so late sends or responses cannot
 * affect a replacement process. Each direction is serialized independently.
 */
final class PiSession {
    /** Callbacks from stdout events, extension UI requests, and process exit. */
    interface Listener {
        /**
         * Callbacks run on whichever thread saw the event: the reader thread for parsed stdout
         * lines and for its own exit, and the caller of stop, send or request for shutdown and
         * send-failure reports.
         */
        void onText(String delta);
        void onThinking(String delta);
        void onTool(String name, String summary);
        void onToolResult(String preview);
        void onStatus(String text);
        void onBusy(boolean busy);
        void onError(String message);
        void onUiRequest(UiRequest request);
        void onSessionInfo(String sessionId, String sessionName);
        /**
         * Each element is a two-item array {entryId, text}, both read with optString, so a missing
         * key arrives as an empty string.
         */
        void onForkPoints(List<Object[]> points);
        void onSettled();
        void onProcessEnded();
        /** A prompt was refused by Pi without starting a turn. */
        void onPromptRejected();
        /** An accepted turn was aborted or closed before settlement. */
        void onTurnStopped(String reason);
        /** Pi completed a compaction. tokensBefore is the context
         *  size just before compaction. */
        void onCompaction(String summary, long tokensBefore);
        /** The pi session tree, as indented text. */
        void onTree(String text);
        /** Pi responded to get_session_stats — json is the raw JSON data. */
        void onStats(String json);
    }

    /** An extension_ui_request from pi that the app must answer. */
    static final class UiRequest {
        /**
         * Fields come from optString, so missing keys are empty strings rather than null; options
         * is never null but may be empty.
         */
        final String id, method, title, message;
        final List<String> options;
        UiRequest(String id, String method, String title, String message, List<String> options) {
            this.id = id; this.method = method; this.title = title; this.message = message; this.options = options;
        }
    }

    /**
     * Application context, used only when building the sandboxed process.
     */
    private final Context ctx;
    private final Listener listener;
    /**
     * Static, so ids are unique across every PiSession in the process; the first id is 1, which
     * leaves 0 free to mean "no live generation" in generationId and submitPrompt.
     */
    private static final AtomicLong NEXT_GENERATION = new AtomicLong();
    /**
     * Guards the checks and writes of current and retiring in start, stop and the reader's exit
     * path, so those paths see a consistent pair.
     */
    private final Object lifecycleLock = new Object();
    /**
     * The generation that public calls target; null after stop. Volatile, so the reader thread and
     * callers see a replacement without locking.
     */
    private volatile Generation current;
    /**
     * A generation that stop has removed from current but whose process may still be running;
     * cleared only once that process has exited.
     */
    private volatile Generation retiring;
    /**
     * Session-wide reason for the last model failure; empty means none recorded. It is reset by
     * start and by each applyModel attempt, and stop reuses it as the turn-stopped reason.
     */
    private volatile String lastModelFailure = "";

    PiSession(Context context, Listener listener) {
        this.ctx = context.getApplicationContext();
        this.listener = listener;
    }

    boolean isAlive() { return live(current); }

    /**
     * Callers can keep this id and pass it to stopIfGeneration or abortIfGeneration, which then
     * act only if that same launch is still current.
     */
    long generationId() {
        Generation generation = current;
        return live(generation) ? generation.id : 0;
    }

    /**
     * A model is reported only when the confirmed provider is "routstr", the provider buildProcess
     * launches with; any other confirmed provider yields null.
     */
    String confirmedModel() {
        Generation generation = current;
        if (!live(generation) || !"routstr".equals(generation.confirmedProvider)) return null;
        return generation.confirmedModel;
    }

    /**
     * Compares ids instead of calling live, so it also tears down a current generation whose
     * process has already died.
     */
    void stopIfGeneration(long expected) {
        Generation generation = current;
        if (generation != null && generation.id == expected) stop(generation);
    }

    /** True from agent_start until agent_settled. */
    boolean isBusy() { Generation generation = current; return generation != null && generation.busy && live(generation); }

    /** The live pi session id; null until known. */
    String getSessionId() {
        // Holds the id passed to start until a get_state response supplies a non-empty one; it is
        // read even when the generation is not live.
        Generation generation = current;
        return generation == null ? null : generation.sessionId;
    }

    String getFinalText() {
        Generation generation = current;
        if (generation == null) return "";
        // Snapshot taken under finalText's own lock, because the reader thread clears and rewrites
        // it.
        synchronized (generation.finalText) { return generation.finalText.toString(); }
    }

    void start(String sessionId, String model) throws Exception {
        // Holding PiLiveness.LOCK serializes the whole stop, check and launch sequence with other
        // holders of that lock.
        synchronized (PiLiveness.LOCK) {
            // With no current generation, this waits up to 5 s on a still-retiring one instead.
            stop();
            if (!PiLiveness.awaitNoneAlive(10_000)) {
                throw new IOException("A previous Pi process is still running");
            }
            // Also refuses when this session's retiring process survived a forced destroy, which
            // leaves retiring set.
            if (processStillRunning()) {
                throw new IOException("The previous Pi process has not stopped");
            }
            Process proc = buildProcess(sessionId, model);
            // A new Generation starts with fresh set, so the first applyModel first verifies the
            // launch model with get_state.
            Generation generation = new Generation(proc, sessionId, model);
            PiLiveness.register(generation);
            // Resetting lastModelFailure here keeps an earlier launch's failure from being
            // reported for this one.
            synchronized (lifecycleLock) { current = generation; lastModelFailure = ""; }
            // The lambda captures this generation, not the field, so after a replacement the
            // thread keeps reading only its own process and live drops its events.
            Thread reader = new Thread(() -> readLoop(generation), "pi-session-reader");
            // Daemon, so a reader blocked in readLine does not keep the runtime alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Marks a turn pending under Generation.turnLock, confirms the model and
     *  sends the prompt; returns the generation id when accepted, else 0. */
    long submitPrompt(String providerId, String modelId, String text, long timeoutMs,
                      BooleanSupplier stillQueueFront) {
        // Read once, so every step below targets the same generation even if start replaces
        // current meanwhile.
        Generation generation = current;
        if (!live(generation)) return 0;
        // The check and set share turnLock, so of two concurrent callers only one gets past; the
        // other sees turnPending and returns 0.
        synchronized (generation.turnLock) {
            if (!live(generation) || generation.turnPending || generation.busy) return 0;
            generation.turnPending = true;
        }
        boolean accepted = false;
        try {
            // confirmingTurn=true lets applyModel proceed even though this call has just set
            // turnPending.
            if (!applyModel(generation, providerId, modelId, timeoutMs, true)) return 0;
            // Checked again after a confirmation that may have taken several round trips: the
            // caller's queue position can change, and confirmState sets busy when Pi reports a
            // turn in progress.
            if (!stillQueueFront.getAsBoolean() || generation.busy) return 0;
            PiPendingRequests.Pending pending = request(generation, "prompt",
                ",\"message\":" + jsonString(text) + ",\"streamingBehavior\":\"auto\"");
            // A null pending means the prompt was never sent; stopping the generation clears its
            // turn flags through stop's teardown.
            if (pending == null) { stop(generation); return 0; }
            accepted = live(generation);
            return accepted ? generation.id : 0;
        } finally {
            // Runs on every return path that did not accept, including the early returns, so a
            // later prompt can be submitted. When accepted, turnPending stays set until
            // agent_settled, a refused-prompt response or stop.
            if (!accepted) {
                synchronized (generation.turnLock) { generation.turnPending = false; }
            }
        }
    }

    /** Interrupt the in-flight turn. */
    void abort() { send("{\"type\":\"abort\"}\n"); }

    void abortIfGeneration(long expected) {
        Generation generation = current;
        // send drops the abort if this generation has stopped being live in the meantime.
        if (generation != null && generation.id == expected) send(generation, "{\"type\":\"abort\"}\n");
    }

    /** Queue a steering message mid-turn. */
    void steer(String text) { send("{\"type\":\"steer\",\"message\":" + jsonString(text) + "}\n"); }

    /** Queue a follow-up for after the turn settles. */
    void followUp(String text) { send("{\"type\":\"follow_up\",\"message\":" + jsonString(text) + "}\n"); }

    /** Start a fresh pi session in the same process (no respawn). */
    void newSession() { send("{\"type\":\"new_session\"}\n"); }

    /** Switch the live generation to a model and confirm it with get_state. */
    boolean applyModel(String providerId, String modelId, long timeoutMs) {
        // confirmingTurn=false, so this refuses while a turn is pending or running.
        return applyModel(current, providerId, modelId, timeoutMs, false);
    }

    /**
     * Each RPC below waits up to timeoutMs. On a fresh generation a switch can therefore need
     * get_state, set_model and get_state again; with timeoutMs=5000 that is up to about 15 s.
     */
    private boolean applyModel(Generation generation, String providerId, String modelId, long timeoutMs,
                               boolean confirmingTurn) {
        // An empty modelId is rejected here.
        if (!live(generation) || providerId == null || modelId == null || modelId.isEmpty()) return false;
        // The switching flag, set under switchLock, makes a switch single-entry: a concurrent
        // second switch returns false instead of waiting.
        synchronized (generation.switchLock) {
            if (!live(generation) || generation.switching
                    || ((generation.turnPending || generation.busy) && !confirmingTurn)) return false;
            // Already confirmed on exactly this pair, so no RPC is needed.
            if (providerId.equals(generation.confirmedProvider) && modelId.equals(generation.confirmedModel)) return true;
            generation.switching = true;
        }
        lastModelFailure = "";
        try {
            // launchGuard makes confirmState stop the process if it did not start on
            // routstr/launchModel.
            if (generation.fresh && !confirmState(generation, "routstr", generation.launchModel, timeoutMs, true)) {
                return false;
            }
            if (!live(generation)) return false;
            // After the launch check the requested pair may already be the confirmed one.
            if (providerId.equals(generation.confirmedProvider) && modelId.equals(generation.confirmedModel)) return true;
            // Cleared before set_model, so a failure part-way leaves no stale confirmation behind.
            generation.confirmedProvider = null;
            generation.confirmedModel = null;
            // await returns null on timeout or interrupt, and has already stopped the generation
            // in that case.
            PiPendingRequests.Result setResult = await(generation, request(generation, "set_model",
                ",\"provider\":" + jsonString(providerId) + ",\"modelId\":" + jsonString(modelId)), timeoutMs);
            if (setResult == null || !setResult.matches(providerId, modelId) || !live(generation)) {
                // Keeps a more specific reason that await may already have recorded, such as a
                // timeout.
                if (live(generation) && lastModelFailure.isEmpty()) {
                    lastModelFailure = "Pi did not confirm " + providerId + "/" + modelId;
                }
                generation.confirmedProvider = null;
                generation.confirmedModel = null;
                return false;
            }
            // A successful set_model is not trusted alone; a get_state must report the same pair.
            return confirmState(generation, providerId, modelId, timeoutMs, false);
        } finally {
            // Always cleared, whichever branch returned.
            synchronized (generation.switchLock) { generation.switching = false; }
        }
    }

    private boolean confirmState(Generation generation, String providerId, String modelId,
                                 long timeoutMs, boolean launchGuard) {
        // An empty extra field produces {"id":"…","type":"get_state"}.
        PiPendingRequests.Result stateResult = await(generation, request(generation, "get_state", ""), timeoutMs);
        // An unsuccessful or missing response fails without recording a reason, so modelFailure
        // falls back to its generic text.
        if (stateResult == null || !stateResult.success || !live(generation)) return false;
        if (!stateResult.matches(providerId, modelId)) {
            // For example, "Pi reported p/a, expected p/b; refusing to prompt", or "unknown" in
            // place of the pair when either part is missing.
            lastModelFailure = (launchGuard ? "Pi started on " : "Pi reported ")
                + (stateResult.provider == null || stateResult.model == null
                    ? "unknown" : stateResult.provider + "/" + stateResult.model)
                + ", expected " + providerId + "/" + modelId
                + "; refusing to prompt";
            generation.confirmedProvider = null;
            generation.confirmedModel = null;
            if (launchGuard) stop(generation);
            return false;
        }
        // The get_state Result built in handle is flagged when Pi reports isStreaming or a
        // positive pendingMessageCount.
        if (!stateResult.readyForTurn(providerId, modelId)) {
            // Marking busy makes submitPrompt's later busy check return 0 and makes applyModel
            // refuse, until agent_settled or stop clears it.
            generation.busy = true;
            lastModelFailure = "Pi is already handling a turn; refusing another prompt";
            return false;
        }
        generation.confirmedProvider = providerId;
        generation.confirmedModel = modelId;
        // The launch-model check in applyModel therefore runs at most once per successful
        // confirmation.
        generation.fresh = false;
        return live(generation);
    }

    String modelFailure() {
        return lastModelFailure.isEmpty()
            ? "Pi could not confirm the selected model" : lastModelFailure;
    }

    /**
     * Sent without an id, so no pending request tracks any response to it.
     */
    void setThinkingLevel(String level) { send("{\"type\":\"set_thinking_level\",\"level\":" + jsonString(level) + "}\n"); }

    /** Ask pi to summarize older context now. */
    void compact() { send("{\"type\":\"compact\"}\n"); }

    /** Fire-and-forget: pi answers with a session-stats response whose
     *  data is handed to onStats. */
    void requestStats() { request(current, "get_session_stats", ""); }

    /** Ask pi for the fork points — messages you may fork FROM. Pi's
     *  response (the `response` event with its entryId list) is caught
     *  in handle(). */
    void getForkMessages() { request(current, "get_fork_messages", ""); }

    /** Ask pi for the session tree map. */
    void getTree() { request(current, "get_tree", ""); }

    /** Fire-and-forget: learn the live pi session id. */
    void getState() { request(current, "get_state", ""); }

    /** Fork the conversation at an entry — the child shares history up
     *  to that point and becomes the live session once pi answers, which this waits for. */
    void fork(String entryId) throws InterruptedException {
        // Blocks until Pi answers or the wait in awaitAnswer ends; nothing is sent when no
        // generation is live.
        awaitAnswer(request(current, "fork", ",\"entryId\":" + jsonString(entryId)));
    }

    /** Clone the live session up to the current position; returns once pi has switched to it. */
    void cloneSession() throws InterruptedException { awaitAnswer(request(current, "clone", "")); }

    /** Waits for pi's answer to a session switch, so a later get_state reports the new session. */
    private static void awaitAnswer(PiPendingRequests.Pending pending) throws InterruptedException {
        // Returns once the answer arrives or after 30,000 ms, without inspecting the result; a
        // null pending returns at once.
        if (pending != null) pending.await(30_000);
    }

    /** Rename the session. */
    void setSessionName(String name) { send("{\"type\":\"set_session_name\",\"name\":" + jsonString(name) + "}\n"); }

    /** Run a shell command in pi's session. */
    void bash(String command) { request(current, "bash", ",\"command\":" + jsonString(command)); }

    /** Answer an extension_ui_request from the app. */
    void respondUi(String id, boolean confirmed, boolean cancelled, String value) {
        // At most one of cancelled, value and confirmed is sent, in that priority. For example,
        // cancelled=false, value=null and confirmed=false give
        // {"type":"extension_ui_response","id":"…","confirmed":false}.
        StringBuilder b = new StringBuilder("{\"type\":\"extension_ui_response\",\"id\":").append(jsonString(id));
        if (cancelled) b.append(",\"cancelled\":true");
        else if (value != null) b.append(",\"value\":").append(jsonString(value));
        else b.append(",\"confirmed\":").append(confirmed);
        // Goes to whatever generation is current at that moment.
        send(b.append("}\n").toString());
    }

    /**
     * When nothing is current, waiting on a retiring generation means the caller returns only
     * after its teardown finishes or 5 s pass.
     */
    void stop() {
        Generation generation = current;
        if (generation != null) stop(generation);
        else awaitRetirement(retiring);
    }

    boolean processStillRunning() {
        Generation stopping = retiring;
        // Only the retiring generation is checked; a current one is never counted here.
        return stopping != null && stopping.proc.isAlive();
    }

    private void stop(Generation stopping) {
        if (stopping == null) return;
        Generation waitFor = null;
        boolean retained = false;
        boolean hadActiveTurn = false;
        // Only the caller that finds stopping as current performs the teardown. A concurrent
        // caller finds it in retiring and waits on its latch instead.
        synchronized (lifecycleLock) {
            if (current == stopping) {
                // Captured before the flags are cleared, so the turn-stopped report below knows
                // whether a turn was running.
                hadActiveTurn = stopping.busy || stopping.turnPending;
                stopping.alive = false;
                stopping.busy = false;
                stopping.turnPending = false;
                stopping.requests.retireAll();
                retiring = waitFor = stopping;
                current = null;
                retained = true;
            } else if (retiring == stopping) {
                waitFor = stopping;
            }
        }
        // A non-owner waits up to 5 s for the owner's latch; if stopping is neither current nor
        // retiring, waitFor is null and this returns at once.
        if (!retained) { awaitRetirement(waitFor); return; }
        try {
            // Graceful destroy first, then 3 s, then a forced kill with 2 s more, for at most
            // about 5 s.
            if (stopping.proc.isAlive()) {
                stopping.proc.destroy();
                try {
                    if (!stopping.proc.waitFor(3, TimeUnit.SECONDS)) {
                        stopping.proc.destroyForcibly();
                        stopping.proc.waitFor(2, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the process is force-killed without
                    // waiting.
                    Thread.currentThread().interrupt();
                    stopping.proc.destroyForcibly();
                }
            }
            try { stopping.stdin.close(); } catch (IOException ignore) {}
        } finally {
            // Released in finally, so waiters in awaitRetirement wake even if teardown throws.
            stopping.terminated.countDown();
            PiLiveness.retired(stopping);
            // retiring stays set while the process survives, which makes processStillRunning true
            // and makes start refuse.
            if (!stopping.proc.isAlive() && retiring == stopping) retiring = null;
            if (stopping.proc.isAlive()) listener.onError("Pi could not be stopped; restart refused");
            if (hadActiveTurn) {
                // The reason reuses lastModelFailure when set; after an await timeout it reads "Pi
                // model confirmation timed out; session stopped".
                listener.onTurnStopped(lastModelFailure.isEmpty()
                    ? "Pi stopped before this turn completed" : lastModelFailure);
                listener.onBusy(false);
            }
            // Reported by the owning caller only, once per generation it tears down.
            listener.onProcessEnded();
        }
    }

    private static void awaitRetirement(Generation stopping) {
        if (stopping == null) return;
        // Bounded at 5 s; whether the latch opened in time is not checked.
        try { stopping.terminated.await(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private boolean live(Generation generation) {
        // alive is cleared by stop and by the reader's exit path; proc.isAlive catches a process
        // that died before either ran.
        return generation != null && current == generation && generation.alive && generation.proc.isAlive();
    }

    private void send(String json) { send(current, json); }

    private boolean send(Generation generation, String json) {
        if (generation == null) return false;
        // writeLock serializes writers per generation. live is rechecked inside it, so a writer
        // that waited behind another sees a stop that happened meanwhile.
        synchronized (generation.writeLock) {
            if (!live(generation)) return false;
            try {
                // Each message is one UTF-8 line ending in \n, flushed so Pi receives it
                // immediately.
                generation.stdin.write(json.getBytes("UTF-8"));
                generation.stdin.flush();
                return true;
            } catch (IOException e) {
                // Failures after the generation stopped being live, such as stdin closed by stop,
                // are not reported.
                if (live(generation)) listener.onError("Pi send failed");
                return false;
            }
        }
    }

    /**
     * additionalField must begin with a comma or be empty. For example, "bash" with
     * ",\"command\":\"ls\"" gives {"id":"<id>","type":"bash","command":"ls"}.
     */
    private PiPendingRequests.Pending request(Generation generation, String type, String additionalField) {
        if (!live(generation)) return null;
        PiPendingRequests.Pending pending = generation.requests.register(type);
        // When register returns null, nothing is sent.
        if (pending == null) return null;
        if (!send(generation, "{\"id\":\"" + pending.id + "\",\"type\":\"" + type + "\""
            + additionalField + "}\n")) {
            // A failed send drops the registration and stops the whole generation.
            generation.requests.discard(pending);
            stop(generation);
            return null;
        }
        return pending;
    }

    private PiPendingRequests.Result await(Generation generation, PiPendingRequests.Pending pending,
                                           long timeoutMs) {
        // A null pending returns null without stopping anything.
        if (pending == null) return null;
        try {
            PiPendingRequests.Result result = pending.await(timeoutMs);
            if (result != null) return result;
            // The reason is recorded only while the generation is still live, so an earlier stop's
            // reason is not overwritten.
            if (live(generation)) lastModelFailure = "Pi model confirmation timed out; session stopped";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (live(generation)) lastModelFailure = "Pi model confirmation interrupted; session stopped";
        }
        // A timeout or interrupt ends the whole generation, not just this request.
        generation.requests.discard(pending);
        stop(generation);
        return null;
    }

    /** Reads pi's stdout line by line, dispatching events to the listener. */
    private void readLoop(Generation generation) {
        // Uses the platform default charset, which on Android is UTF-8.
        BufferedReader r = new BufferedReader(new InputStreamReader(generation.proc.getInputStream()));
        try {
            String line;
            // live is checked between lines; a blocked readLine ends at EOF when the process exits
            // or is destroyed.
            while (live(generation) && (line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                handle(generation, line);
            }
        } catch (IOException ignored) {
        } finally {
            // Called whichever way the loop ends.
            PiLiveness.readerEnded(generation);
            synchronized (lifecycleLock) {
                // If stop has already cleared or replaced current, stop has already reported the
                // end, so this returns without callbacks.
                if (current != generation) return;
                // The process ended on its own. current still points at the dead generation, so
                // live is false until the next start or stop.
                generation.alive = false; generation.busy = false; generation.turnPending = false;
                generation.requests.retireAll();
            }
            listener.onError("Pi process exited");
            listener.onBusy(false);
            listener.onProcessEnded();
        }
    }

    private void handle(Generation generation, String line) {
        if (!live(generation)) return;
        JSONObject ev;
        // Non-JSON lines are dropped silently.
        try { ev = new JSONObject(line); } catch (Exception e) { return; /* non-JSON noise */ }
        // optString returns "" for a missing type, and "" matches no case.
        String type = ev.optString("type");
        switch (type) {
            case "agent_start":
                // A new turn: the last one's final text is no answer to this one.
                synchronized (generation.finalText) { generation.finalText.setLength(0); }
                // Set from Pi's event as well as from the get_state check, so busy follows Pi's
                // real turn state.
                generation.busy = true;
                listener.onBusy(true);
                break;
            case "message_update": {
                JSONObject ae = ev.optJSONObject("assistantMessageEvent");
                if (ae == null) break;
                String t = ae.optString("type");
                if ("thinking_delta".equals(t)) listener.onThinking(ae.optString("delta"));
                else if ("text_delta".equals(t)) listener.onText(ae.optString("delta"));
                else if ("toolcall_end".equals(t)) {
                    JSONObject tc = ae.optJSONObject("toolCall");
                    if (tc != null) listener.onTool(tc.optString("name"), summarizeTool(tc));
                }
                break;
            }
            case "tool_execution_end": {
                JSONObject result = ev.optJSONObject("result");
                String text = extractContentText(result);
                // The preview is trimmed and capped at 300 characters plus an ellipsis.
                if (text != null && !text.isEmpty()) listener.onToolResult(truncate(text, 300));
                break;
            }
            case "message_end": {
                JSONObject msg = ev.optJSONObject("message");
                // Only assistant messages count. An error stop reason goes to onError; otherwise
                // non-empty text replaces finalText, which ends up holding the turn's last
                // non-empty assistant message.
                if (msg != null && "assistant".equals(msg.optString("role"))) {
                    String content = extractContentText(msg);
                    if ("error".equals(msg.optString("stopReason"))) {
                        listener.onError(content == null || content.isEmpty() ? "request failed" : content);
                    } else if (content != null && !content.isEmpty()) {
                        synchronized (generation.finalText) {
                            generation.finalText.setLength(0); generation.finalText.append(content);
                        }
                    }
                }
                break;
            }
            case "auto_retry_start":
                // For example, attempt 2 of maxAttempts 3 shows "retrying 2/3…".
                listener.onStatus("retrying " + ev.optInt("attempt") + "/" + ev.optInt("maxAttempts") + "…");
                break;
            case "auto_retry_end":
                // A missing success field counts as success, so only an explicit false is
                // reported.
                if (!ev.optBoolean("success", true))
                    listener.onError(ev.optString("finalError", "request failed"));
                break;
            case "compaction_start":
                listener.onStatus("compacting context…");
                break;
            case "compaction_end": {
                JSONObject r = ev.optJSONObject("result");
                // tokensBefore defaults to 0 when the result lacks it.
                if (r != null) listener.onCompaction(r.optString("summary", ""), r.optLong("tokensBefore"));
                else listener.onStatus("compaction finished");
                break;
            }
            case "extension_error":
                listener.onError("extension: " + ev.optString("error"));
                break;
            case "extension_ui_request":
                dispatchUi(generation, ev);
                break;
            case "response": {
                String command = ev.optString("command");
                // Matched on both id and command, so a response is only applied to the request it
                // answers.
                PiPendingRequests.Pending pending = generation.requests.find(ev.optString("id"), command);
                if (pending == null) { Log.w("JalleVex", "Unmatched Pi RPC response"); break; }
                JSONObject data = ev.optJSONObject("data");
                // get_state nests the model under data.model; for other commands, set_model among
                // them, provider and id are read straight from data.
                JSONObject model = ("get_state".equals(command) && data != null) ? data.optJSONObject("model") : data;
                PiPendingRequests.Result result = new PiPendingRequests.Result(
                    ev.optBoolean("success", false),
                    model == null ? null : model.optString("provider", null),
                    model == null ? null : model.optString("id", null),
                    "get_state".equals(command) && data != null
                    && (data.optBoolean("isStreaming") || data.optInt("pendingMessageCount") > 0));
                // When finish returns false, or the generation is no longer live, the response has
                // no further effect.
                if (!generation.requests.finish(pending, result) || !live(generation)) break;
                // A refused prompt never reaches agent_start, so only turnPending needs clearing
                // here.
                if ("prompt".equals(command) && !ev.optBoolean("success", false)) {
                    generation.turnPending = false;
                    listener.onError("Pi refused the prompt before the turn started");
                    listener.onBusy(false);
                    listener.onPromptRejected();
                }
                if ("get_session_stats".equals(command)) {
                    listener.onStats(data == null ? "(no stats)" : data.toString());
                } else if ("get_fork_messages".equals(command)) {
                    List<Object[]> points = new ArrayList<>();
                    JSONArray msgs = data == null ? null : data.optJSONArray("messages");
                    if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
                        JSONObject m = msgs.optJSONObject(i);
                        if (m != null) points.add(new Object[]{m.optString("entryId"), m.optString("text")});
                    }
                    listener.onForkPoints(points);
                } else if ("get_tree".equals(command)) {
                    listener.onTree(buildTreeText(data));
                } else if ("get_state".equals(command) && data != null) {
                    String sid = data.optString("sessionId");
                    // An empty id does not overwrite the known one, though onSessionInfo still
                    // receives it.
                    if (!sid.isEmpty()) generation.sessionId = sid;
                    listener.onSessionInfo(sid, data.optString("sessionName"));
                }
                break;
            }
            case "agent_settled":
                // Clears both flags, releasing the guard that submitPrompt and applyModel check.
                generation.busy = false; generation.turnPending = false; listener.onBusy(false); listener.onSettled();
                break;
        }
    }

    /** extension_ui_request → Listener. notify surfaces as onStatus;
     *  setStatus, setWidget, setTitle and set_editor_text are ignored;
     *  everything else is a dialog the app must answer. */
    private void dispatchUi(Generation generation, JSONObject ev) {
        // Dropped once the generation is no longer live, so no stale dialog is shown.
        if (!live(generation)) return;
        String method = ev.optString("method");
        String id = ev.optString("id");
        if ("notify".equals(method)) { listener.onStatus(ev.optString("message")); return; }
        if ("setStatus".equals(method) || "setWidget".equals(method) || "setTitle".equals(method)
                || "set_editor_text".equals(method)) return;
        // optString turns non-string options into their string form.
        List<String> options = new ArrayList<>();
        JSONArray arr = ev.optJSONArray("options");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            options.add(arr.optString(i));
        }
        listener.onUiRequest(new UiRequest(id, method, ev.optString("title"),
            ev.optString("message"), options));
    }

    /** Joins the text blocks of a content array ([{type:"text",text:...}]);
     *  null when there is no array or no text. */
    private static String extractContentText(JSONObject msgOrResult) {
        // Only array content is read; string content yields null. Text blocks are joined with no
        // separator: [{"type":"text","text":"a"},{"type":"image"},{"type":"text","text":"b"}]
        // gives "ab".
        if (msgOrResult == null) return null;
        JSONArray blocks = msgOrResult.optJSONArray("content");
        if (blocks != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b != null && "text".equals(b.optString("type"))) sb.append(b.optString("text"));
            }
            return sb.length() == 0 ? null : sb.toString();
        }
        return null;
    }

    private static String buildTreeText(JSONObject data) {
        // "(no tree)" means no data at all, and "(empty)" means data with nothing printable.
        if (data == null) return "(no tree)";
        JSONArray tree = data.optJSONArray("tree");
        StringBuilder sb = new StringBuilder();
        if (tree != null) for (int i = 0; i < tree.length(); i++)
            appendTreeNode(tree.optJSONObject(i), 0, sb);
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }

    /**
     * Each depth level indents by two spaces. A message entry prints as "role: text" with the text
     * capped at 48 characters; any other entry prints only its type.
     */
    private static void appendTreeNode(JSONObject node, int depth, StringBuilder sb) {
        if (node == null) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        JSONObject entry = node.optJSONObject("entry");
        if (entry != null) {
            String type = entry.optString("type");
            if ("message".equals(type)) {
                JSONObject m = entry.optJSONObject("message");
                String role = m == null ? "?" : m.optString("role");
                sb.append(role).append(": ").append(truncate(contentOf(m), 48));
            } else {
                sb.append(type);
            }
            sb.append('\n');
        }
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++)
            appendTreeNode(children.optJSONObject(i), depth + 1, sb);
    }

    /**
     * Accepts either string content or a block array, but takes only the first text block, unlike
     * extractContentText, which joins them all.
     */
    private static String contentOf(JSONObject msg) {
        if (msg == null) return "";
        Object content = msg.opt("content");
        if (content instanceof String) return (String) content;
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b != null && "text".equals(b.optString("type"))) return b.optString("text");
            }
        }
        return "";
    }

    /**
     * For example, {"name":"read","arguments":{"path":"a.txt"}} gives "read a.txt"; bash shows its
     * command capped at 80 characters; path falls back to file_path.
     */
    private static String summarizeTool(JSONObject call) {
        String name = call.optString("name", "tool");
        JSONObject args = call.optJSONObject("arguments");
        if (args == null) return name;
        if ("bash".equals(name)) return "bash: " + truncate(args.optString("command", ""), 80);
        String path = args.optString("path", args.optString("file_path", ""));
        return path.isEmpty() ? name : name + " " + path;
    }

    /**
     * Trims before measuring, so a 310-character input with max 300 becomes 300 characters plus
     * "…".
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * All caller-supplied text passes through this before being spliced into the hand-built JSON
     * lines.
     */
    static String jsonString(String s) { return JsonString.quote(s); }

    /**
     * For example, sessionId "abc" and model "m" give pi --mode rpc --model routstr/m
     * --session-dir /home/pi/sessions --session-id abc. With no session id, --no-session is passed
     * instead.
     */
    private Process buildProcess(String sessionId, String model) throws Exception {
        List<String> args = new ArrayList<>();
        args.add("/usr/local/bin/pi"); args.add("--mode"); args.add("rpc");
        if (model != null && !model.isEmpty()) { args.add("--model"); args.add("routstr/" + model); }
        // Pin the session's conversation store and specific UUID.
        if (sessionId != null && !sessionId.isEmpty()) {
            args.add("--session-dir"); args.add("/home/pi/sessions");
            args.add("--session-id"); args.add(sessionId);
        } else {
            args.add("--no-session");
        }
        return ProotSandbox.build(ctx, "/workspace", null, args).start();
    }

    /**
     * One launch's process, request table, locks and flags. Everything on it is per launch, so a
     * replacement starts with a clean state.
     */
    private static final class Generation implements PiLiveness.Child {
        final long id = NEXT_GENERATION.incrementAndGet();
        final Process proc;
        final OutputStream stdin;
        final PiPendingRequests requests = new PiPendingRequests();
        final Object writeLock = new Object();
        final Object switchLock = new Object();
        final Object turnLock = new Object();
        /**
         * Counted down once by the stop that owns the teardown; awaitRetirement waits on it.
         */
        final CountDownLatch terminated = new CountDownLatch(1);
        /**
         * Also serves as its own lock between the reader thread and getFinalText.
         */
        final StringBuilder finalText = new StringBuilder();
        final String launchModel;
        /**
         * Null until confirmState succeeds, and cleared on any failed switch or mismatch.
         */
        volatile String confirmedProvider, confirmedModel;
        volatile boolean fresh = true, alive = true, switching, turnPending, busy;
        volatile String sessionId;
        Generation(Process proc, String sessionId, String launchModel) {
            this.proc = proc; this.stdin = proc.getOutputStream();
            this.sessionId = sessionId; this.launchModel = launchModel;
        }
        /**
         * The PiLiveness.Child methods delegate directly to the process.
         */
        @Override public boolean isAlive() { return proc.isAlive(); }
        @Override public void destroyForcibly() { proc.destroyForcibly(); }
        @Override public boolean waitFor(long ms) throws InterruptedException {
            return proc.waitFor(ms, TimeUnit.MILLISECONDS);
        }
    }
}
