package xyz.jallevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat experience as one self-contained panel. It renders its own tab subtree —
 * session row, transcript log, privacy strip, and composer — and owns turn lifecycle:
 * reasoning, balance preflight + insufficient-balance handling, artifact save,
 * session switching, session naming, and balance hints.
 */
final class ChatPanel {

    /** The services a panel needs from its host. */
    interface Host {
        Context context();

        void runOnUiThread(Runnable r);

        int rootPadH();

        void ensureDaemon() throws Exception;

        SharedPreferences uiPrefs();

        /** Server-confirmed evidence for this exact model and request. */
        boolean attestationConfirmed(String model, long requestStartedAtMs);

        void routeLogsToMonitor();

        /** Held across a turn. */
        void beginBackgroundWork();

        void endBackgroundWork();

        void showModelPicker();

        void openAttestation();

        void insufficientBalance();

        void showBalance(String body);

        void walletBalanceChanged();

        /** Called before the stale-routing retry. */
        void repairCatalogNow();

        void append(String line);

        boolean keyboardUp();

        /** If the keyboard was up at send time, put focus + insertion point back in the composer. */
        void refocusComposer(boolean keyboardWasUp);

        String defaultModel();

        /** Save one named exchange artifact. */
        void saveArtifact(String content, String displayName);
    }

    private final Host host;
    private final Context ctx;
    private final Transcript transcript;

    private final LinearLayout root;
    private final TextView sessionRow;
    private final ScrollView scroll;
    private final TextView log;
    private final LinearLayout topBar;
    private final PrivacyStrip strip;
    private final FrameLayout inputRow;
    private final EditText input;
    private final Button sendButton;
    private Button saveButton;
    private TextView walletHint;
    private String model;

    private Chat session;
    /** The chat the running turn answers; its reply goes there even if another chat is open. */
    private Chat turnChat;
    private String lastPrompt;
    private String lastUser, lastReply;
    private boolean saveRevealed = false, verifiedThisRequest;
    /** Total wallet balance; -1 until known. */
    private long walletSats = -1;

    private boolean keyboardAtSend;
    private volatile boolean busy = false;
    private volatile boolean aborted = false;
    private volatile boolean backgroundLease = false;
    private boolean renderPosted;
    private boolean fallbackOffered = false;
    private boolean continuedOnce = false;
    private final HttpProbe.Cancel cancel = new HttpProbe.Cancel();

    /** Wallet content clearing blocks turns and invalidates every async completion. */
    private final ContentClearGate clearGate = new ContentClearGate();

    /** When the current /chat/completions request started (matched against attestation evidence). */
    private volatile long requestStartedAt;
    /** Whether this tab holds the private attestation slot. */
    private volatile boolean privateClaimed;
    /** True from a reply until its attestation settles. */
    private volatile boolean attestationPending;
    private boolean attestationReady;

    ChatPanel(Host host) {
        this.host = host;
        this.ctx = host.context();
        this.transcript = new Transcript(ctx);

        // Tab root
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 8, 0, 0);

        int padH = host.rootPadH();
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The negative margins cancel the host's horizontal padding so the tab spans the full
        // width. Each child adds padH back itself.
        rootLp.leftMargin = -padH;
        rootLp.rightMargin = -padH;
        root.setLayoutParams(rootLp);

        // Session row — tap to open chat menu
        sessionRow = new TextView(ctx);
        sessionRow.setTextSize(13);
        sessionRow.setPadding(padH, 6, padH, 6);
        sessionRow.setOnClickListener(v -> menu());
        sessionRow.setVisibility(View.GONE);
        root.addView(sessionRow);

        // Scrollable transcript log
        scroll = new ScrollView(ctx);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        scroll.setFillViewport(true);

        LinearLayout logContainer = new LinearLayout(ctx);
        logContainer.setOrientation(LinearLayout.VERTICAL);
        // Taps on empty transcript space move focus into the composer.
        logContainer.setClickable(true);
        logContainer.setFocusable(false);
        logContainer.setFocusableInTouchMode(false);
        logContainer.setOnClickListener(v -> focusInput());
        scroll.addView(logContainer);

        log = Ui.bodyText(ctx);
        log.setPadding(padH, 4, padH, 4);
        transcript.setView(log);
        logContainer.addView(log);

        root.addView(scroll);

        // Privacy strip (top bar)
        topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(padH, 0, padH, 0);

