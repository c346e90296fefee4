/*
 * Builds and runs the chat panel for an embedded agent process. The panel holds a model and state
 * bar, a session label, a scrolling transcript, a wallet hint, and a composer whose button acts as
 * Send or Stop. A send goes through gateThenSend: it reserves a turn in PiTurnGate, claims the
 * one-turn attestation slot for attested models, and checks the wallet off the UI thread; then
 * beginSend and sendTask start or reuse a PiSession and submit the prompt. Session callbacks come
 * back through a Listener tagged with agentEpoch and clearEpoch, so callbacks from a replaced
 * process or from before a clear are dropped. Handler watchdogs stop a turn that never prepares,
 * never starts, or never settles after Cancel. Session files under the agent home are read
 * directly to replay history and to list, switch or delete sessions.
 */
package xyz.jallevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Pi assistant panel: transcript, composer, Send/Stop control, session
 * menu and prompt dispatch. Collaborates through {@link Host}.
 */
final class PiPanel {
    /** Watchdog for a turn that never finishes preparing. */
    private static final long PI_START_MS = 120_000L;

    /** Watchdog for a submitted turn that never starts. */
    private static final long NO_START_MS = 90_000L;

    /** Watchdog for a cancelled turn that does not settle. */
    private static final long CANCEL_SETTLE_MS = 15_000L;
    /**
     * Everything the panel needs from its container: context, preferences, UI-thread posting,
     * daemon and template setup, background-work accounting, attestation checks and navigation to
     * other screens. The panel itself posts view work through runOnUiThread whenever it runs on a
     * worker thread.
     */
    interface Host {
        Context context();

        SharedPreferences uiPrefs();

        void runOnUiThread(Runnable action);

        String defaultModel();

        int rootPadH();

        boolean canFocusComposer();

        boolean keyboardUp();

        void refocusComposer(boolean keyboardWasOpen);

        void showModelPicker();

        void openAttestation();

        void routeLogsToMonitor();

        void ensurePiTemplate();

        /**
         * Polled by settleStrip through AttestationConfirm.waitForEvidence, with the model that
         * finished and the start time of the request being settled.
         */
        boolean attestationConfirmed(String model, long requestedAt);

        /**
         * Called off the UI thread, both before the wallet check and before any session start. A
         * throw aborts ensureAgent, but the wallet gate swallows it.
         */
        void ensureDaemon() throws Exception;

        /**
         * Kept strictly paired with endBackgroundWork by the backgroundLease flag. It begins when
         * the session reports busy, and the lease ends when the session goes idle or is detached.
         */
        void beginBackgroundWork();

        void endBackgroundWork();

        void showBalance(String body);

        void walletBalanceChanged();

        /**
         * Posted on the UI thread after each settled turn whose listener is still current.
         */
        void afterPiSettled();

        void pollPiRequest();

        void append(String text);

        /**
         * Invoked both when the pre-send wallet total reads exactly zero and when the session
         * reports a payment error.
         */
        void insufficientBalance();

        /**
         * Run on a worker thread before a stale-routing retry resubmits the same turn.
         */
        void repairCatalogNow();

        void onDeviceBuilds();
    }

    private final Host host;
    private final Context ctx;
    /**
     * Owns the text and the entry kinds. The log view is repainted from it, as a whole, through
     * scheduleRender.
     */
    private final Transcript transcript;
    private final LinearLayout root;
    /**
     * Starts out GONE; updateSessionRow still keeps its text current.
     */
    private final TextView sessionRow;
    private final ScrollView scroll;
    private final TextView log;
    /** Model line and state label; row 0 of the panel. */
    private LinearLayout topBar;
    /** Drives the topBar labels per the attestation state machine. */
    private final PrivacyStrip strip;
    /** Composer row with the Send button over its end. */
    private final FrameLayout inputRow;
    /**
     * The composer; its contents are cleared only when beginSend actually starts a request, so a
     * refused send keeps the typed text.
     */
    private final EditText input;
    /**
     * Toggles between the send and stop looks through Ui.sendState; startPrompt decides from
     * turnGate what a tap means.
     */
    private final Button sendButton;
    /** Top-up notice below the transcript. */
    private TextView walletHint;
    /** Max line count currently applied to the composer. */
    private int composerMaxLines = -1;
    /** Latest wallet total, or -1 until known. */
    private long walletSats = -1;
    /** One stale-routing refresh and retry per request; reset on new sends. */
    private boolean staleRetried = false;
    /** The default-model fallback is offered once per request. */
    private boolean fallbackOffered = false;
    /**
     * The staged model, persisted as pi_model. A running turn may use a different model, which is
     * kept on its Turn.
     */
    private volatile String model;
    /**
     * Id of the stored session, persisted as pi_session. It also selects which session file is
     * read for history and for the session name.
     */
    private volatile String sessionId;
    /** User-assigned name of the current session (from Pi), or null. */
    private String sessionName;
    /** The running Pi session, or null. */
    private volatile PiSession agent;
    /** A replaced session that may still be shutting down. */
    private volatile PiSession retiringAgent;

    /** Set when the current turn was cancelled. */
    private volatile boolean aborted = false;
    /** Pi reported busy; blocks model switching. */
    private volatile boolean busy = false;
    /** True while this panel holds the Pi background lease. */
    private volatile boolean backgroundLease = false;
    /** Invalidates callbacks from an abandoned Pi process. */
    private final AtomicLong agentEpoch = new AtomicLong();
    /** Guards agent and retiringAgent across start, stop and detach. */
    private final Object startStopLock = new Object();
    /**
     * Holds at most one reserved turn. A null from reserve is treated as busy, and owns and finish
     * let late work detect that its turn was replaced.
     */
    private final PiTurnGate turnGate = new PiTurnGate();
    /** Set while a model switch is waiting for Pi; new turns are refused. */
    private volatile boolean pickerSwitchPending;
    /** Invalidates a pending model-switch continuation. */
    private final AtomicLong pickerEpoch = new AtomicLong();
    /**
     * Main-thread handler shared by all three watchdogs. Each watchdog rechecks ownership and a
     * per-turn counter when it fires, so stale timers do nothing.
     */
    private final Handler turnWatch = new Handler(Looper.getMainLooper());
    /** Latest attestation-strip state; re-rendered when the model changes mid-flight. */
    private String stripStage = "idle";
    /** Set once the current request is attested. */
    private boolean verifiedThisRequest = false;
    /** Attestation is ready; an idle attested model shows as ready. */
    private boolean attestationReady = false;
    /** A private attested/rechecking turn owns the widget until it settles. */
    private volatile boolean attestationPending = false;
    /** This panel currently owns the one-turn private attestation claim. */
    private volatile boolean privateClaimed = false;
    /**
     * Pending requestDraft consumer. It receives the final text on settle, or an empty string when
     * the turn is refused or fails, and is nulled before each call so it runs at most once.
     */
    private Consumer<String> draftCallback;

    /** Trim the transcript and re-render it. */
    void trimTranscriptView() {
        // Trims to 12_000 through Transcript.trimTo, then posts a render; the render hop goes
        // through the host, so any thread may call this.
        transcript.trimTo(Transcript.TRIM_CHARS);
        host.runOnUiThread(this::scheduleRender);
    }

    /**
     * Builds the view tree in order: session row, transcript scroll, then the top bar inserted at
     * index 0, then the wallet hint and composer inside the scrolling column. It then restores the
     * model, session and thinking toggle from preferences, paints the idle strip, and starts the
     * background history load, which replaces the transcript when it completes.
     */
    PiPanel(Host host) {
        this.host = host;
        ctx = host.context();
        transcript = new Transcript(ctx);
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 8, 0, 0);
        int pad = host.rootPadH();
        // Bleed to the screen edges, matching the main controls.
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Negative side margins equal to the host padding let the panel span the full width; each
        // row adds pad back as its own padding.
        rp.leftMargin = rp.rightMargin = -pad;
        root.setLayoutParams(rp);

        // Current Pi session label; tapping it opens the session menu.
        sessionRow = new TextView(ctx);
        sessionRow.setTextSize(13);
        sessionRow.setPadding(pad, 6, pad, 6);
        // The row and the menu entry points share promptSessionMenu, here in its over-keyboard
        // form.
        sessionRow.setOnClickListener(v -> promptSessionMenu(true));
        sessionRow.setVisibility(View.GONE);
        root.addView(sessionRow);

        // Scrolling transcript with the composer at its end.
        scroll = new ScrollView(ctx);
        // Fill the remaining height of the panel.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scroll.setFillViewport(true); // empty space below a short transcript belongs to the panel too
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        // Not focusable itself; a tap on empty space focuses the composer.
        column.setClickable(true);
        column.setFocusable(false);
        column.setFocusableInTouchMode(false);
        // Because fillViewport stretches the column, a tap on the blank area below a short
        // transcript lands on this listener.
        column.setOnClickListener(v -> focusInput());
        scroll.addView(column);
        log = Ui.textView(ctx);
        log.setPadding(pad, 4, pad, 4);
        transcript.setView(log);
        column.addView(log);
        root.addView(scroll);