        TextView sessionButton = new TextView(ctx);
        sessionButton.setTextSize(15);
        sessionButton.setSingleLine(true);
        sessionButton.setEllipsize(TextUtils.TruncateAt.END);
        sessionButton.setGravity(Gravity.CENTER_VERTICAL);
        sessionButton.setMinHeight(Ui.dp(ctx, 44));
        sessionButton.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView modelButton = new TextView(ctx);
        modelButton.setTextSize(15);
        modelButton.setSingleLine(true);
        modelButton.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        modelButton.setEllipsize(TextUtils.TruncateAt.END);
        modelButton.setGravity(Gravity.START);
        modelButton.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        modelButton.setMinHeight(Ui.dp(ctx, 44));
        modelButton.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(ctx, 165), LinearLayout.LayoutParams.WRAP_CONTENT));

        topBar.addView(sessionButton);
        topBar.addView(modelButton);
        // This is inserted at index 0, above the session row, and is also handed to the host
        // through modelBar().
        root.addView(topBar, 0); // first in the tab, above the transcript

        strip = new PrivacyStrip(sessionButton, modelButton,
                host::showModelPicker, host::openAttestation);

        // Input row
        inputRow = new FrameLayout(ctx);

        input = new EditText(ctx);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        input.setHorizontallyScrolling(false);
        input.setBackground(null);
        input.setTextSize(15);
        input.setTypeface(Typeface.DEFAULT);
        input.setTextColor(0xFFEDE7DD);
        // The large right padding keeps typed text clear of the send button (14 dp margin) and the
        // save button (52 dp margin) that overlay the field.
        input.setPadding(padH, 4, Ui.dp(ctx, 104), 4);
        input.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputRow.addView(input);

        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // As the composer grows, the view follows it so the text being typed stays visible.
            @Override public void afterTextChanged(android.text.Editable s) { followTail(); }
        });

        sendButton = Ui.arrowButton(ctx);
        sendButton.setTextSize(22);
        sendButton.setMinWidth(Ui.dp(ctx, 44));
        sendButton.setMinimumWidth(Ui.dp(ctx, 44));
        sendButton.setMinHeight(Ui.dp(ctx, 44));
        sendButton.setMinimumHeight(Ui.dp(ctx, 44));
        sendButton.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 2));
        sendButton.setOnClickListener(v -> startPrompt());
        sendButton.setOnLongClickListener(v -> {
            // Long-press toggles the save button only when a reply exists. Returning false leaves
            // the press unconsumed.
            if (lastReply != null && !lastReply.isEmpty()) {
                saveRevealed = !saveRevealed; // long-press toggles reveal of save button
                updateSave();
                return true;
            }
            return false;
        });
        FrameLayout.LayoutParams sendLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        sendLp.rightMargin = Ui.dp(ctx, 14);
        inputRow.addView(sendButton, sendLp);

        // Save button — sits to the left of send, long-press send to reveal
        saveButton = Ui.flatButton(ctx, "\u2913");
        saveButton.setTextSize(16);
        saveButton.setTextColor(0xFFA79C8E);
        saveButton.setContentDescription("Save as file");
        saveButton.setMinWidth(Ui.dp(ctx, 44));
        saveButton.setMinimumWidth(Ui.dp(ctx, 44));
        saveButton.setMinHeight(Ui.dp(ctx, 44));
        saveButton.setMinimumHeight(Ui.dp(ctx, 44));
        saveButton.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 2), Ui.dp(ctx, 10), Ui.dp(ctx, 2));
        saveButton.setOnClickListener(v -> { saveRevealed = false; updateSave(); saveArtifact(); });
        FrameLayout.LayoutParams saveLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        saveLp.rightMargin = Ui.dp(ctx, 52);
        inputRow.addView(saveButton, saveLp);
        saveButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams irLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        irLp.leftMargin = padH;
        irLp.rightMargin = padH;
        inputRow.setLayoutParams(irLp);
        inputRow.setMinimumHeight(Ui.dp(ctx, 44));

        // Wallet hint — shown inside the scroll above the input row
        walletHint = new TextView(ctx);
        walletHint.setTextSize(13);
        walletHint.setTextColor(0xFFA79C8E);
        walletHint.setPadding(padH, 0, padH, Ui.dp(ctx, 6));
        walletHint.setText("No sats yet \u2014 Wallet \u2192 Receive to top up");
        walletHint.setVisibility(View.GONE);
        // The hint sits inside the scrolling container, just above the composer, so it scrolls
        // with the transcript.
        logContainer.addView(walletHint);

        logContainer.addView(inputRow);

        // Restore session and render.
        loadSession();
        renderHistory();
        updateSessionRow();
        renderStrip("idle");
    }

    // ── accessors ─────────────────────────────────────────────────────

    /** The complete model/session/status/attestation strip supplied as the app top bar. */
    View modelBar() { return topBar; }

    View view() { return root; }

    EditText composer() { return input; }

    ScrollView scrollView() { return scroll; }

    TextView logView() { return log; }

    String model() { return model; }

    boolean isBusy() { return busy; }

    void cancelTurn() {
        // This only acts while a turn is busy. A later empty send can then resume the stopped
        // prompt.
        if (busy) { aborted = true; cancel.abort(); }
    }

    // ── strip + model ─────────────────────────────────────────────────

    /** Drive the strip from server-derived facts. The caller supplies the raw outcome only
     *  to remember whether THIS request produced server-confirmed evidence. */
    void renderStrip(String state) {
        // "attested" sets the per-request flag, and idle/attesting/routing clear it. Any other
        // state (done, error, stopped, unavailable, incomplete) keeps the current value.
        if ("attested".equals(state)) {
            verifiedThisRequest = true;
        } else if ("idle".equals(state) || "attesting".equals(state) || "routing".equals(state)) {
            verifiedThisRequest = false; // a fresh request starts unverified
        }
        // Idle shows "ready" only when attestation is ready and the selected model is attested.
        String effective = "idle".equals(state) && attestationReady
                && Format.isAttested(model) ? "ready" : state;
        strip.render(model, effective, verifiedThisRequest);
    }

    void onAttestationReady() {
        attestationReady = true;
        if (strip.idle()) renderStrip("idle");
    }

    /** A /attestation response may confirm routing only if it is for the model this tab
     *  has selected and was issued no earlier than 2 s before this request's send began.
     *  A response with no timestamp matches on model alone. */
    boolean attestationMatches(String requestedModelId, long respondedAtEpochS) {
        if (requestedModelId != null && !requestedModelId.isEmpty() && !requestedModelId.equals(model)) {
            return false;
        }
        return respondedAtEpochS <= 0 || respondedAtEpochS * 1000 >= requestStartedAt - 2_000;
    }

    void setModel(String m) {
        model = m;
        if (session != null) {
            session.model = model;
            saveSession(session);
        }
        // The choice is saved both on the session and as the default for new sessions. The strip
        // returns to idle for the new model.
        host.uiPrefs().edit().putString("chat_model", model).apply();
        renderStrip("idle");
    }

    // ── chat menu ────────────────────────────────────────────────────

    /** One menu for every chat action. */
    void menu() {
        Ui.actionSheetOverIme(ctx, "Chat \u00b7 " + Chat.title(session),
                new String[]{"New chat\u2026", "Switch chat\u2026", "Rename chat\u2026",
                        "Delete chat\u2026", "Save to file\u2026"},
                which -> {
                    if (which == 0) newChat();
                    else if (which == 1) showChatList();
                    else if (which == 2) renameChat();
                    else if (which == 3) deleteChat();
                    else saveArtifact();
                });
    }

    // ── session persistence ───────────────────────────────────────────

    private void loadSession() {
        SharedPreferences p = host.uiPrefs();
        model = p.getString("chat_model", host.defaultModel());
        String currentId = p.getString("chat_id", null);
        session = ChatStore.load(ctx, currentId);
        // If the stored chat_id no longer loads, a new chat is created. A session's own non-empty
        // model overrides the saved chat_model preference.
        if (session == null) {
            session = ChatStore.create(ctx, model);
        } else if (session.model != null && !session.model.isEmpty()) {
            model = session.model;
        }
        // This is written back so the id always names a session that exists.
        p.edit().putString("chat_id", session.id).apply();
    }

    /** The session row names the conversation so it is discoverable as a control. */
    private void updateSessionRow() {
        if (session != null) {
            sessionRow.setText("Chat: " + Chat.title(session) + "   \u00b7   tap for menu");
        }
    }

    private void renderHistory() {
        host.runOnUiThread(() -> {
            transcript.clear();
            lastUser = lastReply = null;
            for (Chat.Msg m : session.messages) {
                boolean prompt = "user".equals(m.role);
                // Any role other than "user" counts as a reply. After the loop, lastUser and
                // lastReply hold the newest of each.
                if (prompt) lastUser = m.content; else lastReply = m.content;
                transcript.append(prompt ? Transcript.USER : Transcript.ASSISTANT, m.content + "\n\n");
            }
            log.setText(transcript.text());
            updateComposer();
            updateSave();
            followTail();
        });
    }

    private void newChat() {
        session = ChatStore.create(ctx, model);
        host.uiPrefs().edit().putString("chat_id", session.id).apply();
        updateSessionRow();
        renderHistory();
    }

    /** Wallet content reset completed. Load a fresh durable empty transcript and reset
     *  the turn state. */
    void resetAfterClear() {
        // A fresh empty session replaces the current one before the gate reopens.
        session = ChatStore.create(ctx, model);
        host.uiPrefs().edit().putString("chat_id", session.id).apply();
        releasePrivate();
        lastPrompt = lastUser = lastReply = null;
        aborted = false;
        busy = false;
        updateSessionRow();
        renderHistory();
        updateSave();
        Ui.sendState(sendButton, false);
        // The gate is finished last, after every piece of turn state is reset, so no completion or
        // new send can see a half-reset panel.
        clearGate.finish();
    }

    void beginClear() {
        // The gate closes before the abort, so the cancelled worker's completions fail their
        // generation check instead of writing into content that is being cleared.
        clearGate.begin();
        aborted = true;
        cancel.abort();
        Ui.sendState(sendButton, false);
    }

    void cancelClear() {
        aborted = false;
        // Unlike resetAfterClear(), the session is kept. Only the turn flags are reset before the
        // gate reopens.
        busy = false;
        clearGate.finish();
        Ui.sendState(sendButton, false);
    }

    private void loadChats(java.util.function.Consumer<java.util.List<Chat>> cb) {
        new Thread(() -> {
            java.util.List<Chat> list = ChatStore.list(ctx);
            host.runOnUiThread(() -> cb.accept(list));
        }, "chat-list").start();
    }

    private String[] chatLabels(java.util.List<Chat> list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            labels[i] = (list.get(i).id.equals(session.id) ? "\u25cf " : "   ") + Chat.title(list.get(i));
        return labels;
    }

    private void deleteChat() {
        loadChats(list -> {
            if (list.isEmpty()) { toast("No chats yet."); return; }
            String[] labels = chatLabels(list);
            Ui.multiSelect(ctx, "Delete chats", labels, selected -> {
                java.util.List<Chat> victims = new java.util.ArrayList<>();
                for (Integer i : selected) victims.add(list.get(i));
                confirmDeleteChats(victims);
            }, () -> toast("Nothing selected"));
        });
    }

    /** A delete is irreversible, so name exactly what goes. */
    private void confirmDeleteChats(java.util.List<Chat> victims) {
        StringBuilder names = new StringBuilder();
        int shown = Math.min(victims.size(), 8);
        for (int i = 0; i < shown; i++) names.append("\n• ").append(Chat.title(victims.get(i)));
        // For example, 11 selected chats list 8 names followed by "…and 3 more".
        if (victims.size() > shown) names.append("\n• …and ").append(victims.size() - shown).append(" more");
        new AlertDialog.Builder(ctx)
                .setTitle("Delete " + victims.size() + " chat" + (victims.size() == 1 ? "?" : "s?"))
                .setMessage("This cannot be undone." + names)
                .setPositiveButton("Delete", (d, w) -> {
                    boolean currentGone = false;
                    for (Chat c : victims) {
                        ChatStore.delete(ctx, c.id);
                        if (c.id.equals(session.id)) currentGone = true;
                    }
                    // Deleting the open chat replaces it with a fresh one, so session never points
                    // at a deleted id.
                    if (currentGone) {
                        session = ChatStore.create(ctx, model);
                        host.uiPrefs().edit().putString("chat_id", session.id).apply();
                        updateSessionRow();
                        renderHistory();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showChatList() {
        loadChats(list -> {
            if (list.isEmpty()) { toast("No chats yet."); return; }
            String[] labels = chatLabels(list);
            new AlertDialog.Builder(ctx)
                    .setTitle("Switch chat")
                    .setItems(labels, (d, w) -> switchChat(list.get(w)))
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void switchChat(Chat c) {
        session = c;
        // An empty stored model keeps the panel's current model.
        if (session.model != null && !session.model.isEmpty()) {
            model = session.model;
        }
        host.uiPrefs().edit().putString("chat_id", session.id).apply();
        updateSessionRow();
        renderStrip("idle");
        renderHistory();
    }

    private void renameChat() {
        EditText nameIn = new EditText(ctx);
        if (session.name != null && !session.name.isEmpty()) nameIn.setText(session.name);
        Ui.showTextDialog(new AlertDialog.Builder(ctx)
                .setTitle("Rename chat")
                .setView(nameIn)
                .setPositiveButton("Rename", (d, w) -> {
                    session.name = nameIn.getText().toString().trim();
                    saveSession(session);
                    updateSessionRow();
                })
                .setNegativeButton("Cancel", null)
                .create(), nameIn);
    }

    // ── prompt lifecycle ──────────────────────────────────────────────

    private void startPrompt() {
        if (!clearGate.accepting(clearGate.snapshot())) { toast("Wait for content clearing to finish."); return; }
        // While a turn runs, the send button acts as Stop. It only flags the abort and cancels the
        // HTTP token; the worker reports "stopped".
        if (busy) { aborted = true; cancel.abort(); return; } // Busy → Stop
        String prompt = input.getText().toString().trim();
        if (prompt.isEmpty()) {
            // An empty composer after a stop resends lastPrompt without adding another user
            // message. That message was already stored by sendPrompt().
            if (aborted && lastPrompt != null && !lastPrompt.isEmpty()) {
                beginPrompt(); // Stop → Resume
                return;
            }
            toast("Type a question first."); return;
        }
        // The balance preflight runs off the UI thread: it may have to start the daemon.
        gateThenSend(prompt);
    }

    /** Run the balance preflight, then send. A blocked send lands the user on the insufficient
     *  balance screen. */
    private void gateThenSend(String prompt) {
        long clearGeneration = clearGate.snapshot();
        new Thread(() -> {
            long funded = -1;
            try {
                host.ensureDaemon();
                funded = WalletHint.combine(
                        ResetFunds.walletSats(),
                        ResetFunds.escrowSats());
            } catch (Throwable ignored) {
                // No reading: the send goes ahead and the router decides.
            }
            final long funds = funded;
            host.runOnUiThread(() -> {
                // The balance check ran on a worker. If a clear began meanwhile, the send is
                // dropped silently.
                if (!clearGate.accepting(clearGeneration)) return;
                // Only a reading of exactly zero blocks the send. A failed reading leaves funds at
                // -1, and the request goes to the router, which may still answer 402.
                if (funds == 0) {
                    input.setHint("Insufficient wallet balance \u2014 top up in Wallet");
                    renderStrip("error");
                    host.insufficientBalance();
                } else {
                    sendPrompt(prompt);
                }
            });
        }, "chat-balance-gate").start();
    }

    private void sendPrompt(String prompt) {
        // A second tap's preflight finds the first one's turn running and sends nothing.
        if (busy) return;
        // This is a quick early refusal before the prompt is stored. beginPrompt() still does the
        // actual claim.
        if (privateBlocked()) {
            toast("A private request is already in flight. Wait for it to finish.");
            return;
        }
        // The fallback offer is allowed once per typed prompt. Resume and retry go through
        // beginPrompt() and do not reset it.
        fallbackOffered = false;
        // Render the prompt optimistically; beginPrompt() will manage busy state.
        keyboardAtSend = host.keyboardUp();
        // The prompt is persisted before any network call, so it survives a failed or stopped
        // turn. lastPrompt is kept for Resume and Retry.
        session.messages.add(new Chat.Msg("user", prompt));
        saveSession(session);
        host.routeLogsToMonitor();
        lastPrompt = prompt;
        lastUser = prompt;
        input.setText("");

        appendChat(prompt + "\n\n", 0xFFAAAAAA);
        updateSessionRow();
        beginPrompt();
    }

    /** Start a turn for the last prompt. */
    private void beginPrompt() {
        if (lastPrompt == null) return;
        if (!clearGate.accepting(clearGate.snapshot())) return;
        long now = System.currentTimeMillis();
        // The slot is claimed before busy is set. If the claim fails, the turn never starts and no
        // state changes.
        if (!claimPrivate(now)) {
            toast("A private request is already in flight. Wait for it to finish.");
            return;
        }
        aborted = false;
        continuedOnce = false;
        busy = true;
        // A Resume or Retry that starts while a lease is still held does not begin a second one.
        if (!backgroundLease) {
            backgroundLease = true;
            host.beginBackgroundWork();
        }
        // The same timestamp is used for the slot claim and for attestation matching, so evidence
        // is compared against this exact send.
        requestStartedAt = now;
        turnChat = session;
        renderStrip(Format.isAttested(model) ? "attesting" : "routing");
        Ui.sendState(sendButton, true);

        // Put focus and the cursor back at the end of the composer.
        input.postDelayed(() -> {
            input.requestFocus();
            input.setSelection(input.getText().length());
        }, 80);

        // The worker captures the clear generation at start. Every later completion is checked
        // against it.
        long clearGeneration = clearGate.snapshot();
        new Thread(() -> runPrompt(clearGeneration), "real-prompt").start();
    }

    private void runPrompt(long clearGeneration) {
        try {
            host.ensureDaemon();
            HttpProbe.Result res = postChat();
            if (!clearGate.accepting(clearGeneration)) return;
            // A 402 or insufficient_balance response ends the turn on the balance screen before
            // the stale-routing retry. A retry cannot fix funding.
            if (insufficient(res)) return;
            // Stale routing: repair the catalog once and retry.
            if (res.code != 200 && Format.isStaleRouting(res.body)) {
                host.append("No provider for " + model + " — refreshing routes, then retrying…");
                host.repairCatalogNow();
                res = postChat();
                if (insufficient(res)) return;
            }
            if (res.code == 200) {
                handleReply(res, clearGeneration);
                return;
            }
            boolean providerUnavailable = Format.isStaleRouting(res.body);
            // Cleared here, and in insufficient() and handleReply(), so that a later empty send is
            // not taken as a Resume of a turn that already finished.
            aborted = false;
            if (!providerUnavailable) {
                String msg = "\nHTTP " + res.code + ": " + res.body + "\n\n";
                appendChat(msg, 0xFFFF6B6B);
                if (DaemonErrors.isProviderProxyError(res.code, res.body))
                    appendChat(DaemonErrors.providerProxyAdvice() + "\n\n", 0xFFC98A2F);
                else if (DaemonErrors.isSocketClosed(res.code, res.body))
                    appendChat(DaemonErrors.socketAdvice() + "\n\n", 0xFFC98A2F);
                else if (DaemonErrors.isAllProvidersFailed(res.code, res.body))
                    appendChat(DaemonErrors.providersAdvice() + "\n\n", 0xFFC98A2F);
                host.runOnUiThread(() -> renderStrip("error"));
                return;
            }
            // Still stale after one automatic retry: offer the fallback/default model
            // instead of printing the provider's routing diagnostic as the assistant's reply.
            if (offerFallbackIfPossible()) return;
            appendChat("\nNo provider is serving " + model + " right now — it may be down or unverified.\n\n",
                    0xFFC98A2F);
            host.runOnUiThread(() -> renderStrip("unavailable"));
        } catch (Throwable t) {
            if (!clearGate.accepting(clearGeneration)) return;
            if (aborted) {
                host.runOnUiThread(() -> { appendChat("stopped\n\n", 0xFF888888); renderStrip("stopped"); });
            } else {
                String es = t.getClass().getSimpleName() + ": " + t.getMessage();
                if (DaemonErrors.isTransientConnection(es)) {
                    host.runOnUiThread(() -> {
                        appendChat("\n" + DaemonErrors.transientConnectionAdvice() + "\n\n", 0xFFC98A2F);
                        renderStrip("unavailable");
                        offerTransientRetry();
                    });
                } else {
                    host.runOnUiThread(() -> { appendChat("\nERROR: " + es + "\n", 0xFFFF6B6B); renderStrip("error"); });
                }
            }
        } finally {
            // The finally block runs on every exit, including the early returns after a clear or a
            // balance refusal. The background lease is ended exactly once per turn, paired with
            // the guarded begin in beginPrompt().
            if (backgroundLease) { backgroundLease = false; host.endBackgroundWork(); }
            // Release the private slot unless an attestation check still holds it.
            if (!attestationPending) releasePrivate();
            // If a clear began during the turn, busy and the send button are left alone.
            // resetAfterClear() or cancelClear() resets them, so this stale worker cannot
            // re-enable sending in the middle of a clear.
            if (clearGate.accepting(clearGeneration)) {
                busy = false;
                host.runOnUiThread(() -> Ui.sendState(sendButton, false));
                // The composer is refocused only after a turn that was not stopped by the user.
                if (!aborted) host.runOnUiThread(() -> host.refocusComposer(keyboardAtSend));
            }
        }
    }

    /** No provider serves the selected model. Offer the default model once; a second miss
     *  must say so plainly instead of looping through the same failing request. Returns true
     *  when this miss was answered with a fallback offer instead of a plain message. */
    private boolean offerFallbackIfPossible() {
        String fallback = host.defaultModel();
        if (!Format.shouldOfferFallback(fallbackOffered, model, fallback,
                lastPrompt != null && !lastPrompt.isEmpty())) return false;
        fallbackOffered = true;
        host.runOnUiThread(() -> new AlertDialog.Builder(ctx)
                .setTitle("No provider for " + model)
                .setMessage("No provider is serving that model right now.\n\n"
                        + "Use the default private model " + fallback + " instead?")
                .setPositiveButton("Use " + fallback, (d, w) -> {
                    setModel(fallback);
                    appendChat("\nUsing " + fallback + "\n\n", 0xFF7B7266);
                    beginPrompt();
                })
                .setNegativeButton("Cancel", null)
                .show());
        return true;
    }

    /** A transient network error interrupted the turn. Offer to resend the last prompt. */
    private void offerTransientRetry() {
        new AlertDialog.Builder(ctx)
                .setTitle("Connection dropped")
                .setMessage(DaemonErrors.transientConnectionAdvice())
                .setPositiveButton("Retry", (d, w) -> beginPrompt())
                .setNegativeButton("Not now", null)
                .show();
    }

    private HttpProbe.Result postChat() throws Exception {
        return HttpProbe.postJson(DaemonManager.BASE_URL + "/v1/chat/completions", buildPayload(), 10000, 120000, cancel);
    }

    /** Router insufficient-balance response. Returns true — and opens the balance screen —
     *  on this one message, because it is a funding problem no retry can fix and must not look
     *  like a provider outage. */
    private boolean insufficient(HttpProbe.Result res) {
        // This returns true when the status is 402, or when the body mentions insufficient_balance
        // in any letter case, whatever the status.
        if (res.code != 402
                && (res.body == null || !res.body.toLowerCase(java.util.Locale.ROOT).contains("insufficient_balance"))) {
            return false;
        }
        aborted = false;
        host.runOnUiThread(() -> {
            input.setHint("Insufficient wallet balance — top up in Wallet");
            renderStrip("error");
            host.insufficientBalance();
        });
        return true;
    }

    /** Record a successful reply and request attestation confirmation. It only runs after
     *  an accepted in-flight HTTP result. */
    private void handleReply(HttpProbe.Result res, long clearGeneration) throws Exception {
        Reply reply = parseReply(res.body);
        if (!clearGate.accepting(clearGeneration)) return;
        aborted = false;
        if (!reply.reasoning.isEmpty()) appendThinking(reply.reasoning + "\n\n");
        if (reply.content.isEmpty()) {
            reply = continueOnce(reply, clearGeneration); // one continuation, if it fits
            if (!clearGate.accepting(clearGeneration)) return;
        }
        if (reply.content.isEmpty()) {
            boolean exhausted = ChatContinue.budgetExhausted(reply.finishReason, reply.content);
            host.append("Model returned no final content"
                    + (exhausted ? " (token budget exhausted during reasoning)"
                    : reply.reasoning.isEmpty() ? "; raw body follows" : " (reasoning only)"));
            if (reply.reasoning.isEmpty()) {
                host.append(res.body.length() > 500 ? res.body.substring(0, 500) : res.body);
            }
            appendChat(exhausted
                    ? "\n(no final answer — the token budget ran out during reasoning)\n\n"
                    : reply.reasoning.isEmpty()
                    ? "\n(no content returned by the model)\n\n"
                    : "\n(no final answer — the model returned reasoning only)\n\n",
                    0xFFC98A2F);
            host.runOnUiThread(() -> renderStrip("incomplete"));
            return;
        }
        host.runOnUiThread(() -> input.setHint(""));
        final Reply answer = reply;
        final Chat asking = turnChat;
        // The assistant message is added to the chat that asked and persisted only if no clear
        // has begun since the turn started. If runIfCurrent refuses, or the generation moved after
        // it ran, the reply is dropped before any balance or transcript update.
        if (!clearGate.runIfCurrent(clearGeneration, () -> {
            asking.messages.add(new Chat.Msg("assistant", answer.content));
            saveSession(asking);
        }) || !clearGate.accepting(clearGeneration)) {
            return;
        }

        // Refresh the balance after the paid reply; a failed refresh still shows the saved answer.
        try {
            HttpProbe.Result bal = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
            host.showBalance(bal.body);
            host.walletBalanceChanged();
        } catch (Exception ignored) {
        }
        // Another chat was opened meanwhile: the reply is saved in its own chat, not shown here.
        if (asking != session) return;

        // lastReply changes only after the reply is persisted, so the save button and long-press
        // reveal never point at an unsaved answer.
        lastReply = reply.content;
        host.runOnUiThread(this::updateSave);
        appendChat(reply.content + "\n\n", 0xFFFFFFFF);

        // Attestation confirmation runs on its own worker; the private slot stays held until it settles.
        attestationPending = true;
        host.runOnUiThread(this::settleStrip);
    }

    /** When reasoning consumed the budget before any content, ask once for an answer only.
     *  Still inside the turn (busy), so it shares one balance preflight and one cancel token. */
    private Reply continueOnce(Reply first, long clearGeneration) throws Exception {
        if (!ChatContinue.shouldContinue(continuedOnce, first.finishReason, first.content)) {
            return first;
        }
        // continuedOnce is reset in beginPrompt(), so each turn allows at most one continuation
        // request.
        continuedOnce = true;
        appendChat("\n(reasoning used the whole token budget — continuing once…)\n\n", 0xFFC98A2F);
        HttpProbe.Result cont = HttpProbe.postJson(DaemonManager.BASE_URL + "/v1/chat/completions",
                buildPayload(16384, new Chat.Msg("user",
                        "Your previous reply spent its whole token budget on reasoning before "
                        + "any final answer. Answer now, as concisely as you can.")),
                10000, 120000, cancel);
        // If a clear began, or funding fails, the first reply is returned. The caller checks the
        // generation or treats its content as empty.
        if (!clearGate.accepting(clearGeneration) || insufficient(cont)) return first;
        if (cont.code != 200) {
            // Keep the first reply; the caller handles its empty content.
            appendChat("\n(continuation failed — HTTP " + cont.code + ")\n\n", 0xFFC98A2F);
            return first;
        }
        Reply second = parseReply(cont.body);
        if (!second.reasoning.isEmpty()) appendThinking(second.reasoning + "\n\n");
        return second;
    }

    /** Settle the strip after a reply. An attested model waits briefly for server-confirmed
     *  evidence; a request with no evidence stays unconfirmed rather than inventing protection. */
    private void settleStrip() {
        // A model that is not attested needs no evidence, and evidence that already arrived as
        // "attested" is not waited for again. Both cases finish the strip and free the slot
        // immediately.
        if (!Format.isAttested(model) || verifiedThisRequest) {
            renderStrip("done");
            attestationPending = false;
            releasePrivate();
            return;
        }
        long startedAt = requestStartedAt;
        String requested = model;
        new Thread(() -> {
            boolean confirmed = AttestationConfirm.waitForEvidence(4, 800,
                    () -> host != null && host.attestationConfirmed(requested, startedAt));
            host.runOnUiThread(() -> {
                // The result is discarded if a newer turn has started since this check began. The
                // later turn owns the strip and the slot.
                if (requestStartedAt != startedAt) return;
                // A model switch leaves the strip to the new model; the hold still ends.
                if (requested.equals(model)) {
                    if (confirmed) {
                        verifiedThisRequest = true;
                        renderStrip("done");
                    } else {
                        // This renders directly instead of through renderStrip(), so
                        // verifiedThisRequest stays false and the idle/"ready" mapping is bypassed.
                        strip.render(requested, "unconfirmed", false);
                    }
                }
                attestationPending = false;
                releasePrivate();
            });
        }, "attest-confirm").start();
    }

    /** A private request is blocked while another holder has the attestation slot. */
    private boolean privateBlocked() {
        return Format.isAttested(model) && AttestationSlot.heldByOther("chat");
    }

    private boolean claimPrivate(long now) {
        if (!Format.isAttested(model)) {
            privateClaimed = false;
            return true;
        }
        if (AttestationSlot.claim("chat", model, now)) {
            privateClaimed = true;
            return true;
        }
        return false;
    }

    private void releasePrivate() {
        if (privateClaimed) {
            AttestationSlot.release("chat");
            privateClaimed = false;
        }
    }

    /** Content and reasoning are read independently: the answer may be under
     *  {@code message.content} while reasoning fills {@code reasoning_content} or
     *  {@code reasoning}; the terminal status is {@code choices[0].finish_reason}. */
    private Reply parseReply(String json) {
        String reasoning = "", content = "", finish = "";
        try {
            JSONObject o = new JSONObject(json);
            JSONArray choices = o.optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                JSONObject choice = choices.optJSONObject(0);
                if (choice != null) {
                    finish = textOf(choice.opt("finish_reason"));
                    JSONObject msg = choice.optJSONObject("message");
                    if (msg != null) {
                        // Content sources are tried in this order: message.content, message.text,
                        // choice.text, then top-level content. The first non-empty one wins.
                        content = textOf(msg.opt("content"));
                        reasoning = textOf(msg.opt("reasoning_content"));
                        if (reasoning.isEmpty()) reasoning = textOf(msg.opt("reasoning"));
                        // Some OpenAI-compatible servers use `text`; it is accepted only as a content source.
                        if (content.isEmpty()) content = textOf(msg.opt("text"));
                    }
                    if (content.isEmpty()) content = textOf(choice.opt("text"));
                }
            }
            // Some OpenAI-compatible servers use top-level `content`.
            if (content.isEmpty()) content = textOf(o.opt("content"));
            // An error field becomes the content only when there is neither an answer nor
            // reasoning, so a partial reply is never replaced by an error text.
            if (content.isEmpty() && reasoning.isEmpty()) {
                String error = textOf(o.opt("error"));
                if (!error.isEmpty()) content = "Error: " + error;
            }
        } catch (Throwable ignored) {}
        return new Reply(content, reasoning, finish);
    }

    /** The result of one chat completion: the final answer, the model's reasoning, and the
     *  terminal status. `content` is empty with non-empty `reasoning` when the token budget
     *  was spent before any answer -- the chat then asks once for a continuation. */
    private static final class Reply {
        final String content;
        final String reasoning;
        final String finishReason;
        Reply(String content, String reasoning, String finishReason) {
            this.content = content;
            this.reasoning = reasoning;
            this.finishReason = finishReason;
        }
    }

    private static String textOf(Object value) {
        // JSON null, a missing key, and the literal text "null" all become "", so callers test
        // isEmpty() only.
        if (value == null || value == JSONObject.NULL) return "";
        String text = String.valueOf(value).trim();
        return "null".equals(text) ? "" : text;
    }

    private String buildPayload() {
        return buildPayload(8192, null);
    }

    /** Build one /v1/chat/completions body. `extra` is appended transiently and never stored
     *  in the session -- it exists for the continuation turn. */
    private String buildPayload(int maxTokens, Chat.Msg extra) {
        try {
            JSONObject req = new JSONObject();
            // A null model falls back to the host default for this request only. The field itself
            // is not changed.
            req.put("model", model != null ? model : host.defaultModel());
            req.put("stream", false);
            req.put("max_tokens", maxTokens);
            JSONArray msgs = new JSONArray();
            // Send the most recent 24 messages.
            int from = Math.max(0, turnChat.messages.size() - 24);
            for (int i = from; i < turnChat.messages.size(); i++) {
                Chat.Msg m = turnChat.messages.get(i);
                JSONObject msg = new JSONObject();
                msg.put("role", m.role);
                msg.put("content", m.content);
                msgs.put(msg);
            }
            // The extra message goes after the history so it is the last turn the model sees.
            if (extra != null) {
                JSONObject msg = new JSONObject();
                msg.put("role", extra.role);
                msg.put("content", extra.content);
                msgs.put(msg);
            }
            req.put("messages", msgs);
            return req.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void setWalletTotal(long total) {
        walletSats = total;
        host.runOnUiThread(this::updateWalletHint);
    }

    private void updateWalletHint() {
        if (walletHint == null) return;
        boolean show = WalletHint.shouldShow(walletSats, transcript.length());
        walletHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ── artifact ─────────────────────────────────────────────────

    private void saveArtifact() {
        if (lastReply == null || lastReply.isEmpty()) { toast("Nothing to save yet."); return; }
        EditText name = new EditText(ctx);
        name.setText(suggestedArtifactTitle());
        Ui.showTextDialog(new AlertDialog.Builder(ctx)
                .setTitle("Save exchange to file")
                .setView(name)
                .setPositiveButton("Save", (d, w) -> host.saveArtifact(
                        ChatArtifact.markdown(model, lastUser, lastReply),
                        name.getText().toString().trim()))
                .setNegativeButton("Cancel", null)
                .create(), name);
    }

    /** First line of the user's prompt, truncated — safe default file name. */
    private String suggestedArtifactTitle() {
        String base = (lastUser != null && !lastUser.isEmpty()) ? lastUser.trim() : "chat";
        int nl = base.indexOf('\n');
        if (nl >= 0) base = base.substring(0, nl);
        // The title keeps only the first line, cut to 40 characters. With no prompt it falls back
        // to "chat".
        if (base.length() > 40) base = base.substring(0, 40);
        return base;
    }

    // ── transcript rendering ─────────────────────────────────────────

    private void appendChat(String text, int color) {
        host.runOnUiThread(() -> {
            transcript.append(Transcript.kindFor(color, false), text);
            scheduleRender();
        });
    }

    private void scheduleRender() {
        // Appends are coalesced. Many appends before the next frame cause one setText, and
        // renderPosted is only touched on the UI thread.
        if (renderPosted || log == null) return;
        renderPosted = true;
        log.post(() -> {
            renderPosted = false;
            log.setText(transcript.text()); // one layout pass per frame, not per append
            updateComposer();
        });
    }

    private void appendThinking(String text) {
        host.runOnUiThread(() -> {
            transcript.append(Transcript.THINKING, text);
            scheduleRender();
        });
    }

    private void updateComposer() {
        // The composer height is unbounded while the transcript is empty and capped at 8 lines
        // after the first text.
        input.setMaxLines(transcript.length() == 0 ? Integer.MAX_VALUE : 8);
        updateWalletHint();
        keepCursor();
        followTail();
    }

    private void updateSave() {
        if (saveButton != null) {
            saveButton.setVisibility(saveRevealed && lastReply != null && !lastReply.isEmpty()
                    ? View.VISIBLE : View.GONE);
        }
    }

    /** Every path that adds text must advance the scroll. */
    private void followTail() {
        scroll.post(() -> {
            View child = scroll.getChildAt(0);
            // The offset is clamped at 0. For example, a 1800 px child in a 1200 px view scrolls
            // to 600, and content shorter than the view scrolls to 0.
            if (child != null) scroll.scrollTo(0, Math.max(0, child.getHeight() - scroll.getHeight()));
        });
    }

    /** Scroll to the end once the tab is laid out. */
    void onTabVisible() {
        scroll.postOnAnimation(this::followTail);
    }

    void trimTranscriptView() {
        transcript.trimTo(Transcript.TRIM_CHARS);
        host.runOnUiThread(this::scheduleRender);
    }

    /** Moves focus into the composer with the cursor at the END of any draft, and asks
     *  for the keyboard. */
    private void focusInput() {
        // Focusable-in-touch-mode is set first; requestFocus() in touch mode fails on a view
        // without it.
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        input.setSelection(input.getText().length());
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        followTail();
    }

    /** While the keyboard is up, keep focus in the composer with the cursor at the end. */
    private void keepCursor() {
        if (input == null || !host.keyboardUp()) return;
        input.post(() -> {
            input.requestFocus();
            input.setSelection(input.getText().length());
        });
    }

    private void toast(String message) { Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }

    private void saveSession(Chat chat) {
        // A failed save is silent data loss for a chat backup, so it must not be swallowed. The
        // toast is posted, since the prompt worker saves too.
        if (chat != null && !ChatStore.save(ctx, chat)) {
            host.runOnUiThread(() -> toast("Couldn't save this chat — the last change may not persist."));
        }
    }
}