        // Model line: privacy state and model chip.
        topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(pad, 0, pad, 0);
        TextView stripView = new TextView(ctx);
        stripView.setTextSize(15);
        stripView.setSingleLine(true);
        stripView.setEllipsize(TextUtils.TruncateAt.END);
        stripView.setGravity(Gravity.CENTER_VERTICAL);
        // The 44dp minimum heights used here and for the chip, button and composer row keep the
        // row's controls at a common touch size.
        stripView.setMinHeight(Ui.dp(ctx, 44));
        stripView.setLayoutParams(new LinearLayout.LayoutParams(
                0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView modelChip = new TextView(ctx);
        modelChip.setTextSize(15);
        modelChip.setSingleLine(true);
        // Auto-size lets long model names shrink from 15sp to 10sp in 1sp steps inside the fixed
        // width, before the end ellipsis is needed.
        modelChip.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        modelChip.setEllipsize(TextUtils.TruncateAt.END);
        modelChip.setGravity(Gravity.START);
        modelChip.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        modelChip.setMinHeight(Ui.dp(ctx, 44));
        // Fixed width; longer names ellipsize.
        int modelChipWidth = Ui.dp(ctx, 165);
        modelChip.setLayoutParams(new LinearLayout.LayoutParams(
                modelChipWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
        topBar.addView(stripView);
        topBar.addView(modelChip);
        // Index 0 places the model bar above the session row, even though the bar is built after
        // it.
        root.addView(topBar, 0);
        // PrivacyStrip receives both labels and the two host actions it can trigger; all later
        // painting goes through strip.render.
        strip = new PrivacyStrip(stripView, modelChip, host::showModelPicker, host::openAttestation);

        // Multiline composer with Send over its end.
        inputRow = new FrameLayout(ctx);
        // Multi-line text input without the fullscreen extract UI.
        input = new EditText(ctx);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setHorizontallyScrolling(false);
        input.setBackground(null);
        input.setTextSize(14);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextColor(0xFFEDE7DD);
        // The 64dp end padding keeps typed text from running under the Send button, which overlays
        // the end of the same FrameLayout.
        input.setPadding(pad, 4, Ui.dp(ctx, 64), 4);
        input.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        inputRow.addView(input);
        // Keep the transcript tail in view while typing.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit scrolls to the tail, including the programmatic clear in beginSend
                // and the seeded text from startSessionWithSeed.
                followTail();
            }
        });
        sendButton = Ui.arrowButton(ctx);
        sendButton.setTextSize(22);
        sendButton.setMinWidth(Ui.dp(ctx, 44));
        sendButton.setMinimumWidth(Ui.dp(ctx, 44));
        sendButton.setMinHeight(Ui.dp(ctx, 44));
        sendButton.setMinimumHeight(Ui.dp(ctx, 44));
        sendButton.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 2));
        // One button serves Send, Stop, and resending after a cancel; startPrompt picks which one
        // applies.
        sendButton.setOnClickListener(v -> startPrompt());
        FrameLayout.LayoutParams sendLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        sendLp.rightMargin = Ui.dp(ctx, 14);
        inputRow.addView(sendButton, sendLp);
        LinearLayout.LayoutParams irLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        irLp.leftMargin = irLp.rightMargin = pad;
        // Keep the composer row at least one control high.
        inputRow.setLayoutParams(irLp);
        inputRow.setMinimumHeight(Ui.dp(ctx, 44));
        walletHint = new TextView(ctx);
        walletHint.setTextSize(13);
        walletHint.setTextColor(0xFFA79C8E);
        walletHint.setPadding(pad, 0, pad, Ui.dp(ctx, 6));
        // Shown only when WalletHint.shouldShow agrees for the current total and transcript
        // length; updateWalletHint re-evaluates it on every render.
        walletHint.setText("No sats yet — Wallet → Receive to top up");
        walletHint.setVisibility(View.GONE);
        // The hint and the composer sit inside the scrolling column after the log, so they scroll
        // with the transcript rather than staying pinned below it.
        column.addView(walletHint);
        column.addView(inputRow);

        // Falls back to the host's default model and to the session id main when nothing is stored
        // yet.
        model = host.uiPrefs().getString("pi_model", host.defaultModel());
        sessionId = host.uiPrefs().getString("pi_session", "main");
        transcript.setThinkingCollapsed(
                host.uiPrefs().getBoolean("pi_thinking_collapsed", false));
        // Runs after model is assigned, because renderStrip reads it when no turn is reserved.
        renderStrip("idle");
        updateSessionRow();
        // Resume the stored session's conversation into the transcript.
        loadHistory();
    }

    /** The model/state row at the top of the panel. */
    View modelBar() {
        return topBar;
    }

    View view() {
        return root;
    }

    /**
     * Reads the live session only; a reserved turn that has not reached the session yet does not
     * count as busy here.
     */
    boolean isBusy() {
        return agent != null && agent.isBusy();
    }

    /** The source text of the latest user request. */
    private volatile String lastPrompt;

    /**
     * Set in beginSend when a turn actually starts and nulled by resetAfterClear. It is also the
     * text an empty Send resubmits after a cancel, and the prompt the fallback offer resends.
     */
    String lastPrompt() {
        return lastPrompt;
    }

    EditText composer() {
        return input;
    }

    /** Transcript viewport. */
    ScrollView scrollView() {
        return scroll;
    }

    /** Transcript text view. */
    TextView logView() {
        return log;
    }

    String model() {
        return model;
    }

    // ---- attestation strip -----------------------------------------------------
    void renderStrip(String state) {
        // Records the stage so applyModelLocal can repaint it mid-turn, and tracks verification.
        // The attested state sets the flag. The idle, attesting and routing states clear it,
        // because each marks a new request or none. Other states, such as done or error, leave it
        // unchanged.
        stripStage = state;
        if ("attested".equals(state)) {
            verifiedThisRequest = true;
        } else if ("idle".equals(state)
                || "attesting".equals(state)
                || "routing".equals(state)) {
            verifiedThisRequest = false; // a fresh request is in flight
        }
        PiTurnGate.Turn turn = turnGate.current();
        // While a turn is reserved the strip describes that turn's model, which can differ from
        // the staged one during a fallback send or a setModelAndPrompt call.
        String stripModel = turn == null ? model : turn.model;
        // An idle attested model shows as ready once attestation is ready.
        String painted = "idle".equals(state) && attestationReady && Format.isAttested(stripModel)
                ? "ready" : state;
        // Example: state idle with attestationReady true and an attested model paints ready; the
        // same model before readiness still paints idle.
        strip.render(stripModel, painted, verifiedThisRequest);
    }

    /** Attestation became ready; repaint the idle strip. */
    void onAttestationReady() {
        // Nothing in this class sets the flag back to false.
        attestationReady = true;
        if (strip.idle()) renderStrip("idle");
    }

    /** Attestation evidence must match the active model and not predate this request. */
    boolean attestationMatches(String probeModel, long checkedAt) {
        // Rejects evidence for a different model, and evidence checked more than two seconds
        // before requestStartedAt. A null or empty probe model, or a checkedAt of zero or less,
        // skips the matching check. Example: with a request started at 10,000 ms, checkedAt 8,000
        // passes and 7,999 is rejected.
        PiTurnGate.Turn turn = turnGate.current();
        String activeModel = turn == null ? model : turn.model;
        if (probeModel != null && !probeModel.isEmpty() && !probeModel.equals(activeModel)) {
            return false;
        }
        // Two seconds of slack before the request start.
        if (checkedAt > 0 && checkedAt < requestStartedAt - 2_000L) {
            return false;
        }
        return true;
    }

    /** Settle the strip after a turn; an unverified attested model first waits for evidence. */
    private void settleStrip(String doneModel) {
        // An attested model not yet verified waits on a worker thread, through
        // AttestationConfirm.waitForEvidence, for the host to confirm that model since the request
        // start; other models paint done at once. In both paths attestationPending is cleared and
        // the private slot released only after the strip settles. This is why finishTurn leaves
        // the slot held while attestationPending is set.
        if (Format.isAttested(doneModel) && !verifiedThisRequest) {
            // Captured so the UI-thread check can tell whether a newer request began during the
            // wait.
            long started = requestStartedAt;
            new Thread(() -> {
                boolean evidence = AttestationConfirm.waitForEvidence(
                        4, 800L,
                        () -> host != null && host.attestationConfirmed(doneModel, started));
                host.runOnUiThread(() -> {
                    // A newer request owns the strip and the slot now; don't misfire.
                    if (requestStartedAt != started) return;
                    // A model switch leaves the strip to the new model; the hold still ends.
                    if (doneModel.equals(model)) {
                        // With evidence, the flag is set before renderStrip so done paints as
                        // verified. Without it, the unconfirmed state is painted directly with
                        // the flag false.
                        if (evidence) {
                            verifiedThisRequest = true;
                            renderStrip("done");
                        } else {
                            strip.render(doneModel, "unconfirmed", false);
                        }
                    }
                    attestationPending = false;
                    releasePrivate();
                });
            }, "attest-confirm").start();
            return;
        }
        renderStrip("done");
        attestationPending = false;
        releasePrivate();
    }

    private boolean claimPrivate(String claimModel) {
        // Models that are not attested never take the slot, and they always succeed.
        if (!Format.isAttested(claimModel)) {
            privateClaimed = false;
            return true;
        }
        long at = System.currentTimeMillis();
        // The slot is keyed pi and stamped with the claim time; a false return makes gateThenSend
        // refuse the turn before the composer is cleared.
        if (!AttestationSlot.claim("pi", claimModel, at)) {
            return false;
        }
        privateClaimed = true;
        return true;
    }

    private void releasePrivate() {
        // privateClaimed makes this idempotent, so the many release points (settle, finish, clear,
        // stop, abandon) never release a claim this panel does not hold.
        if (privateClaimed) {
            AttestationSlot.release("pi");
            privateClaimed = false;
        }
    }

    // ---- chat (embedded pi over RPC) -------------------------------------------
    /** Open the session menu from another surface's Sessions button. */
    void menu() {
        promptSessionMenu(true);
    }

    /** Open the session menu as a plain action sheet. */
    void menuForTour() {
        promptSessionMenu(false);
    }

    /** Stop both sessions synchronously. */
    void stop() {
        // Detaches first, which releases the slot, so no callback acts on the sessions while they
        // stop. The stops then run on the calling thread, and the second stop is skipped when both
        // references are the same object.
        PiSession[] stopping = detachAgents();
        if (stopping[0] != null) {
            stopping[0].stop();
        }
        if (stopping[1] != null && stopping[1] != stopping[0]) {
            stopping[1].stop();
        }
    }

    /** Stop both sessions on a background thread. */
    void stopAsync() {
        // Detaches on the calling thread, so callbacks, the switch, the turn and its slot end at
        // once; only the stop calls move to a worker named pi-stop.
        PiSession[] stopping = detachAgents();
        new Thread(() -> {
            if (stopping[0] != null) {
                stopping[0].stop();
            }
            if (stopping[1] != null && stopping[1] != stopping[0]) {
                stopping[1].stop();
            }
        }, "pi-stop").start();
    }

    /**
     * Returns the former active and retiring sessions as a two-slot array, either of which may be
     * null; the caller is responsible for stopping them.
     */
    private PiSession[] detachAgents() {
        // Invalidate callbacks and any pending switch, end the turn, its private slot and lease,
        // then detach both sessions.
        agentEpoch.incrementAndGet();
        pickerEpoch.incrementAndGet();
        pickerSwitchPending = false;
        turnGate.clear();
        failDraft();
        releasePrivate();
        releaseBackgroundLease();
        // The read-and-null happens under startStopLock, so ensureAgent cannot publish a new
        // session halfway through.
        synchronized (startStopLock) {
            PiSession active = agent;
            PiSession retiring = retiringAgent;
            agent = null;
            retiringAgent = null;
            return new PiSession[] {active, retiring};
        }
    }

    /** Cancel the current turn; a submitted generation is aborted and watched until it settles. */
    void cancelTurn() {
        // If sendTask has not yet read a generation id, or there is no session, the turn simply
        // finishes as failed, and the gate checks in beginSend and sendTask stop any work still in
        // flight. Otherwise the abort, scoped to that id, runs on a worker. A 15-second watchdog
        // stops the session if the turn is still owned and cancelled when it fires.
        PiTurnGate.Turn turn = turnGate.current();
        if (turn == null) {
            return;
        }
        // aborted makes the next empty Send resubmit lastPrompt, and makes the idle busy callback
        // paint stopped instead of settling the strip.
        turn.cancelled = true;
        aborted = true;
        PiSession active = agent;
        if (turn.generationId == 0L || active == null) {
            finishTurn(turn, true);
            return;
        }
        long id = turn.generationId;
        new Thread(
                () -> active.abortIfGeneration(id),
                "pi-turn-abort").start();
        turnWatch.postDelayed(() -> {
            // Still owned and still cancelled means no settle, rejection or process-end callback
            // finished the turn within CANCEL_SETTLE_MS.
            if (turnGate.owns(turn) && turn.cancelled) {
                stopThenFail(
                        active,
                        id,
                        turn,
                        "Pi did not settle after Cancel; the session was stopped.");
            }
        }, CANCEL_SETTLE_MS);
    }

    /** Invalidate current listeners before committing any destructive reset. */
    void beginClear() {
        // Sets clearing and moves clearEpoch and agentEpoch before anything destructive, so every
        // queued append, listener callback and picker continuation finds itself stale and drops
        // out. The sessions stay attached: the expected order is beginClear, stopForClear, then
        // resetAfterClear, or cancelClear to back out.
        clearing = true;
        clearEpoch++;
        agentEpoch.incrementAndGet();
        pickerEpoch.incrementAndGet();
        pickerSwitchPending = false;
        turnGate.clear();
        failDraft();
        releasePrivate();
        releaseBackgroundLease();
    }

    /** A pending draft whose turn was cleared gets an empty string, as a failed turn gives it. */
    private void failDraft() {
        Consumer<String> callback = draftCallback;
        draftCallback = null;
        if (callback != null) host.runOnUiThread(() -> callback.accept(""));
    }

    /** Abort a pending clear. */
    void cancelClear() {
        // Only the flag is reset; the epoch increments from beginClear are not undone.
        clearing = false;
    }

    /** Stop both sessions while clearing. */
    void stopForClear() {
        // Stops both sessions under startStopLock on the calling thread, so this blocks for as
        // long as stop takes and holds off ensureAgent in the meantime.
        synchronized (startStopLock) {
            if (agent != null) {
                agent.stop();
                agent = null;
            }
            if (retiringAgent != null) {
                retiringAgent.stop();
                retiringAgent = null;
            }
        }
    }

    /** The status-bar picker switches the live session's model, else
     *  just stages it for the next session. */
    void setModel(String selected) {
        // Refused while a turn is reserved, the session reports busy, or another switch is
        // waiting. With no live session the choice is only staged. With one, the switch runs on a
        // worker. Back on the UI thread it is applied only if pickerEpoch still matches, the same
        // session is active, and no clear is running; a failed switch shows the session's
        // modelFailure text.
        if (turnGate.current() != null || busy
                || pickerSwitchPending) {
            Toast.makeText(ctx, "Pi is busy; choose a model after this turn.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final PiSession active = agent;
        // A dead session counts as not running, so the choice is only staged for the next start.
        if (active == null || !active.isAlive()) {
            // Not running: stage for the next start, as the picker promises.
            applyModelLocal(selected);
            return;
        }
        // Set before the worker starts, so startPrompt, requestDraft and gateThenSend refuse new
        // turns until the switch resolves.
        pickerSwitchPending = true;
        final long epoch = pickerEpoch.incrementAndGet();
        new Thread(() -> {
            boolean switched = false;
            try {
                // The provider id and model go to the live session with a 30,000 ms limit; any
                // throw leaves switched false.
                switched = active.applyModel("routstr", selected, 30_000L);
            } catch (Throwable ignored) {
                // reported below as a failed switch
            }
            final boolean finalSwitched = switched;
            host.runOnUiThread(() -> {
                if (pickerEpoch.get() != epoch) {
                    return; // Stop/Clear already retired this command.
                }
                // Cleared only when this continuation is current. Every path that moves
                // pickerEpoch (detach, clear, abandon, replacement) resets the flag itself.
                pickerSwitchPending = false;
                if (active != agent || clearing) {
                    return; // replaced or cleared while waiting
                }
                if (finalSwitched) {
                    applyModelLocal(selected);
                } else {
                    Toast.makeText(ctx, active.modelFailure(), Toast.LENGTH_LONG).show();
                }
            });
        }, "pi-set-model").start();
    }

    /** Stage the model and its picker state without issuing a runtime command. */
    private void applyModelLocal(String selected) {
        // Writes the field and the pi_model preference at once. During a turn the strip is
        // repainted directly with the stored stage, which skips renderStrip's verification reset
        // and ready substitution. When idle, renderStrip repaints the idle state.
        model = selected;
        host.uiPrefs().edit().putString("pi_model", model).apply();
        if (turnGate.current() != null) { // streaming: keep the active turn's model truthful
            strip.render(model, stripStage, verifiedThisRequest);
        } else {
            renderStrip("idle");
        }
    }

    /** Queue a prompt for the given model. */
    void setModelAndPrompt(String selected, String prompt) {
        // Sends with the given model for this turn only; the staged model changes only if sendTask
        // later sees the session confirm it.
        gateThenSend(prompt, selected);
    }

    /** Append an entry on the UI thread unless a clear has happened since. */
    private void appendEntry(final int kind, final String s) {
        // May be called from any thread. It captures clearEpoch at call time, so an entry queued
        // before beginClear is dropped on the UI thread even if the clear has already finished.
        if (s == null || s.isEmpty()) {
            return;
        }
        final long ep = clearEpoch;
        host.runOnUiThread(() -> {
            if (clearing || clearEpoch != ep) {
                return;
            }
            transcript.append(kind, s);
            scheduleRender();
        });
    }

    private void appendEntryFrom(long clearToken, long agentToken,
            final int kind, final String s) {
        // Like appendEntry, but also tied to the listener's agent token. The check runs before
        // posting and again on the UI thread, because a clear or a session replacement can happen
        // between the two.
        if (s == null || s.isEmpty() || !listenerActive(clearToken, agentToken)) {
            return;
        }
        host.runOnUiThread(() -> {
            if (!listenerActive(clearToken, agentToken)) {
                return;
            }
            transcript.append(kind, s);
            scheduleRender();
        });
    }

    private void appendAgentFrom(long clearToken, long agentToken, final String s,
            final int color, final boolean thinking) {
        // Transcript.kindFor turns the color and thinking flag into the entry kind the transcript
        // stores.
        appendEntryFrom(clearToken, agentToken, Transcript.kindFor(color, thinking), s);
    }

    /**
     * Touched only on the UI thread; true while a render runnable is queued on log.
     */
    private boolean renderPosted;

    /** Coalesce transcript renders into one posted update. */
    private void scheduleRender() {
        // Many streamed deltas within one message-queue pass collapse into a single setText of the
        // whole transcript. Each render also refreshes the composer limit, the wallet hint, focus
        // and scroll position.
        if (renderPosted || log == null) {
            return;
        }
        renderPosted = true;
        // The flag is cleared inside the runnable, so a delta arriving after the render started
        // queues one more render rather than being lost.
        log.post(() -> {
            renderPosted = false;
            log.setText(transcript.text());
            updateComposer();
        });
    }

    private void appendAgent(final String s, final int color,
            final boolean thinking) {
        // This is the form used for local notes and errors. Unlike appendAgentFrom it ignores
        // agentEpoch, so the text still shows after a session is replaced, but not after a clear.
        if (s == null || s.isEmpty()) {
            return;
        }
        final int kind = Transcript.kindFor(color, thinking);
        final long ep = clearEpoch;
        host.runOnUiThread(() -> {
            if (clearing || clearEpoch != ep) {
                return;
            }
            transcript.append(kind, s);
            scheduleRender();
        });
    }

    /** Let the composer grow freely on an empty transcript, else cap it at six lines. */
    private void updateComposer() {
        if (scroll == null || inputRow == null || input == null) {
            return;
        }
        // Example: an empty transcript leaves the composer unbounded; the first entry caps it at
        // six lines, and setMaxLines is called again only when the cap changes.
        int lines = transcript.length() == 0 ? Integer.MAX_VALUE : 6;
        if (composerMaxLines != lines) {
            composerMaxLines = lines;
            input.setMaxLines(lines);
        }
        updateWalletHint();
        keepCursor();
        followTail();
    }

    /** Wallet total as reported by the shared balance poller. */
    void setWalletTotal(long sats) {
        // -1 means unknown. The field is written on the caller's thread and read on the UI thread.
        walletSats = sats;
        host.runOnUiThread(this::updateWalletHint);
    }

    /** Show or hide the top-up hint for the current wallet total and transcript. */
    private void updateWalletHint() {
        if (walletHint == null) {
            return;
        }
        walletHint.setVisibility(
                WalletHint.shouldShow(walletSats, transcript.length()) ? View.VISIBLE : View.GONE);
    }

    /** Scroll the transcript to its tail. */
    private void followTail() {
        // Posted so the measurement sees the layout after the current change. Scrolling to child
        // height minus viewport height, floored at 0, reaches the bottom edge. Example: a 2,400 px
        // column in a 1,000 px viewport scrolls to 1,400, while a 600 px column stays at 0.
        scroll.post(() -> {
            View inner = scroll.getChildAt(0);
            if (inner != null) {
                scroll.scrollTo(0, Math.max(0, inner.getHeight() - scroll.getHeight()));
            }
        });
    }

    /** Called when the Chat tab regains visibility. */
    void onTabVisible() {
        // postOnAnimation waits for the next frame so the newly visible scroll view has a height,
        // and followTail then posts once more before measuring.
        scroll.postOnAnimation(this::followTail);
        host.pollPiRequest();
    }

    /**
     * Coalesces keepCursor calls the same way renderPosted coalesces renders.
     */
    private boolean cursorPosted;

    /** Keep composer focus while typing, unless text is selected or another field has focus. */
    private void keepCursor() {
        // Runs only while the keyboard is up. After the post,
        // ComposerFocus.shouldRestoreWhileTyping decides, given window focus, composer focus,
        // selected text in the log, and whether another EditText inside the panel holds focus.
        if (input == null || cursorPosted || !host.keyboardUp()) {
            return;
        }
        cursorPosted = true;
        input.post(() -> {
            cursorPosted = false;
            View focused = root.findFocus();
            boolean moved = focused instanceof EditText && focused != input;
            if (ComposerFocus.shouldRestoreWhileTyping(host.keyboardUp(),
                    host.canFocusComposer(), input.hasWindowFocus(),
                    false, input.hasFocus(), Ui.hasSelectedText(log), moved)) {
                input.requestFocus();
            }
        });
    }

    /** Focus the composer on an explicit user tap, auto-scrolling to the tail. */
    private void focusInput() {
        // Enabling focus in touch mode first is what lets requestFocus take effect from a touch.
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        Ui.showKeyboardWhenFocused(input);
        followTail();
    }

    // ---- session menu ----------------------------------------------------------
    /** Show the current Pi session under the attestation strip. */
    private void updateSessionRow() {
        // Prefers the name reported for the session, then the id, then main when the id is null.
        if (sessionRow != null) {
            sessionRow.setText("Session: " + ((sessionName != null && !sessionName.isEmpty())
                    ? sessionName : (sessionId == null ? "main" : sessionId))
                    + "   ·   tap for menu");
        }
    }

    /**
     * Pi session menu, organized by task. /new-project and /build-apk start a fresh
     * session with the command seeded in the composer; Enable on-device builds hands
     * off to the host's setup flow.
     */
    private void promptSessionMenu(boolean overIme) {
        // Built fresh on every call, so the thinking label and the build entry reflect current
        // state: with the toolchain installed the build section offers Build APK, otherwise the
        // host's on-device setup. Each action dismisses the sheet before it runs. overIme picks
        // Ui.actionSheetOverIme instead of Ui.actionSheet.
        String title = "Pi · " + (sessionName != null && !sessionName.isEmpty() ? sessionName : sessionId);
        String thinkingLabel = transcript.thinkingCollapsed() ? "Show thinking" : "Hide thinking";
        Ui.ActionSheetItem[] items = new Ui.ActionSheetItem[] {
                Ui.sheetSection("Project"),
                Ui.sheetAction("New project…",
                    sheet -> sheet.dismissThen(() -> startSessionWithSeed("/new-project "))),
                Ui.sheetSection("Build"),
                ToolchainManager.isInstalled(ctx)
                    ? Ui.sheetAction("Build APK…",
                    sheet -> sheet.dismissThen(() -> startSessionWithSeed("/build-apk ")))
                    : Ui.sheetAction("Enable on-device builds…",
                    sheet -> sheet.dismissThen(host::onDeviceBuilds)),
                Ui.sheetSection("Session"),
                Ui.sheetAction("New session…",
                    sheet -> sheet.dismissThen(this::promptNewSession)),
                Ui.sheetAction("Switch session…",
                    sheet -> sheet.dismissThen(this::showSessionList)),
                Ui.sheetAction("Rename session…",
                    sheet -> sheet.dismissThen(this::promptRenameSession)),
                Ui.sheetAction("Fork from message…",
                    sheet -> sheet.dismissThen(this::requestPiFork)),
                Ui.sheetAction("Clone session",
                    sheet -> sheet.dismissThen(this::requestPiClone)),
                Ui.sheetSection("Tools"),
                Ui.sheetAction(thinkingLabel,
                    sheet -> sheet.dismissThen(this::toggleThinking)),
                Ui.sheetAction("Session stats",
                    sheet -> sheet.dismissThen(this::requestPiStats)),
                Ui.sheetAction("Compact context",
                    sheet -> sheet.dismissThen(this::requestPiCompact)),
                Ui.sheetAction("View session tree",
                    sheet -> sheet.dismissThen(this::requestPiTree)),
                Ui.sheetSection("Management"),
                Ui.sheetAction("Delete session…",
                    sheet -> sheet.dismissThen(this::promptDeleteSession)),
        };
        if (overIme) {
            Ui.actionSheetOverIme(ctx, title, items);
        } else {
            Ui.actionSheet(ctx, title, items);
        }
    }

    /** A stored session: its file, id, and picker label (● marks the current one). */
    private static final class SessionChoice {
        /**
         * Immutable; built only by loadSessionChoices.
         */
        final File file;
        final String id;
        final String label;

        SessionChoice(File file, String id, String label) {
            this.file = file;
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Every stored session (newest first, computed off the UI thread),
     * labeled "● <name> (<id>)", or "● <id>" without a name. Shared by the
     * switch list and the delete picker so both read identically.
     */
    private void loadSessionChoices(Consumer<List<SessionChoice>> whenReady) {
        // Snapshot the current id on the caller's (UI) thread for the ● check.
        String currentId = sessionId;
        // Lists the .jsonl files in the sessions folder of the agent home, sorts them, and reads
        // each name, all on a worker thread. The callback always runs on the UI thread, and gets
        // an empty list when the folder is missing or holds no session files.
        new Thread(() -> {
            final ArrayList<SessionChoice> out = new ArrayList<>();
            File[] files = new File(ProotBootstrap.piHome(ctx), "sessions")
                    .listFiles((d, n) -> n.endsWith(".jsonl"));
            if (files != null && files.length > 0) {
                // Newest first by file name.
                Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
                for (File f : files) {
                    String id = Format.sessionIdOf(f.getName());
                    // Each readSessionName call lists the folder again and reads a whole file, so
                    // the cost grows with the number and size of stored sessions.
                    String name = readSessionName(id);
                    String label = (name != null && !name.isEmpty()) ? (name + " (" + id + ")") : id;
                    // The marker compares against the id taken before the thread started, and the
                    // spaces keep unmarked labels aligned with marked ones.
                    out.add(new SessionChoice(f, id, (id.equals(currentId) ? "● " : "   ") + label));
                }
            }
            host.runOnUiThread(() -> whenReady.accept(out));
        }, "pi-session-list").start();
    }

    /** Multi-select delete picker; every delete is confirmed. */
    private void promptDeleteSession() {
        loadSessionChoices(choices -> {
            if (choices.isEmpty()) {
                Toast.makeText(ctx, "No stored sessions yet.", Toast.LENGTH_SHORT).show();
                return;
            }
            // picked and labels are filled in the same loop, so an index chosen in the picker maps
            // back to the right file.
            File[] picked = new File[choices.size()];
            String[] labels = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                picked[i] = choices.get(i).file;
                labels[i] = choices.get(i).label;
            }
            Ui.multiSelect(ctx, "Delete sessions", labels, selected -> {
                        List<File> victims = new ArrayList<>();
                        for (int idx : selected) {
                            victims.add(picked[idx]);
                        }
                        confirmDeleteSessions(victims);
                    },
                    () -> Toast.makeText(ctx, "Nothing selected", Toast.LENGTH_SHORT).show());
        });
    }

    /** Confirm the deletion with the selected names spelled out, then delete. */
    private void confirmDeleteSessions(List<File> victims) {
        StringBuilder names = new StringBuilder();
        // Example: with 11 sessions selected, the message lists the first 8 ids followed by "…and
        // 3 more".
        int shown = Math.min(victims.size(), 8);
        for (int i = 0; i < shown; i++) {
            names.append("\n• ").append(Format.sessionIdOf(victims.get(i).getName()));
        }
        if (victims.size() > shown) {
            names.append("\n• …and ").append(victims.size() - shown).append(" more");
        }
        new AlertDialog.Builder(ctx)
                .setTitle("Delete " + victims.size() + " session"
                        + (victims.size() == 1 ? "?" : "s?"))
                .setMessage("This cannot be undone." + names)
                .setPositiveButton("Delete", (d, w) -> {
                    boolean deletedCurrent = false;
                    for (File v : victims) {
                        String id = Format.sessionIdOf(v.getName());
                        v.delete(); // own session files only: the picker enumerates this dir
                        if (id.equals(sessionId)) {
                            deletedCurrent = true;
                        }
                    }
                    // Deleting the live session's file abandons its process and moves to a fresh
                    // id, which is persisted at once, so a later launch resumes on the new id.
                    if (deletedCurrent) {
                        // The live session was deleted: stop it and move to a fresh id.
                        abandonAgent("pi-delete");
                        sessionId = newSessionId();
                        sessionName = null;
                        host.uiPrefs().edit().putString("pi_session", sessionId).apply();
                        updateSessionRow();
                        transcript.clear();
                        if (log != null) {
                            log.setText("");
                        }
                        updateComposer();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Start a fresh session once clearing has finished. */
    void resetAfterClear() {
        // The final step of a clear: a new session id, an empty transcript, reset turn flags and
        // the send look. clearing is reset last, so appends queued during the rebuild are still
        // dropped.
        sessionId = newSessionId();
        sessionName = null;
        lastPrompt = null;
        aborted = false;
        busy = false;
        host.uiPrefs().edit().putString("pi_session", sessionId).apply();
        updateSessionRow();
        transcript.clear();
        if (log != null) {
            log.setText("");
        }
        updateComposer();
        if (sendButton != null) {
            Ui.sendState(sendButton, false);
        }
        clearing = false;
    }

    /** Pick a stored session by its session name, or fall back to its id. */
    private void showSessionList() {
        loadSessionChoices(choices -> {
            if (choices.isEmpty()) {
                Toast.makeText(ctx, "No stored sessions yet.", Toast.LENGTH_SHORT).show();
                return;
            }
            // ids and labels share indices, so the chosen row resolves to its session id.
            final String[] ids = new String[choices.size()];
            final String[] labels = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                ids[i] = choices.get(i).id;
                labels[i] = choices.get(i).label;
            }
            new AlertDialog.Builder(ctx)
                    .setTitle("Switch session")
                    .setItems(labels, (d, which) -> switchSession(ids[which]))
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /**
     * The old process is abandoned first, so its listener is stale before sessionId changes. No
     * process starts here; only the new id's history is loaded, and the next turn starts the
     * process.
     */
    private void switchSession(String id) {
        // Abandon the old process before switching.
        abandonAgent("pi-switch");
        sessionId = id;
        host.uiPrefs().edit().putString("pi_session", id).apply();
        updateSessionRow();
        loadHistory(); // shows the destination; the next turn starts its process
    }

    /** Show or hide thinking blocks and remember the choice. */
    private void toggleThinking() {
        // The choice persists as pi_thinking_collapsed, which the constructor reads back.
        boolean collapsed = !transcript.thinkingCollapsed();
        transcript.setThinkingCollapsed(collapsed);
        host.uiPrefs().edit().putBoolean("pi_thinking_collapsed", collapsed).apply();
        scheduleRender();
    }

    /** Ask Pi to compact the current Pi session context. */
    private void requestPiCompact() {
        // Runs on a worker because ensureAgent may start a process. Results arrive through the
        // listener, and any failure is shown with appendAgent.
        new Thread(() -> {
            try {
                ensureAgent();
                agent.compact();
                agent.requestStats();
            } catch (Throwable ex) {
                appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
            }
        }, "pi-compact").start();
    }

    /** Replay the session's stored messages into the transcript (newest bounded). */
    private void loadHistory() {
        // sessionId is captured first, so a switch during the read still shows the requested
        // session's file. The UI step replaces the transcript wholesale with the tail that
        // HistoryTail.tail keeps under MAX_CHARS, preceded by a SYSTEM omission note when
        // anything was cut.
        final String sid = sessionId;
        new Thread(() -> {
            List<HistoryTail.Segment> segments = readSessionFile(sid);
            String storedName = readSessionName(sid);
            host.runOnUiThread(() -> {
                // The name read alongside the history replaces sessionName, with null when the
                // file has none.
                sessionName = storedName;
                updateSessionRow();
                transcript.clear();
                List<HistoryTail.Segment> tail =
                        HistoryTail.tail(segments, HistoryTail.MAX_CHARS);
                if (HistoryTail.shortened(segments, tail)) {
                    transcript.append(Transcript.SYSTEM,
                            "… earlier turns of this session are omitted from the view "
                                    + "— the full history stays in the session file.\n\n");
                }
                for (HistoryTail.Segment segment : tail) {
                    transcript.append(segment.kind, segment.text);
                }
                if (log != null) {
                    log.setText(transcript.text());
                }
                updateComposer();
            });
        }, "pi-history").start();
    }

    /** Convert the latest session file into transcript segments off the UI thread. */
    private List<HistoryTail.Segment> readSessionFile(String sid) {
        // Only files ending in _<id>.jsonl belong to a session; when there are several, the one
        // last in name order is read. Unparsable lines are skipped by parseEntry, and a read error
        // keeps whatever was parsed before it.
        ArrayList<HistoryTail.Segment> out = new ArrayList<>();
        File[] files = new File(ProotBootstrap.piHome(ctx), "sessions")
                .listFiles((d, n) -> n.endsWith("_" + sid + ".jsonl"));
        if (files == null || files.length == 0) {
            return out;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        // Example: for id main, a_main.jsonl and b_main.jsonl both match, and b_main.jsonl is
        // read.
        File f = files[files.length - 1]; // latest by name
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                parseEntry(line.trim(), out);
            }
        } catch (Exception ignored) {
            // best-effort replay
        }
        return out;
    }

    /** Read the latest session_info name from the session file. */
    private String readSessionName(String sid) {
        // Scans the same latest file. The last session_info entry wins, and one without a name
        // keeps the previous value through optString's fallback. The substring test spares JSON
        // parsing for every other line.
        File[] files = new File(ProotBootstrap.piHome(ctx), "sessions")
                .listFiles((d, n) -> n.endsWith("_" + sid + ".jsonl"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        String latest = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(files[files.length - 1]), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.indexOf("session_info") < 0) {
                    continue;
                }
                try {
                    JSONObject e = new JSONObject(line.trim());
                    if ("session_info".equals(e.optString("type"))) {
                        latest = e.optString("name", latest);
                    }
                } catch (Exception ignored) {
                    // name metadata is best-effort only
                }
            }
        } catch (Exception ignored) {
            // unreadable metadata must not block history rendering
        }
        return latest;
    }

    /**
     * Only message entries produce segments: user text as TASK followed by a blank line;
     * assistant text as ASSISTANT and thinking as THINKING; a TOOL arrow line for a tool call, with
     * its path argument when present; a SYSTEM newline closing each assistant message; and a tool
     * result as OUTPUT, cut to 300 characters.
     */
    private void parseEntry(String line, List<HistoryTail.Segment> out) {
        if (line.isEmpty()) {
            return;
        }
        JSONObject entry;
        try {
            entry = new JSONObject(line);
        } catch (Exception ignored) {
            return;
        }
        if (!"message".equals(entry.optString("type"))) {
            return;
        }
        JSONObject msg = entry.optJSONObject("message");
        if (msg == null) {
            return;
        }
        String role = msg.optString("role");
        if ("user".equals(role)) {
            String t = contentText(msg.opt("content"));
            if (!t.isEmpty()) {
                out.add(new HistoryTail.Segment(t + "\n\n", Transcript.TASK));
            }
        } else if ("assistant".equals(role)) {
            JSONArray content = msg.optJSONArray("content");
            if (content != null) {
                for (int i = 0; i < content.length(); i++) {
                    JSONObject part = content.optJSONObject(i);
                    if (part == null) {
                        continue;
                    }
                    String type = part.optString("type");
                    if ("text".equals(type)) {
                        out.add(new HistoryTail.Segment(part.optString("text"), Transcript.ASSISTANT));
                    } else if ("thinking".equals(type)) {
                        out.add(new HistoryTail.Segment(part.optString("thinking"), Transcript.THINKING));
                    } else if ("toolCall".equals(type)) {
                        String name = part.optString("name");
                        JSONObject args = part.optJSONObject("arguments");
                        String path = args == null ? "" : args.optString("path", "");
                        out.add(new HistoryTail.Segment(
                                "\n→ " + name + (path.isEmpty() ? "" : " " + path) + "\n",
                                Transcript.TOOL));
                    }
                }
                // Added even when the content array is empty, so every assistant message still
                // ends with a break.
                out.add(new HistoryTail.Segment("\n", Transcript.SYSTEM));
            }
        } else if ("toolResult".equals(role)) {
            String t = contentText(msg.opt("content"));
            if (!t.isEmpty()) {
                out.add(new HistoryTail.Segment(
                        t.length() > 300 ? t.substring(0, 300) + "…" : t, Transcript.OUTPUT));
            }
        }
    }

    /**
     * Accepts plain string content, or an array of blocks whose text blocks are joined without
     * separators. Anything else yields an empty string, which callers treat as nothing to show.
     */
    private static String contentText(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block != null && "text".equals(block.optString("type"))) {
                    b.append(block.optString("text"));
                }
            }
            return b.toString();
        }
        return "";
    }

    /** Rename the current session through Pi. */
    private void promptRenameSession() {
        // The new name is shown locally at once, before the session confirms it; a blank entry
        // changes nothing.
        EditText nameIn = new EditText(ctx);
        if (sessionName != null && !sessionName.isEmpty()) {
            nameIn.setText(sessionName);
        }
        Ui.showTextDialog(new AlertDialog.Builder(ctx)
                .setTitle("Rename session")
                .setView(nameIn)
                .setPositiveButton("Rename", (d, w) -> {
                    String name = nameIn.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    sessionName = name;
                    updateSessionRow();
                    new Thread(() -> {
                        try {
                            ensureAgent();
                            agent.setSessionName(name);
                        } catch (Throwable ex) {
                            appendAgent("\nERROR: " + ex.getMessage() + "\n",
                                    0xFFFF6B6B, false);
                        }
                    }, "pi-rename").start();
                })
                .setNegativeButton("Cancel", null)
                .create(), nameIn);
    }

    // ---- Pi session actions -----------------------------------------------------
    /** Load the live session's fork points into a picker. */
    private void requestPiFork() {
        // Only asks for fork points. They arrive through onForkPoints, which opens showForkPoints
        // on the UI thread.
        new Thread(() -> {
            try {
                ensureAgent();
                agent.getForkMessages();
            } catch (Throwable ex) {
                appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
            }
        }, "pi-fork").start();
    }

    /** Fork points (id, text rows) → pick one → fork. */
    private void showForkPoints(List<Object[]> points) {
        // Each point is an Object pair of entry id and message text, and labels are cut to 60
        // characters plus an ellipsis. Picking one forks on a worker, then refreshes state and
        // stats through the listener.
        if (points == null || points.isEmpty()) {
            appendAgent("\n(no fork points in this session)\n", 0xFF888888, false);
            return;
        }
        String[] labels = new String[points.size()];
        for (int i = 0; i < points.size(); i++) {
            String t = (String) points.get(i)[1];
            labels[i] = t.length() > 60 ? t.substring(0, 60) + "…" : t;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("Fork from message")
                .setItems(labels, (d, which) -> {
                    final String entryId = (String) points.get(which)[0];
                    new Thread(() -> {
                        try {
                            ensureAgent();
                            agent.fork(entryId);
                            agent.getState();
                            agent.requestStats();
                        } catch (Throwable ex) {
                            appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
                        }
                    }, "pi-fork-go").start();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Duplicate the current Pi session. */
    private void requestPiClone() {
        // State is refreshed after cloning; a new session id reported back arrives through
        // onSessionInfo.
        new Thread(() -> {
            try {
                ensureAgent();
                agent.cloneSession();
                agent.getState();
            } catch (Throwable ex) {
                appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
            }
        }, "pi-clone").start();
    }

    /** Render Pi session + token stats into the transcript. */
    private void requestPiStats() {
        new Thread(() -> {
            try {
                ensureAgent();
                agent.requestStats();
            } catch (Throwable ex) {
                appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
            }
        }, "pi-stats").start();
    }

    /** Render the session tree into the transcript. */
    private void requestPiTree() {
        new Thread(() -> {
            try {
                ensureAgent();
                agent.getTree();
            } catch (Throwable ex) {
                appendAgent("\nERROR: " + ex.getMessage() + "\n", 0xFFFF6B6B, false);
            }
        }, "pi-tree").start();
    }

    /**
     * Has the form s-<millis>-<four UUID characters>, for example s-123456-ab12; the random part
     * separates ids created in the same millisecond.
     */
    private static String newSessionId() {
        return "s-" + System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().substring(0, 4);
    }

    private void promptNewSession() {
        new AlertDialog.Builder(ctx)
            .setTitle("New Pi session")
            .setMessage("Start a fresh session? This window clears; files in /workspace stay.")
            .setPositiveButton("New session", (d, w) -> newSession())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Abandons the process, moves to a new persisted id, and empties the view. No process starts
     * until the next send or session action.
     */
    private void newSession() {
        abandonAgent("pi-new-session");
        sessionId = newSessionId();
        sessionName = null;
        host.uiPrefs().edit().putString("pi_session", sessionId).apply();
        transcript.clear();
        if (log != null) {
            log.setText("");
        }
        updateComposer();
        updateSessionRow();
    }

    /** Start a fresh Pi session and seed the composer with a slash
     *  command (e.g. "/build-apk "), ready for the request text. */
    void startSessionWithSeed(String seed) {
        // Posted to the UI thread, so callers on any thread can use it. The seed is placed with
        // the cursor at its end, ready for the rest of the request.
        host.runOnUiThread(() -> {
            // Always start a fresh session.
            newSession();
            if (seed != null && !seed.isEmpty()) {
                input.setText(seed);
                input.setSelection(input.getText().length());
                input.requestFocus();
                updateComposer();
                Ui.showKeyboardWhenFocused(input);
            }
        });
    }

    /**
     * Run a slash-command prompt (e.g. "/build-apk …") in the current chat and
     * auto-send it. Ignored while Pi is busy.
     */
    void reviewWithSeed(String slashCommand) {
        // Only the session's busy flag is checked here; a reserved turn or a pending switch is
        // refused later, inside gateThenSend.
        if (slashCommand == null || slashCommand.isEmpty()) {
            return;
        }
        host.runOnUiThread(() -> {
            if (agent != null && agent.isBusy()) {
                Toast.makeText(ctx, "Pi is busy — try again in a moment.", Toast.LENGTH_SHORT).show();
                return;
            }
            gateThenSend(slashCommand);
        });
    }

    /** Run one prompt turn and hand its final assistant text to {@code callback};
     *  the callback gets "" when the turn cannot run or fails. */
    void requestDraft(String prompt, Consumer<String> callback) {
        // Refuses with an empty result while any turn, model switch or busy session exists, so a
        // pending draftCallback is never overwritten by a second draft.
        if (prompt == null || prompt.isEmpty()) {
            callback.accept("");
            return;
        }
        host.runOnUiThread(() -> {
            if (turnGate.current() != null
                    || pickerSwitchPending
                    || (agent != null && agent.isBusy())) {
                Toast.makeText(ctx, "Pi is busy — try again in a moment.",
                        Toast.LENGTH_SHORT).show();
                callback.accept("");
                return;
            }
            draftCallback = callback;
            gateThenSend(prompt);
        });
    }

    private void startPrompt() {
        // The order matters. A running clear wins first; then an active turn turns the tap into
        // Cancel; then a pending switch or a busy session refuses. Only after all three is the
        // composer read.
        if (clearing) {
            Toast.makeText(ctx, "Wait for content clearing to finish.", Toast.LENGTH_SHORT).show();
            return;
        }
        // While a turn is active, Send acts as Stop.
        if (turnGate.current() != null) {
            cancelTurn();
            return;
        }
        if (pickerSwitchPending
                || (agent != null && agent.isBusy())) {
            Toast.makeText(ctx, "Pi is busy; wait for the current turn.", Toast.LENGTH_SHORT).show();
            return;
        }
        String prompt = input.getText().toString().trim();
        if (prompt.isEmpty()) {
            // The resend applies only after a cancel; the next beginSend sets aborted back to
            // false.
            if (aborted && lastPrompt != null && !lastPrompt.isEmpty()) {
                // Send doubles as "try again": re-submit the last request untouched.
                prompt = lastPrompt;
            } else {
                Toast.makeText(ctx, "Enter a task for Pi first.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        gateThenSend(prompt);
    }

    /** Send a prompt with the current model. */
    private void gateThenSend(String prompt) {
        gateThenSend(prompt, model);
    }

    /** Reserve a turn for the prompt and model, check the wallet, then send. */
    private void gateThenSend(String prompt, String requestModel) {
        // Both refusal paths give back what was taken: the reserved turn is finished and a pending
        // draft gets an empty string. Otherwise a worker ensures the daemon, reads the wallet and
        // escrow totals, and arms the preparation watchdog before posting the result back.
        PiTurnGate.Turn turn = turnGate.reserve(requestModel, prompt);
        // A pending model switch refuses even a turn that was reserved successfully, and that turn
        // is released at once.
        if (turn == null || pickerSwitchPending) {
            if (turn != null) {
                turnGate.finish(turn);
            }
            Toast.makeText(ctx, "Pi is busy; try again after this turn.", Toast.LENGTH_SHORT).show();
            if (draftCallback != null) {
                Consumer<String> callback = draftCallback;
                draftCallback = null;
                callback.accept("");
            }
            return;
        }
        // A private turn is exclusive; refuse before the composer is cleared.
        if (!claimPrivate(requestModel)) {
            turnGate.finish(turn);
            Toast.makeText(ctx,
                    "A private request is already in flight. Wait for it to finish.",
                    Toast.LENGTH_SHORT).show();
            if (draftCallback != null) {
                Consumer<String> callback = draftCallback;
                draftCallback = null;
                callback.accept("");
            }
            return;
        }
        new Thread(() -> {
            long checkedSats = -1L;
            try {
                host.ensureDaemon();
                // checkedSats stays -1 if either step throws, so only a confirmed combined total
                // of 0 stops the turn; an unknown total goes ahead.
                checkedSats = WalletHint.combine(
                        ResetFunds.walletSats(),
                        ResetFunds.escrowSats());
            } catch (Throwable ignored) {
                // Let the agent surface transport failures; an unknown balance must not read as zero.
            }
            // The watchdog starts before the UI hop, so PI_START_MS covers the balance result,
            // beginSend, the session start and submission.
            watchPreparation(turn);
            final long availableSats = checkedSats;
            host.runOnUiThread(() -> {
                // A clear, a replaced turn, or a cancel during the check makes this result stale,
                // and the turn is left to whoever ended it.
                if (clearing || !turnGate.owns(turn) || turn.cancelled) {
                    return;
                }
                // Example: -1 (unknown) and any positive total both proceed; exactly 0 appends the
                // notice, paints error and finishes the turn as failed.
                if (availableSats == 0) {
                    appendEntry(Transcript.CAUTION,
                            "\nInsufficient wallet balance — top up in Wallet.\n");
                    renderStrip("error");
                    host.insufficientBalance();
                    finishTurn(turn, true);
                    return;
                }
                beginSend(turn);
            });
        }, "pi-balance-gate").start();
    }

    private void beginSend(PiTurnGate.Turn turn) {
        // Resets the per-request flags, clears the composer, switches to the stop look, echoes the
        // prompt and paints the first stage, then hands session work to a worker.
        // requestStartedAt, set here, is the lower bound that attestation evidence is compared
        // against.
        if (clearing || !turnGate.owns(turn) || turn.cancelled) {
            return;
        }
        aborted = false; // a NEW request clears the stop/try-again caption
        staleRetried = false; // fresh request: re-arm the one-shot catalog retry
        fallbackOffered = false;
        lastPrompt = turn.prompt;
        input.setText("");
        sawText = false;
        sawError = false;
        requestStartedAt = System.currentTimeMillis();
        keyboardAtSend = host.keyboardUp();
        busy = true;
        if (sendButton != null) {
            Ui.sendState(sendButton, true); // send → stop
        }
        // Echo the request text into the transcript.
        appendAgent(turn.prompt + "\n\n", 0xFFAAAAAA, false);
        // Attested models start in attesting and others in routing; either state also clears
        // verifiedThisRequest for the new request.
        renderStrip(Format.isAttested(turn.model)
                ? "attesting" : "routing");
        // Focus returns to the composer after 80 ms, and only if ComposerFocus.shouldRestore
        // agrees given the log selection and any other focused EditText.
        input.postDelayed(() -> {
            View focused = root.findFocus();
            if (ComposerFocus.shouldRestore(host.canFocusComposer(),
                    input.hasWindowFocus(), false, input.hasFocus(),
                    Ui.hasSelectedText(log),
                    focused instanceof EditText && focused != input)) {
                input.requestFocus();
            }
        }, 80);
        new Thread(() -> sendTask(turn), "pi-send").start();
    }

    private void sendTask(PiTurnGate.Turn turn) {
        // Gate checks before and after ensureAgent drop turns that were cancelled or replaced
        // while a process started. submitPrompt gets a 30,000 ms limit and a still-wanted
        // predicate. A 0 result fails the turn with the session's modelFailure text.
        try {
            if (clearing || !turnGate.owns(turn) || turn.cancelled) {
                return;
            }
            PiSession active = ensureAgent(turn.model);
            if (clearing || !turnGate.owns(turn) || turn.cancelled) {
                return;
            }
            // Read before submitting, so Cancel and the watchdogs can target this generation while
            // submitPrompt is still running; a 0 here is taken to mean the session ended.
            turn.generationId = active.generationId();
            if (turn.generationId == 0L) {
                failTurn(turn, "Pi exited before the model could be confirmed.");
                return;
            }
            long id = active.submitPrompt("routstr", turn.model,
                    turn.prompt, 30_000L,
                    () -> !clearing && turnGate.owns(turn) && !turn.cancelled);
            if (id == 0L) {
                failTurn(turn, active.modelFailure());
                return;
            }
            turn.generationId = id;
            // submitted disarms the preparation watchdog, and the incremented attempt ties the
            // start watchdog below to this submission only.
            turn.submitted = true;
            long watchId = ++turn.attempt;
            // Once the session confirms the turn's model, it also becomes the staged selection, as
            // happens after a fallback send.
            if (turnGate.owns(turn)
                    && turn.model.equals(active.confirmedModel())) {
                host.runOnUiThread(() -> {
                    if (turnGate.owns(turn)) {
                        applyModelLocal(turn.model);
                    }
                });
            }
            // If after NO_START_MS no busy callback has marked the turn started and the session is
            // idle, the session is stopped for this id and the turn fails.
            turnWatch.postDelayed(() -> {
                if (turnGate.owns(turn)
                        && turn.attempt == watchId
                        && !turn.started
                        && !active.isBusy()) {
                    stopThenFail(active,
                            id,
                            turn,
                            "Pi did not start the turn; session stopped. Send again.");
                }
            }, NO_START_MS);
        } catch (Throwable ex) {
            // Any exception, including ensureAgent refusing during a clear, fails the turn; the
            // message shows only the exception's class name.
            failTurn(turn, "Pi could not start the turn: " + ex.getClass().getSimpleName());
        }
    }

    /** Ensure a session for the current turn's model, or the selected model. */
    private PiSession ensureAgent()
            throws Exception {
        // Used by the session-menu actions, which run on the reserved turn's model when a turn is
        // reserved.
        PiTurnGate.Turn turn = turnGate.current();
        return ensureAgent(turn == null ? model : turn.model);
    }

    private PiSession ensureAgent(String turnModel)
            throws Exception {
        // Clearing is tested before the host setup calls and again under the lock, because a clear
        // can begin while those calls block.
        if (clearing) {
            throw new IOException("Pi sessions are being cleared");
        }
        host.routeLogsToMonitor();
        host.ensurePiTemplate();
        host.ensureDaemon();
        // Retirement and replacement of the process happen under one lock.
        synchronized (startStopLock) {
            if (clearing) {
                throw new IOException("Pi sessions are being cleared");
            }
            // Never publish a new process while another RPC process is still named.
            if (retiringAgent != null) {
                // If the retiring process cannot be confirmed stopped, no session is created and
                // the caller gets an IOException; a later call tries the stop again.
                PiSession retiring = retiringAgent;
                retiring.stop();
                if (retiring.processStillRunning()) {
                    throw new IOException("Previous Pi process has not stopped");
                }
                retiringAgent = null;
            }

            // A session is reused only when it exists, is alive, and holds the current sessionId,
            // so a switch or a new session forces a new process on next use.
            if (agent == null || !agent.isAlive()
                    || !sessionId.equals(agent.getSessionId())) {
                PiTurnGate.Turn activeTurn = turnGate.current();
                // A turn already bound to a generation cannot move to a new process, so it is
                // failed and the caller gets an exception.
                if (activeTurn != null && activeTurn.generationId != 0L) {
                    failTurn(activeTurn, "Pi stopped during the turn. Send again to retry.");
                    throw new IOException("Pi turn cannot move to a new process");
                }
                PiClientWiring.ensure(ctx);
                if (agent != null) {
                    // Invalidate callbacks before they can adopt the replacement.
                    agentEpoch.incrementAndGet();
                    pickerEpoch.incrementAndGet();
                    pickerSwitchPending = false;
                    releaseBackgroundLease();
                    // The old session is stopped synchronously under the lock, so a concurrent
                    // detach or abandon cannot interleave with the replacement.
                    agent.stop();
                    if (agent.processStillRunning()) {
                        throw new IOException("Previous Pi process has not stopped");
                    }
                }
                // The new listener gets a fresh epoch, issued after the old session's epoch was
                // retired, so only callbacks from this process pass listenerActive.
                long epoch = agentEpoch.incrementAndGet();
                agent = new PiSession(ctx, listener(epoch));
                // Start Pi with the turn's model.
                agent.start(sessionId, turnModel);
            }
            return agent;
        }
    }

    private boolean listenerActive(long clearToken, long agentToken) {
        // True only while no clear runs and both epochs still equal the values captured when the
        // listener was made.
        return !clearing && clearEpoch == clearToken
                && agentEpoch.get() == agentToken;
    }

    private void releaseBackgroundLease() {
        // The flag makes the release idempotent, so endBackgroundWork is never called without a
        // matching begin.
        if (backgroundLease) {
            backgroundLease = false;
            host.endBackgroundWork();
        }
    }

    /** Abandon without waiting on a process that may ignore shutdown. */
    private void abandonAgent(String name) {
        // Unlike ensureAgent it does not wait. The session moves to retiringAgent and stops on a
        // named worker, which clears retiringAgent only if nothing replaced it and the process is
        // gone. Until then ensureAgent repeats the stop itself and refuses to start another
        // process.
        agentEpoch.incrementAndGet(); // close the current listener/turn immediately
        pickerEpoch.incrementAndGet();
        pickerSwitchPending = false;
        PiTurnGate.Turn turn = turnGate.current();
        if (turn != null) {
            finishTurn(turn, true);
        }
        releasePrivate();
        releaseBackgroundLease();
        PiSession stopping;
        synchronized (startStopLock) {
            stopping = agent;
            agent = null;
            if (stopping != null) {
                // Do not adopt a replacement while any abandoned process is alive.
                retiringAgent = stopping;
            }
        }
        if (stopping != null) {
            new Thread(() -> {
                stopping.stop();
                synchronized (startStopLock) {
                    // Identity check: if ensureAgent has already cleared or replaced
                    // retiringAgent, this worker leaves the field alone.
                    if (retiringAgent == stopping && !stopping.processStillRunning()) {
                        retiringAgent = null;
                    }
                }
            }, name).start();
        }
    }

    /**
     * Per-request flags from the listener, reset in beginSend. onSettled uses them to choose
     * between appending the final text and appending a no-response note.
     */
    private volatile boolean sawText, sawError;
    /** Start time of the current request; older attestation evidence is rejected. */
    private volatile long requestStartedAt;
    /**
     * The keyboard state at send time, handed back to refocusComposer after the turn.
     */
    private boolean keyboardAtSend;
    /** True while a content clear is in progress. */
    private volatile boolean clearing;
    /**
     * Incremented by each beginClear. Queued entries and listeners capture it and drop out once it
     * moves.
     */
    private volatile long clearEpoch;

    private void finishTurn(PiTurnGate.Turn turn, boolean failed) {
        // finish returns false when the turn is no longer current, so repeated finishes are
        // no-ops. While attestationPending is set the private slot stays held, because settleStrip
        // releases it after its evidence check. A failed turn completes a pending draft with an
        // empty string. The button reset and the error strip apply only if no new turn was
        // reserved before the UI hop.
        turn.failed = failed;
        if (!turnGate.finish(turn)) {
            return;
        }
        if (!attestationPending) {
            releasePrivate();
        }
        busy = false;
        Consumer<String> callback = draftCallback;
        if (callback != null && failed) {
            draftCallback = null;
            host.runOnUiThread(() -> callback.accept(""));
        }
        host.runOnUiThread(() -> {
            if (turnGate.current() == null) {
                if (sendButton != null) {
                    Ui.sendState(sendButton, false);
                }
                if (failed) {
                    renderStrip("error");
                }
            }
        });
    }

    private void failTurn(PiTurnGate.Turn turn, String message) {
        // Does nothing for a turn no longer owned, so a late watchdog or callback cannot add a
        // message against a newer turn.
        if (!turnGate.owns(turn)) {
            return;
        }
        appendEntry(Transcript.ERROR,
                "\n" + message + "\n");
        finishTurn(turn, true);
    }

    private void stopThenFail(PiSession active,
            long id,
            PiTurnGate.Turn turn,
            String message) {
        // Runs on a worker because stopping may block. The stop is skipped when there is no
        // session or the id is 0, but the turn still fails.
        new Thread(() -> {
            if (active != null && id != 0L) {
                active.stopIfGeneration(id);
            }
            failTurn(turn, message);
        }, "pi-watchdog-stop").start();
    }

    private void watchPreparation(PiTurnGate.Turn turn) {
        // Each call bumps preparation, so only the latest arming can fire. It also marks the turn
        // unsubmitted, and PI_START_MS later it stops the session and fails the turn unless a
        // submission happened. The agent field is read when the timer fires, not when it is armed.
        long watchId = ++turn.preparation;
        turn.submitted = false;
        turnWatch.postDelayed(() -> {
            if (turnGate.owns(turn)
                    && turn.preparation == watchId
                    && !turn.submitted) {
                stopThenFail(
                        agent,
                        turn.generationId,
                        turn,
                        "Pi did not finish preparing; session stopped. Send again.");
            }
        }, PI_START_MS);
    }

    private void retryTurn(PiTurnGate.Turn turn) {
        // The second attempt after a stale-routing error. It rearms the preparation watchdog, asks
        // the host to repair the catalog, then resubmits the same prompt and model with the same
        // checks and start watchdog as sendTask. started is reset so the watchdog can tell whether
        // the retry began.
        watchPreparation(turn);
        new Thread(() -> {
            try {
                host.repairCatalogNow();
                if (!turnGate.owns(turn) || turn.cancelled || clearing) {
                    return;
                }
                PiSession active = ensureAgent(turn.model);
                if (!turnGate.owns(turn) || turn.cancelled || clearing) {
                    return;
                }
                turn.started = false;
                // Read before resubmitting, so Cancel can target the session while the retry
                // submission is in progress.
                turn.generationId = active.generationId();
                long id = active.submitPrompt("routstr", turn.model,
                        turn.prompt, 30_000L,
                        () -> turnGate.owns(turn) && !turn.cancelled && !clearing);
                if (id == 0L) {
                    failTurn(turn, active.modelFailure());
                    return;
                }
                turn.generationId = id;
                turn.submitted = true;
                long watchId = ++turn.attempt;
                turnWatch.postDelayed(() -> {
                    if (turnGate.owns(turn)
                            && turn.attempt == watchId
                            && !turn.started
                            && !active.isBusy()) {
                        stopThenFail(
                                active,
                                id,
                                turn,
                                "Pi did not start the retry; session stopped.");
                    }
                }, NO_START_MS);
            } catch (Throwable ex) {
                failTurn(turn, "Pi retry failed: " + ex.getClass().getSimpleName());
            }
        }, "pi-stale-retry").start();
    }

    private PiSession.Listener listener(final long agentToken) {
        // Each callback first checks listenerActive against the epochs captured here, and any
        // UI-thread work checks again after the hop. The appends route through appendEntryFrom,
        // which posts to the UI thread, so callbacks are handled as if they arrive off it.
        final long epoch = clearEpoch;
        return new PiSession.Listener() {
            @Override public void onThinking(String delta) {
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken, delta, 0xFF888888, true);
                }
            }
            @Override public void onText(String delta) {
                if (listenerActive(epoch, agentToken)) {
                    sawText = true;
                    appendAgentFrom(epoch, agentToken, delta, 0xFFFFFFFF, false);
                }
            }
            @Override public void onTool(String name, String summary) {
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken, "\n→ " + summary + "\n",
                            0xFF888888, false);
                }
            }
            @Override public void onToolResult(String summary) {
                if (listenerActive(epoch, agentToken)) {
                    appendEntryFrom(epoch, agentToken,
                            Transcript.OUTPUT, summary + "\n");
                }
            }
            @Override public void onStatus(String status) {
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken, "\n[" + status + "]\n",
                            0xFF888888, false);
                }
            }
            @Override public void onError(String message) {
                // Errors are classified in this order: payment failures, transient connections,
                // the first stale-routing error of a live turn, other errors with optional advice,
                // and finally a stale-routing error that cannot be retried, which may offer the
                // default model. None of these paths ends the turn; settle and stop callbacks do
                // that.
                if (!listenerActive(epoch, agentToken)) {
                    return;
                }
                sawError = true;
                String error = message == null
                        ? "" : message.toLowerCase(Locale.ROOT);
                // Example: a message containing 402 appends the error text and calls
                // insufficientBalance, and nothing else.
                if (error.contains("insufficient")
                        || error.contains("402")
                        || error.contains("payment required")) {
                    appendEntryFrom(epoch, agentToken,
                            Transcript.ERROR, "\n" + message + "\n");
                    host.insufficientBalance();
                    return;
                }
                if (DaemonErrors.isTransientConnection(message)) {
                    appendEntryFrom(epoch, agentToken, Transcript.CAUTION,
                            "\n" + DaemonErrors.transientConnectionAdvice() + "\n");
                    host.runOnUiThread(() -> {
                        if (listenerActive(epoch, agentToken)) {
                            renderStrip("unavailable");
                        }
                    });
                    return;
                }
                if (Format.isStaleRouting(message)
                        && !staleRetried && turnGate.current() != null
                        && !turnGate.current().cancelled) {
                    // Marks the turn for one retry; onSettled then calls retryTurn instead of
                    // finishing it. staleRetried blocks a second retry until beginSend rearms it
                    // for a new request.
                    staleRetried = true;
                    PiTurnGate.Turn turn = turnGate.current();
                    // The turn is retried once Pi settles instead of failing now.
                    turn.retryPending = true;
                    appendEntryFrom(epoch, agentToken, Transcript.CAUTION,
                            "\nNo provider for " + turn.model
                                    + " — refreshing routes, then retrying…\n");
                    return;
                }
                // Every error that is not about stale routing ends its handling here, so the
                // fallback path below is reached only for stale routing once the retry is used up
                // or impossible.
                if (!Format.isStaleRouting(message)) {
                    appendEntryFrom(epoch, agentToken,
                            Transcript.ERROR, "\n" + message + "\n");
                    if (DaemonErrors.isProviderProxyError(500, message)) {
                        appendEntryFrom(epoch, agentToken,
                                Transcript.CAUTION,
                                "\n" + DaemonErrors.providerProxyAdvice() + "\n");
                    } else if (DaemonErrors.isSocketClosed(500, message)) {
                        appendEntryFrom(epoch, agentToken,
                                Transcript.CAUTION,
                                "\n" + DaemonErrors.socketAdvice() + "\n");
                    } else if (DaemonErrors.isAllProvidersFailed(500, message)) {
                        appendEntryFrom(epoch, agentToken,
                                Transcript.CAUTION,
                                "\n" + DaemonErrors.providersAdvice() + "\n");
                    }
                    return;
                }
                if (offerFallbackIfPossible()) {
                    return;
                }
                appendEntryFrom(epoch, agentToken, Transcript.CAUTION,
                        "\nNo provider is serving " + model
                                + " right now — it may be down or unverified.\n");
            }
            @Override public void onBusy(final boolean busy) {
                if (!listenerActive(epoch, agentToken)) {
                    return;
                }
                // Busy marks the turn started, which disarms the start watchdogs, and takes the
                // background lease; going idle returns the lease. On the UI thread a pending retry
                // keeps the stop look, busy repaints attesting or routing, and idle after a real
                // start either paints stopped after Cancel or settles the strip.
                final PiTurnGate.Turn turn = turnGate.current();
                boolean retryPending = turn != null && turn.retryPending;
                if (busy && turn != null) {
                    turn.started = true;
                }
                // setModel reads this flag to refuse switches while the session works.
                PiPanel.this.busy = busy;
                // Hold a background lease while Pi works; release it once Pi goes idle.
                if (busy && !backgroundLease) {
                    backgroundLease = true;
                    host.beginBackgroundWork();
                } else if (!busy && backgroundLease) {
                    backgroundLease = false;
                    host.endBackgroundWork();
                }
                host.runOnUiThread(() -> {
                    if (!listenerActive(epoch, agentToken)) {
                        return;
                    }
                    // Skips the UI update when the turn captured above has since been replaced by
                    // a newer reserved turn.
                    if (turn != null && turnGate.current() != null
                            && !turnGate.owns(turn)) {
                        return;
                    }
                    if (sendButton != null) {
                        Ui.sendState(sendButton, busy || retryPending); // a pending retry keeps the stop state
                    }
                    if (busy) {
                        String streamModel = turn == null ? model : turn.model;
                        renderStrip(Format.isAttested(streamModel)
                                ? "attesting" : "routing");
                    } else if (!retryPending
                            && turn != null && !turn.failed && turn.started) {
                        // Only a turn that really started and did not fail is settled here, and
                        // aborted takes precedence so a cancelled turn shows stopped.
                        if (aborted) {
                            // Cancel is not a completed answer.
                            renderStrip("stopped");
                        } else {
                            // Turn complete: settle the strip for this request.
                            attestationPending = true;
                            // attestationPending is set first, so the finishTurn that runs later
                            // from onSettled leaves the private slot for settleStrip to release.
                            settleStrip(turn.model);
                            host.refocusComposer(keyboardAtSend);
                        }
                    }
                });
            }
            @Override public void onSettled() {
                if (!listenerActive(epoch, agentToken)) {
                    return;
                }
                // A pending stale retry takes over here without finishing the turn. Otherwise the
                // turn finishes successfully, and a chosen fallback model sends the same prompt as
                // a new turn. After that the draft gets the final text, the final text or a
                // no-response note is shown when nothing streamed, and the balance is fetched from
                // the local daemon for the host.
                PiSession completed = agent;
                PiTurnGate.Turn turn = turnGate.current();
                // retryPending is consumed here; the turn stays reserved, so Send keeps acting as
                // Stop during the retry.
                if (turn != null && turn.retryPending && !turn.cancelled) {
                    turn.retryPending = false;
                    retryTurn(turn);
                    return;
                }
                if (turn != null) {
                    finishTurn(turn, false);
                }
                if (turn != null
                        && turn.fallbackModel != null
                        && !turn.cancelled) {
                    // This send runs after finishTurn released the gate, which is what lets the
                    // fallback reserve a new turn; the rest of the settle handling is skipped.
                    setModelAndPrompt(turn.fallbackModel, turn.prompt);
                    return;
                }
                if (listenerActive(epoch, agentToken)) {
                    host.pollPiRequest(); // finish any remote prompt now settled
                    // The draft receives the final text of the session that was current when
                    // onSettled began.
                    Consumer<String> pending = draftCallback;
                    if (pending != null) {
                        draftCallback = null;
                        final String finalText = completed == null
                                ? "" : completed.getFinalText();
                        host.runOnUiThread(() -> {
                            if (listenerActive(epoch, agentToken)) {
                                pending.accept(finalText);
                            }
                        });
                    }
                    host.runOnUiThread(() -> {
                        if (listenerActive(epoch, agentToken)) {
                            host.afterPiSettled();
                        }
                    });
                    // Without streamed text, show the final answer, or note that none came.
                    if (!sawText) {
                        String finalText = completed == null
                                ? "" : completed.getFinalText();
                        // A session that streamed no text but holds a final answer gets it
                        // appended; with neither text nor an error, a no-response note is appended
                        // instead.
                        if (finalText != null && !finalText.isEmpty()) {
                            appendAgentFrom(epoch, agentToken, finalText,
                                    0xFFFFFFFF, false);
                        } else if (!sawError) {
                            appendEntryFrom(epoch, agentToken,
                                    Transcript.CAUTION,
                                    "\n(no response)\n");
                        }
                    }
                    // This blocking HTTP call runs on whatever thread delivers onSettled, and any
                    // failure is ignored.
                    try {
                        HttpProbe.Result balance = HttpProbe.get(
                                DaemonManager.BASE_URL + "/balance",
                                5_000, 30_000);
                        host.showBalance(balance.body);
                        host.walletBalanceChanged();
                    } catch (Exception ignored) {
                        // best-effort UI update
                    }
                    host.runOnUiThread(() -> {
                        if (listenerActive(epoch, agentToken)) {
                            host.refocusComposer(keyboardAtSend);
                        }
                    });
                }
            }
            @Override public void onPromptRejected() {
                // Ends the turn as failed without appending any message.
                if (listenerActive(epoch, agentToken)) {
                    PiTurnGate.Turn turn = turnGate.current();
                    if (turn != null) {
                        finishTurn(turn, true);
                    }
                }
            }
            @Override public void onTurnStopped(String message) {
                // Fails the turn with the session's own message appended.
                if (listenerActive(epoch, agentToken)) {
                    PiTurnGate.Turn turn = turnGate.current();
                    if (turn != null) {
                        failTurn(turn, message);
                    }
                }
            }
            @Override public void onProcessEnded() {
                // A process that ends mid-turn fails the turn without a message; the next send
                // finds the session dead and starts a new one.
                if (listenerActive(epoch, agentToken)) {
                    PiTurnGate.Turn turn = turnGate.current();
                    if (turn != null) {
                        finishTurn(turn, true);
                    }
                }
            }
            @Override public void onUiRequest(final PiSession.UiRequest request) {
                // Dialogs are built only on the UI thread, and only while this listener is still
                // current there.
                if (listenerActive(epoch, agentToken)) {
                    host.runOnUiThread(() -> {
                        if (listenerActive(epoch, agentToken)) {
                            showUiRequest(request);
                        }
                    });
                }
            }
            @Override public void onStats(String formatted) {
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken, "\n" + formatted + "\n",
                            0xFF888888, false);
                }
            }

            @Override public void onForkPoints(final List<Object[]> points) {
                if (listenerActive(epoch, agentToken)) {
                    host.runOnUiThread(() -> {
                        if (listenerActive(epoch, agentToken)) {
                            showForkPoints(points);
                        }
                    });
                }
            }

            @Override public void onTree(String formatted) {
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken, "\n" + formatted + "\n",
                            0xFF888888, false);
                }
            }

            @Override public void onSessionInfo(final String id, final String name) {
                // The session may report a different id, and the panel adopts and persists it. On
                // a change it notes the new id and reloads history from that session's file, but
                // only when nothing is running, so a live stream is not replaced.
                if (!listenerActive(epoch, agentToken) || id == null
                        || id.isEmpty()) {
                    return;
                }
                host.runOnUiThread(() -> {
                    if (!listenerActive(epoch, agentToken)) {
                        return;
                    }
                    boolean changed = !id.equals(sessionId);
                    sessionId = id;
                    if (name != null && !name.isEmpty()) {
                        sessionName = name;
                    }
                    host.uiPrefs().edit().putString("pi_session", sessionId).apply();
                    updateSessionRow();
                    if (changed) {
                        appendAgentFrom(epoch, agentToken, "\n[session: " + id + "]\n",
                                0xFF888888, false);
                        // Reloading waits for an idle session with no reserved turn and no pending
                        // switch; otherwise the transcript keeps the old view until the next load.
                        if ((agent == null || !agent.isBusy())
                                && turnGate.current() == null
                                && !pickerSwitchPending) {
                            loadHistory();
                        }
                    }
                });
            }
            @Override public void onCompaction(String summary, long tokensBefore) {
                // tokensBefore is shown as reported; the summary text, when present, is appended
                // as a thinking entry.
                if (listenerActive(epoch, agentToken)) {
                    appendAgentFrom(epoch, agentToken,
                            "\n[context compacted — " + tokensBefore
                            + " tokens before]\n", 0xFF888888, false);
                    if (summary != null && !summary.isEmpty()) {
                        appendAgentFrom(epoch, agentToken, summary + "\n", 0xFF888888, true);
                    }
                }
            }
        };
    }

    /** Offer the default model once per request when no provider serves the chosen one.
     *  A live turn switches after it settles; otherwise the last prompt is re-sent if the
     *  offer is still valid. Returns whether an offer was made. */
    private boolean offerFallbackIfPossible() {
        // Format.shouldOfferFallback decides from the once-per-request flag, the current and
        // default models, and whether there is a prompt to resend. The dialog captures the turn,
        // session and prompt now. On accept, a still-live turn gets fallbackModel for onSettled;
        // otherwise turnGate.canStartFallback must confirm nothing changed before the prompt is
        // resent with the default model.
        final String fb = host.defaultModel();
        if (!Format.shouldOfferFallback(
                fallbackOffered, model, fb,
                lastPrompt != null && !lastPrompt.isEmpty())) {
            return false;
        }
        fallbackOffered = true;
        PiTurnGate.Turn turn = turnGate.current();
        // Captured so that an accept after a session switch is seen as an expired offer.
        String startingSession = sessionId;
        String offeredPrompt = lastPrompt;
        host.runOnUiThread(() -> new AlertDialog.Builder(ctx)
                .setTitle("No provider for " + model)
                .setMessage("No provider is serving that model right now.\n\n"
                        + "Use the default private model " + fb + " instead?")
                .setPositiveButton("Use " + fb, (d, w) -> {
                    // A turn still in flight only records the fallback; onSettled sends it once
                    // the turn finishes.
                    if (turn != null
                            && turnGate.owns(turn)
                            && !turn.cancelled) {
                        turn.fallbackModel = fb;
                        appendEntry(Transcript.SYSTEM,
                                "\nUsing " + fb + " after this turn\n");
                        return;
                    }
                    if (!turnGate.canStartFallback(turn,
                            startingSession, sessionId)
                            || offeredPrompt == null
                            || offeredPrompt.isEmpty()) {
                        appendEntry(Transcript.SYSTEM,
                                "\nFallback offer expired; send the request again.\n");
                        return;
                    }
                    appendEntry(Transcript.SYSTEM,
                            "\nUsing " + fb + "\n");
                    setModelAndPrompt(fb, offeredPrompt);
                })
                .setNegativeButton("Cancel", null)
                .show());
        return true;
    }

    /** Present a Pi extension UI request and reply through the agent. */
    private void showUiRequest(final PiSession.UiRequest req) {
        // Replies always go through the agent field as it is when a button is tapped. A select
        // with options lists them; input and editor ask for text, editor being multi-line;
        // anything else becomes an approve or deny dialog. The Cancel buttons pass true as the
        // third argument with a null value, and only Approve passes true as the second.
        if (agent == null) return;
        if ("select".equals(req.method) && req.options != null && !req.options.isEmpty()) {
            final String[] opts = req.options.toArray(new String[0]);
            new AlertDialog.Builder(ctx)
                    .setTitle(req.title.isEmpty() ? "Select" : req.title)
                    .setItems(opts, (d, which) -> agent.respondUi(req.id, false,
                            false, opts[which]))
                    .setNegativeButton("Cancel", (d, w) -> agent.respondUi(
                            req.id, false, true, null))
                    .show();
        } else if ("input".equals(req.method) || "editor".equals(req.method)) {
            final EditText edit = new EditText(ctx);
            // Only editor requests get the multi-line, four-line, top-aligned field; input keeps
            // the default EditText.
            if ("editor".equals(req.method)) {
                edit.setSingleLine(false);
                edit.setMinLines(4);
                edit.setGravity(Gravity.TOP | Gravity.START);
            }
            Ui.showTextDialog(new AlertDialog.Builder(ctx)
                    .setTitle(req.title.isEmpty() ? "Input" : req.title)
                    .setView(edit)
                    .setPositiveButton("OK", (d, w) -> agent.respondUi(
                            req.id, false, false, edit.getText().toString()))
                    .setNegativeButton("Cancel", (d, w) -> agent.respondUi(
                            req.id, false, true, null))
                    .create(), edit);
        } else {
            // confirm / notify / unknown.
            new AlertDialog.Builder(ctx)
                    .setTitle(req.title.isEmpty() ? "Approve?" : req.title)
                    .setMessage(req.message)
                    .setPositiveButton("Approve", (d, w) -> agent.respondUi(req.id, true, false, null))
                    .setNegativeButton("Deny", (d, w) -> agent.respondUi(req.id, false, false, null))
                    .show();
        }
    }
}
