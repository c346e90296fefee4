/*
 * Builds and drives an Android wallet screen backed by a local daemon reached over HTTP: a balance
 * tile, a list of mints, recent transactions, a result log and Receive/Send actions. Each network
 * call runs on its own background thread after Host.ensureDaemon(), and view updates go back
 * through Host.runOnUiThread or a main-looper Handler. loadWallet() is the central refresh: it
 * reloads the mint list, NPC address, per-mint balances, recent history, API-key balance and
 * wallet status, and several mutating actions call it again afterwards. Balances and the
 * configured, active and default mint URLs live in fields shared between those threads, and
 * knownMintUrls() merges them for both the mints tile and the mint picker. A pending Lightning
 * invoice id is persisted in SharedPreferences and polled only while the screen is in the
 * foreground, with a generation counter cancelling stale polls.
 */
package xyz.jallevex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WalletPanel {

    /**
     * Shared cap for two retry loops: after this many pending invoice polls the interval grows
     * from 4 s to 15 s, and a recovering wallet status is re-checked at most this many times.
     */
    private static final int MAX_STATUS_POLLS = 12;
    /**
     * SharedPreferences key holding the single tracked invoice operation id; tracking a new
     * invoice overwrites it, so only the most recent invoice is ever polled.
     */
    private static final String PENDING_INVOICE_KEY = "wallet_pending_mint_operation";

    /**
     * Callbacks the panel needs from its owner. ensureDaemon() is called at the start of each
     * background job and may throw; every caller catches the failure and reports it in the status
     * line or the result log.
     */
    interface Host {
        Context context();
        void append(String line);
        void appendPrivate(String line);
        void ensureDaemon() throws Exception;
        void routeLogsToMonitor();
        void runOnUiThread(Runnable task);
        void walletBalanceChanged();
    }

    /**
     * Owner callbacks; ctx below is taken from host.context() once, in the constructor.
     */
    private final Host host;
    private final Context ctx;
    private final LinearLayout root;
    private final TextView balance;
    private final TextView statusView;
    private final TextView refundableView;
    /**
     * Non-final because they are assigned in the constructor body; reclaimButton is disabled while
     * a refund is running and re-enabled when it ends.
     */
    private LinearLayout balanceTile;
    private Button reclaimButton;
    private final ScrollView scroll;
    private final LinearLayout mintsRows;
    private final TextView txHeader;
    private final LinearLayout txList;
    private final TextView result;
    /**
     * Sum of per-mint balances from the last successfully parsed /balance response; stays -1 until
     * one has been parsed, which updateBalanceColor() reads as unknown.
     */
    private long spendableSats = -1;
    /**
     * Total API-key balance from the last /keys/balance fetch, or -1 when that fetch failed or has
     * not run yet.
     */
    private long apiKeySats = -1;

    /**
     * Set by loadWallet() from /wallet/npc/address; it may hold the raw response body when no
     * address could be extracted, and copyNpcAddress() refuses empty values or ones starting with
     * "(".
     */
    private String npcAddress = "";
    /**
     * Counts consecutive RECOVERING results in refreshWalletStatus(); any other outcome resets it
     * to 0.
     */
    private int statusPolls = 0;
    /**
     * Bound to the main looper, so delayed invoice polls are scheduled and their results handled
     * on the UI thread, which is where the invoice fields below are read and written.
     */
    private final Handler invoiceHandler = new Handler(Looper.getMainLooper());
    /**
     * Operation id and status line of the invoice dialog currently open; poll results update the
     * dialog only when their id matches this one.
     */
    private String invoiceStatusId;
    private TextView invoiceStatusView;
    /**
     * Bumped by onForeground(), onBackground() and trackInvoice(); a scheduled poll captures the
     * value and drops itself if it has changed in the meantime.
     */
    private int invoicePollGeneration;
    /**
     * Pending polls since the last reset; once it reaches MAX_STATUS_POLLS the poll interval
     * stretches.
     */
    private int invoicePollCount;
    /**
     * Starts false, so no invoice polling happens until onForeground() is called.
     */
    private boolean foreground;

    private String activeMint = "";
    private volatile String activeMintUrl = "";      // FULL active mint URL (selectors / amounts)
    private volatile List<String> configuredMints = Collections.emptyList(); // configured-only (/wallet/mints), independent of balances
    private volatile String defaultMintUrl = "";     // configured default mint
    private volatile List<MintBalance> mints = Collections.emptyList(); // per-mint balances (rows)

    /**
     * Builds the whole view tree synchronously, so it must run on the UI thread, then ends with
     * loadWallet() so the first fetch starts as soon as the panel exists.
     */
    WalletPanel(Host host) {
        this.host = host;
        this.ctx = host.context();
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setPadding(0, 8, 0, 0);

        // === Balance tile ===
        balanceTile = new LinearLayout(ctx);
        balanceTile.setOrientation(LinearLayout.HORIZONTAL);
        balanceTile.setGravity(Gravity.CENTER_VERTICAL);
        balanceTile.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        // Padding values go through Ui.dp so they scale with screen density; the raw integers used
        // elsewhere on root and content are plain pixels.
        balanceTile.setBackground(Ui.fieldBorder(ctx, 0xFFFFFFFF)); // wallet tile outline = white

        LinearLayout balanceLeft = new LinearLayout(ctx);
        balanceLeft.setOrientation(LinearLayout.VERTICAL);
        balanceLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView balanceLabel = new TextView(ctx);
        balanceLabel.setText("Total balance");
        balanceLabel.setTextSize(13);
        balanceLabel.setTextColor(0xFFFFFFFF); // balance label = white
        balanceLeft.addView(balanceLabel);
        balance = new TextView(ctx);
        balance.setTextSize(30);
        balance.setTypeface(Typeface.DEFAULT_BOLD);
        balance.setText("—");
        balanceLeft.addView(balance);
        statusView = new TextView(ctx);
        statusView.setTextSize(13);
        statusView.setTextColor(0xFFAAAAAA);
        statusView.setText("… loading");
        balanceLeft.addView(statusView);
        // Api-key balance = unspent provider API-key balances (/keys/balance), filled in by
        // refreshRefundable() once loadWallet() has run.
        refundableView = new TextView(ctx);
        refundableView.setTextSize(13);
        refundableView.setTextColor(0xFF888888);
        refundableView.setText("… checking api key balance");
        balanceLeft.addView(refundableView);
        balanceTile.addView(balanceLeft);

        // Balance action buttons (Reclaim + Sync, compact outlined, top-right):
        //   Reclaim — opens the refund dialog (/refund or /refund/xcashu back to a mint).
        //   Sync    — trigger an NPC wallet sync (claim pending sats) and refresh balance + tx list.
        LinearLayout balanceButtonCol = new LinearLayout(ctx);
        balanceButtonCol.setOrientation(LinearLayout.VERTICAL);
        balanceButtonCol.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reclaimButton = Ui.outlinedButton(ctx, "Reclaim");
        reclaimButton.setTextSize(13);
        reclaimButton.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8));
        // Opens the refund dialog; the button is also disabled by startRefund() while a refund
        // request is in flight.
        reclaimButton.setOnClickListener(v -> promptRefund());
        balanceButtonCol.addView(reclaimButton);
        Button syncBtn = Ui.outlinedButton(ctx, "Sync");
        syncBtn.setTextSize(13);
        syncBtn.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8));
        LinearLayout.LayoutParams syncLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        syncLp.topMargin = Ui.dp(ctx, 6);
        syncBtn.setLayoutParams(syncLp);
        syncBtn.setOnClickListener(v -> syncWallet());
        balanceButtonCol.addView(syncBtn);
        balanceTile.addView(balanceButtonCol);

        root.addView(balanceTile);

        // spacer
        View spacer = new View(ctx);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 14)));
        root.addView(spacer);

        // === Scrollable body ===
        scroll = new ScrollView(ctx);
        // Zero height with weight 1 lets the scroll body take all space between the balance tile
        // and the actions row, keeping both of those pinned.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, 12);
        scroll.addView(content);

        // Mints tile — compact listing of all known mints: configured (/wallet/mints, incl. zero-balance)
        // ∪ balance-bearing. Active mint marked ●; Add button is an inline quick-action. No nested scroll.
        LinearLayout mintsTile = new LinearLayout(ctx);
        mintsTile.setOrientation(LinearLayout.VERTICAL);
        mintsTile.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        mintsTile.setBackground(Ui.fieldBorder(ctx, 0xFF3A3A3A));
        LinearLayout.LayoutParams mtlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mtlp.bottomMargin = Ui.dp(ctx, 10);
        mintsTile.setLayoutParams(mtlp);
        LinearLayout mintsHeader = new LinearLayout(ctx);
        mintsHeader.setOrientation(LinearLayout.HORIZONTAL);
        mintsHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView mintsLabel = new TextView(ctx);
        mintsLabel.setText("Mints");
        mintsLabel.setTextSize(13);
        mintsLabel.setTypeface(Typeface.DEFAULT_BOLD);
        mintsLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        mintsHeader.addView(mintsLabel);
        Button addMintBtn = Ui.flatButton(ctx, "+ Add");
        addMintBtn.setTextSize(12);
        // Passes the entered URL through jsonObj, so the daemon receives {"url": ...}; on
        // completion runMintAdmin reloads the wallet and the new mint appears in the tile.
        addMintBtn.setOnClickListener(v -> Ui.promptString(ctx, "Add mint", "Mint URL",
                false, url -> runMintAdmin("/wallet/mints", jsonObj("url", url), "Add mint")));
        mintsHeader.addView(addMintBtn);
        mintsTile.addView(mintsHeader);
        mintsRows = new LinearLayout(ctx);
        mintsRows.setOrientation(LinearLayout.VERTICAL);
        mintsTile.addView(mintsRows);
        content.addView(mintsTile);
        renderMintsTile(); // initial "(no mints yet)" placeholder; repopulated by refreshMints()/loadWallet()

        // === Transactions tile ===
        LinearLayout txSection = new LinearLayout(ctx);
        txSection.setOrientation(LinearLayout.VERTICAL);
        txSection.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        txSection.setBackground(Ui.fieldBorder(ctx, 0xFF3A3A3A));
        LinearLayout.LayoutParams txlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txlp.bottomMargin = Ui.dp(ctx, 10);
        txSection.setLayoutParams(txlp);
        txHeader = new TextView(ctx);
        txHeader.setText("Latest transactions");
        txHeader.setTextSize(13);
        txHeader.setTypeface(Typeface.DEFAULT_BOLD);
        txHeader.setPadding(0, 0, 0, Ui.dp(ctx, 6));
        txSection.addView(txHeader);
        txList = new LinearLayout(ctx);
        txList.setOrientation(LinearLayout.VERTICAL);
        txSection.addView(txList);
        content.addView(txSection);

        result = Ui.textView(ctx);
        result.setPadding(0, 10, 0, 4);
        content.addView(result);

        root.addView(scroll);

        // === Actions row: Receive | Send ===
        LinearLayout actionsRow = new LinearLayout(ctx);
        actionsRow.setOrientation(LinearLayout.HORIZONTAL);
        actionsRow.setPadding(0, 10, 0, 2);

        Button receiveBtn = Ui.outlinedButton(ctx, "Receive");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rlp.rightMargin = Ui.dp(ctx, 4);
        receiveBtn.setLayoutParams(rlp);
        // Receive and Send each take half the row through equal weights, split by a 4 dp margin on
        // each side of the gap.
        receiveBtn.setOnClickListener(v -> promptReceiveMenu());
        actionsRow.addView(receiveBtn);

        Button sendBtn = Ui.outlinedButton(ctx, "Send");
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        slp.leftMargin = Ui.dp(ctx, 4);
        sendBtn.setLayoutParams(slp);
        sendBtn.setOnClickListener(v -> promptSendMenu());
        actionsRow.addView(sendBtn);

        root.addView(actionsRow);

        // Kicks off the first background load; until it finishes the tile shows the placeholder
        // texts set above.
        loadWallet();
    }

    View balanceTileView() { return balanceTile; }

    void receive() { promptReceiveMenu(); }

    /**
     * Returns -1 until a /balance response has been parsed, so callers must treat negative values
     * as not yet known.
     */
    long totalSats() { return spendableSats; }

    View view() { return root; }
    /** The wallet body's single scroll container. */
    ScrollView scrollView() { return scroll; }

    /** Appends text to the shared operation log. */
    void appendResult(String text) { host.runOnUiThread(() -> result.append(text)); }
    /**
     * Same as loadWallet(): starts a new background reload each time it is called, with no
     * coalescing of concurrent reloads.
     */
    void refresh() { loadWallet(); }

    /**
     * Must run on the UI thread since it shows a dialog; every caller posts it through
     * host.runOnUiThread.
     */
    private void showRateLimited(String label, int code) {
        new AlertDialog.Builder(host.context())
            .setTitle("Mint rate limited")
            .setMessage(label + " failed (HTTP " + code + ").\n\n" + DaemonErrors.rateLimitAdvice())
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Runs a wallet call against the local daemon (GET when {@code json} is null, otherwise POST),
     * appends the label and the formatted {@code output} to the result log, and optionally
     * reloads the wallet after a successful call.
     */
    void walletOp(String path, String json, String label, WalletFormatter formatter) {
        // Convenience overload that never reloads the wallet afterwards.
        walletOp(path, json, label, formatter, false);
    }

    /**
     * Posts the clearing of the result log, routes logs to the monitor, then does the HTTP call on
     * a "wallet-op" thread and appends one labelled block to the log; only a 2xx reply is
     * formatted, and only a 2xx reply triggers the optional reload.
     */
    void walletOp(String path, String json, String label, WalletFormatter formatter,
            boolean refreshAfterSuccess) {
        // Clearing is posted before the worker starts, so on the UI queue it runs ahead of this
        // call's own append and the log shows only this operation's output.
        host.runOnUiThread(() -> result.setText(""));
        host.routeLogsToMonitor();
        new Thread(() -> {
            try {
                host.ensureDaemon();
                String url = DaemonManager.BASE_URL + path;
                HttpProbe.Result r = json == null
                        ? HttpProbe.get(url, 5000, 90000)
                        : HttpProbe.postJson(url, json, 5000, 90000);
                // Any 2xx code counts as success; for example 201 is formatted as a result while
                // 404 goes to the error branch.
                boolean ok = r.code >= 200 && r.code < 300;
                String shown = "HTTP " + r.code;
                if (ok) {
                    try {
                        // optJSONObject yields null when "output" is absent or not an object, so
                        // the formatter may receive null; a formatter exception is shown as a
                        // parse message instead of the output.
                        JSONObject output = new JSONObject(r.body).optJSONObject("output");
                        shown = formatter.format(output);
                    } catch (Exception e) {
                        shown = "HTTP " + r.code + " — parse: " + e.getMessage();
                    }
                } else {
                    try {
                        // Appends the daemon's "error" field, or the raw body when that field is
                        // missing; if the body is not JSON at all the line stays just "HTTP
                        // <code>".
                        shown += " — " + new JSONObject(r.body).optString("error", r.body);
                    } catch (Exception ignored) {}
                }
                final String walletShown = shown;
                host.runOnUiThread(() -> result.append(label + ":\n" + walletShown + "\n──────────────\n"));
                // loadWallet() starts its own thread, so calling it from this worker does not
                // block the worker's completion.
                if (ok && refreshAfterSuccess) loadWallet();
                // Rate limiting is checked only on failure, and the advice dialog is shown in
                // addition to the log line already appended.
                if (!ok && DaemonErrors.isRateLimited(r.code, r.body)) {
                    final int code = r.code;
                    host.runOnUiThread(() -> showRateLimited(label, code));
                }
            } catch (Throwable t) {
                final String msg = t.getMessage();
                host.runOnUiThread(() -> result.append(label + " ERROR: " + msg + "\n"));
            }
        }, "wallet-op").start();
    }

    // Balance fetch
    void loadWallet() {
        // Runs the steps in order on one "wallet-load" thread; any exception, including
        // ensureDaemon() failing, stops the remaining steps and shows the message in the status
        // line.
        new Thread(() -> {
            try {
                // The starting-runtime placeholders are shown before ensureDaemon(), which may
                // take a while to bring the daemon up.
                if (!DaemonManager.isHealthy())
                    host.runOnUiThread(this::showStartingRuntime);
                host.ensureDaemon();
                // Mint list for the mints tile, then NPC address, balance and latest history.
                refreshMints();
                // The mint-list reload just before this starts on its own thread, so it runs
                // concurrently with these fetches; both end up repainting the mints tile.
                HttpProbe.Result address = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/npc/address", 5000, 30000);
                // Keeps whatever extractNpcAddress returns, which may be the whole body when no
                // address pattern is found.
                npcAddress = extractNpcAddress(address.body);

                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
                // showBalance parses on this worker and posts only the view updates to the UI
                // thread.
                showBalance(r.body);

                // Load latest transactions
                HttpProbe.Result h = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/history?offset=0&limit=5", 5000, 30000);
                // h is effectively final here, so the lambda can carry the body to the UI thread.
                host.runOnUiThread(() -> renderTxList(h.body));

                // Api-key balance = unspent provider API-key balances (/keys/balance).
                refreshRefundable();
                refreshWalletStatus();
                // refreshRefundable and refreshWalletStatus run on their own threads, so this
                // callback can fire before the API-key balance and status line have been updated.
                host.walletBalanceChanged();
            } catch (Throwable t) {
                final String msg = t.getMessage();
                host.runOnUiThread(() -> {
                    statusView.setText("⚠ " + msg);
                    statusView.setTextColor(0xFFFF6B6B);
                });
            }
        }, "wallet-load").start();
    }

    /** Wallet screen returned to foreground — reload balance + do a deferred NPC sync for pending credit. */
    void onResumeRefresh() {
        // Reloads at once for a quick repaint, then asks the daemon to sync NPC credit and reloads
        // a second time only if that sync replied 2xx; sync failures are ignored silently.
        loadWallet();
        new Thread(() -> {
            try {
                host.ensureDaemon();
                HttpProbe.Result s = HttpProbe.post(DaemonManager.BASE_URL + "/wallet/npc/sync", 5000, 60000);
                if (s.code >= 200 && s.code < 300) loadWallet();
            } catch (Throwable ignored) {}
        }, "wallet-resume").start();
    }

    /**
     * Bumping the generation invalidates any poll scheduled before, and the count reset restarts
     * the fast 4 s interval; the immediate poll only happens if an invoice id is stored.
     */
    void onForeground() {
        foreground = true;
        invoicePollGeneration++;
        invoicePollCount = 0;
        scheduleInvoicePoll(0);
    }

    /**
     * Bumping the generation makes already-posted polls and their pending results drop out,
     * because both compare against it.
     */
    void onBackground() {
        foreground = false;
        invoicePollGeneration++;
    }

    /**
     * Invoice tracking shares the "routstr_ui" preferences file, in private mode, so the pending
     * id survives process restarts.
     */
    private SharedPreferences invoicePrefs() {
        return ctx.getSharedPreferences("routstr_ui", Context.MODE_PRIVATE);
    }

    private String pendingInvoiceId() {
        return invoicePrefs().getString(PENDING_INVOICE_KEY, "");
    }

    /**
     * Ignores empty, null or over-256-character ids; otherwise persists the id and restarts
     * polling from a fresh generation with an immediate first poll.
     */
    private void trackInvoice(String operationId) {
        if (operationId == null || operationId.isEmpty() || operationId.length() > 256) return;
        invoicePrefs().edit().putString(PENDING_INVOICE_KEY, operationId).apply();
        invoicePollCount = 0;
        invoicePollGeneration++;
        scheduleInvoicePoll(0);
    }

    /**
     * Does nothing in the background or when no invoice is tracked; the id and generation are
     * captured now and checked again when the delay expires.
     */
    private void scheduleInvoicePoll(long delayMs) {
        if (!foreground || pendingInvoiceId().isEmpty()) return;
        int generation = invoicePollGeneration;
        String operationId = pendingInvoiceId();
        // The delayed check drops the poll if the screen left the foreground, the generation moved
        // on or a different invoice is now tracked; the HTTP call itself runs on a worker thread.
        invoiceHandler.postDelayed(() -> {
            if (!foreground || generation != invoicePollGeneration
                    || !operationId.equals(pendingInvoiceId())) return;
            new Thread(() -> pollInvoice(operationId, generation), "wallet-invoice-status").start();
        }, delayMs);
    }

    /**
     * Worker-thread half of a poll; on any exception, or a non-200 reply, httpCode stays at its
     * last value and state and error stay empty, and that combination is still passed to the
     * mapping below.
     */
    private void pollInvoice(String operationId, int generation) {
        int httpCode = 0;
        String state = "";
        String error = "";
        try {
            // The operation id is URL-encoded as a path segment, so characters such as "/" in it
            // cannot change the route.
            HttpProbe.Result result = HttpProbe.get(DaemonManager.BASE_URL
                            + "/wallet/receive/bolt11/"
                            + URLEncoder.encode(operationId, "UTF-8"),
                    5000, 15000);
            httpCode = result.code;
            if (result.code == 200) {
                JSONObject out = new JSONObject(result.body).getJSONObject("output");
                state = out.optString("state", "");
                // A JSON null "error" is treated as no error rather than the literal text "null".
                error = out.isNull("error") ? "" : out.optString("error", "");
            }
        } catch (Exception ignored) {}

        // MintQuoteResult.from maps code, state and error to a result; only RECEIVED and FAILED
        // are acted on here, anything else is treated as still pending.
        MintQuoteResult.State mapped = MintQuoteResult.from(httpCode, state, error);
        String finalState = state;
        // Result handling runs back on the main-looper handler and repeats the staleness checks,
        // since the app may have gone to the background while the request ran.
        invoiceHandler.post(() -> {
            if (!foreground || generation != invoicePollGeneration
                    || !operationId.equals(pendingInvoiceId())) return;
            // Payment arrived: tracking stops, the open dialog (if it matches) is told, and a full
            // reload fetches the new balance.
            if (mapped == MintQuoteResult.State.RECEIVED) {
                invoicePrefs().edit().remove(PENDING_INVOICE_KEY).apply();
                showInvoiceStatus(operationId, "Payment received — updating balance…");
                loadWallet();
                return;
            }
            if (mapped == MintQuoteResult.State.FAILED) {
                showInvoiceStatus(operationId,
                        "Invoice not credited. Check Wallet before paying again.");
                // A failed but "finalized" quote keeps its stored id and is checked again every 30
                // s; any other failure stops tracking it.
                if ("finalized".equals(finalState)) {
                    scheduleInvoicePoll(30_000);
                } else {
                    invoicePrefs().edit().remove(PENDING_INVOICE_KEY).apply();
                }
                return;
            }
            // Counts this pending result before picking the delay: with MAX_STATUS_POLLS of 12,
            // the first 11 follow-ups come after 4 s, and from the 12th pending result onward the
            // gap is 15 s.
            invoicePollCount++;
            scheduleInvoicePoll(invoicePollCount < MAX_STATUS_POLLS ? 4_000 : 15_000);
        });
    }

    /**
     * Updates only the dialog opened for this same operation; after the dialog is dismissed both
     * fields are null and updates are dropped.
     */
    private void showInvoiceStatus(String operationId, String message) {
        if (!operationId.equals(invoiceStatusId) || invoiceStatusView == null) return;
        invoiceStatusView.setText(message);
    }

    /**
     * Placeholder state shown while the daemon is not yet healthy; it runs on the UI thread
     * because loadWallet posts it there.
     */
    private void showStartingRuntime() {
        balance.setText("…");
        statusView.setText("◌ starting runtime…");
        statusView.setTextColor(0xFFAAAAAA);
        refundableView.setText("… waiting for runtime");
        refundableView.setTextColor(0xFF888888);
    }

    // Full History
    void loadFullHistory() {
        // Fetches up to 100 entries and renders them with limit 100, which also switches the tile
        // header to "Transaction history"; any failure only shows a short toast.
        new Thread(() -> {
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/history?offset=0&limit=100", 5000, 30000);
                host.runOnUiThread(() -> renderTxList(r.body, 100));
            } catch (Throwable t) {
                host.runOnUiThread(() -> Toast.makeText(ctx, "Could not load history", Toast.LENGTH_SHORT).show());
            }
        }, "wallet-history").start();
    }

    // NPC copy
    void copyNpcAddress() {
        // A value starting with "(" is treated as not an address, so such placeholders are never
        // copied to the clipboard.
        if (npcAddress == null || npcAddress.isEmpty() || npcAddress.startsWith("(")) {
            Toast.makeText(ctx, "Load the wallet first.", Toast.LENGTH_SHORT).show();
            return;
        }
        Ui.copy(ctx, "npc-address", npcAddress);
    }

    // Sync
    void syncWallet() {
        // Touches statusView directly, so it must be called on the UI thread; runRefund posts it
        // there for that reason.
        statusView.setText("↻ syncing…");
        statusView.setTextColor(0xFFAAAAAA);
        new Thread(() -> {
            try {
                host.ensureDaemon();
                // The sync reply is not checked; balance, history, API-key balance and status are
                // refreshed whether or not the sync succeeded.
                HttpProbe.post(DaemonManager.BASE_URL + "/wallet/npc/sync", 5000, 60000);
                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
                showBalance(r.body);
                HttpProbe.Result h = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/history?offset=0&limit=5", 5000, 30000);
                host.runOnUiThread(() -> renderTxList(h.body));
                refreshRefundable();
                refreshWalletStatus();
            } catch (Throwable t) {
                final String msg = t.getMessage();
                host.runOnUiThread(() -> {
                    statusView.setText("⚠ sync failed: " + msg);
                    statusView.setTextColor(0xFFFF6B6B);
                });
            }
        }, "wallet-tile-sync").start();
    }

    // Balance parse
    void showBalance(String body) {
        // Logs at most the first 300 characters of the reply through the private log channel
        // before parsing.
        host.appendPrivate("  " + body.substring(0, Math.min(300, body.length())));
        try {
            JSONObject json = new JSONObject(body);
            JSONObject out = json.getJSONObject("output");
            JSONObject balances = out.getJSONObject("balances");
            List<MintBalance> parsedMints = new ArrayList<>();
            long total = 0;
            for (Iterator<String> it = balances.keys(); it.hasNext(); ) {
                String mint = it.next();
                long sats = balances.getLong(mint);
                parsedMints.add(new MintBalance(mint, sats));
                total += sats;
            }
            // /balance names the FULL active mint URL — keep it for selectors/amounts when present.
            String full = out.optString("activeMint", "");
            if (!full.isEmpty()) activeMintUrl = full;
            // The short form is taken from the same field even when it is absent, so activeMint
            // becomes empty then while activeMintUrl keeps its earlier value.
            activeMint = full.replaceFirst("^https?://", "");
            // Publish rows + total, then repaint once. Configured-only / zero-balance mints are
            // absent from `mints` and never influence the total.
            mints = parsedMints;
            spendableSats = total;
            final long shownTotal = total;
            host.runOnUiThread(() -> {
                balance.setText(shownTotal + " sats");
                renderMintsTile();
                updateBalanceColor();
            });
        } catch (Exception e) {
            host.runOnUiThread(() -> {
                statusView.setText("⚠ balance parse failed");
                statusView.setTextColor(0xFFFF6B6B);
            });
        }
    }

    /**
     * Reads /wallet/status on a worker and maps it to one of four status lines; any fetch or parse
     * failure leaves state null, which ends in the "wallet unavailable" branch.
     */
    private void refreshWalletStatus() {
        new Thread(() -> {
            boolean ready = false;
            String state = null;
            String recoveryState = null;
            String phase = null;
            // Starts from the last known short active mint, replaced only when the status reply
            // names one.
            String mint = activeMint;
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/status", 5000, 30000);
                if (r.code == 200) {
                    JSONObject out = new JSONObject(r.body).optJSONObject("output");
                    if (out != null) {
                        state = out.optString("state", "");
                        ready = out.optBoolean("ready", false);
                        JSONObject recovery = out.optJSONObject("recovery");
                        if (recovery != null) {
                            recoveryState = recovery.optString("state", "");
                            phase = recovery.optString("phase", "");
                        }
                        String statusMint = out.optString("activeMint", "");
                        if (!statusMint.isEmpty()) mint = statusMint.replaceFirst("^https?://", "");
                    }
                }
            } catch (Throwable ignored) {}
            // Unlocked needs both ready=true and state UNLOCKED, compared case-insensitively;
            // recovering may be signalled either by the top-level state or by recovery.state.
            boolean wasUnlocked = ready && "UNLOCKED".equalsIgnoreCase(state);
            boolean wasRecovering = "RECOVERING".equalsIgnoreCase(state)
                    || "RECOVERING".equalsIgnoreCase(recoveryState);
            boolean wasLocked = "LOCKED".equalsIgnoreCase(state);
            String finalState = state == null ? "" : state.toLowerCase(Locale.ROOT);
            String finalPhase = phase == null ? "" : phase;
            String finalMint = mint;
            host.runOnUiThread(() -> {
                if (wasUnlocked) {
                    statusPolls = 0;
                    statusView.setText("✓ " + finalMint);
                    statusView.setTextColor(0xFFEDE7DD);
                } else if (wasRecovering) {
                    statusView.setText("◌ wallet recovering"
                            + (finalPhase.isEmpty() ? "…" : " · " + finalPhase));
                    statusView.setTextColor(0xFFC98A2F);
                    // Re-checks every 1.5 s while recovery lasts; the post-increment lets counts 0
                    // through 11 schedule a retry, so at most 12 follow-up checks run before the
                    // line stays as it is.
                    if (statusPolls++ < MAX_STATUS_POLLS) {
                        statusView.postDelayed(this::refreshWalletStatus, 1_500);
                    }
                } else if (wasLocked) {
                    statusPolls = 0;
                    statusView.setText("⚠ wallet reports locked — check Wallet status");
                    statusView.setTextColor(0xFFC98A2F);
                } else {
                    statusPolls = 0;
                    statusView.setText("⚠ wallet " + (finalState.isEmpty() ? "unavailable" : finalState));
                    statusView.setTextColor(0xFFFF6B6B);
                }
            });
        }, "wallet-status").start();
    }

    /**
     * Sums API-key balances from /keys/balance on a worker and shows the total; a 200 reply counts
     * as fetched even when it lacks an "output" or "keys", which then shows "No api key balance".
     */
    private void refreshRefundable() {
        new Thread(() -> {
            long total = 0;
            boolean ok = false;
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/keys/balance", 5000, 30000);
                if (r.code == 200) {
                    ok = true;
                    JSONObject out = new JSONObject(r.body).optJSONObject("output");
                    JSONArray keys = out == null ? null : out.optJSONArray("keys");
                    if (keys != null) {
                        for (int i = 0; i < keys.length(); i++) {
                            JSONObject k = keys.optJSONObject(i);
                            if (k == null) continue;
                            // Keys whose id plus name contains "wallet" in any case are left out;
                            // e.g. {"id":"k1","balance":40} and
                            // {"name":"Wallet-main","balance":100} sum to 40.
                            String id = k.optString("id", "") + k.optString("name", "");
                            if (id.toLowerCase(Locale.ROOT).contains("wallet")) continue;
                            total += k.optLong("balance", 0);
                        }
                    }
                }
            } catch (Throwable ignored) {}
            final boolean fetched = ok;
            final long sats = total;
            // Written from the worker before the UI post, so updateBalanceColor() in that post
            // sees the new value.
            apiKeySats = fetched ? sats : -1;
            host.runOnUiThread(() -> {
                if (!fetched) {
                    refundableView.setText("(api key balance unavailable)");
                    refundableView.setTextColor(0xFF888888);
                } else if (sats > 0) {
                    refundableView.setText("↺ api key balance: " + sats + " sats");
                    refundableView.setTextColor(0xFFEDE7DD);
                } else {
                    refundableView.setText("No api key balance");
                    refundableView.setTextColor(0xFFEDE7DD);
                }
                updateBalanceColor();
            });
        }, "wallet-refundable").start();
    }

    /**
     * History-only refresh, used after creating an invoice so the new entry shows without a full
     * reload; failures are ignored silently.
     */
    private void refreshWalletTx() {
        new Thread(() -> {
            try {
                host.ensureDaemon();
                HttpProbe.Result h = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/history?offset=0&limit=5", 5000, 30000);
                host.runOnUiThread(() -> renderTxList(h.body));
            } catch (Throwable ignored) {}
        }, "wallet-tx").start();
    }

    // TX list
    private void renderTxList(String bodyStr) { renderTxList(bodyStr, 5); }

    /**
     * Rebuilds the list from scratch; a header is chosen by limit, where any limit above 5 is
     * labelled as full history.
     */
    private void renderTxList(String bodyStr, int limit) {
        if (txHeader != null) {
            txHeader.setText(limit > 5 ? "Transaction history" : "Latest transactions");
        }
        txList.removeAllViews();
        try {
            JSONObject json = new JSONObject(bodyStr);
            Object out = json.opt("output");
            JSONArray txs = null;
            // "output" may be the array itself or an object holding it under "transactions",
            // "history" or "entries", tried in that order.
            if (out instanceof JSONArray) txs = (JSONArray) out;
            else if (out instanceof JSONObject) {
                JSONObject outObject = (JSONObject) out;
                txs = outObject.optJSONArray("transactions");
                if (txs == null) txs = outObject.optJSONArray("history");
                if (txs == null) txs = outObject.optJSONArray("entries");
            }
            if (txs == null || txs.length() == 0) {
                txList.addView(Ui.textHint(ctx, "   (no transactions yet)"));
                return;
            }
            // Shows the first entries up to the limit, in the order the daemon returned them.
            int shown = Math.min(txs.length(), limit);
            for (int i = 0; i < shown; i++) {
                JSONObject tx = txs.optJSONObject(i);
                txList.addView(Ui.textHint(ctx, "   " + historySummary(tx)));
            }
        } catch (Exception e) {
            txList.addView(Ui.textHint(ctx, "   (could not read history)"));
        }
    }

    /**
     * Dims the total only while both the mint balance and the API-key balance are unknown (both
     * -1); one known value is enough for full brightness.
     */
    private void updateBalanceColor() {
        if (balance == null) return;
        boolean noKnownMoney = spendableSats < 0 && apiKeySats < 0;
        balance.setTextColor(noKnownMoney ? 0xFF7B7266 : 0xFFFFFFFF);
    }

    // -- Mints tile (compact list) --
    // Lists every known mint — union of the configured set (/wallet/mints) and mints with a
    // balance (/balance) — so configured mints show even at zero balance. A mint missing from
    // /balance's balances map shows 0. The active mint is marked ●; tapping another row offers
    // to make it the default. Must run on the UI thread.
    private void renderMintsTile() {
        // The guard matters only if this is reached before mintsRows is assigned; the constructor
        // assigns it before its own first call.
        if (mintsRows == null) return;
        mintsRows.removeAllViews();
        final List<String> urls = knownMintUrls();
        if (urls.isEmpty()) {
            mintsRows.addView(Ui.textHint(ctx, "  (no mints yet — Add)"));
            return;
        }
        for (final String url : urls) {
            // A configured mint with no entry in the last /balance reply is shown as 0 sats.
            final long sats = satsFor(url);
            final boolean isActive = url.equals(activeMintUrl);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
            TextView mark = new TextView(ctx);
            mark.setText(isActive ? "●" : " ");
            mark.setTextSize(12);
            mark.setTextColor(isActive ? 0xFFEDE7DD : 0xFF7B7266);
            mark.setTypeface(Typeface.MONOSPACE);
            mark.setPadding(0, 0, Ui.dp(ctx, 6), 0);
            row.addView(mark);
            TextView urlTv = Ui.textView(ctx);
            urlTv.setTextIsSelectable(false);
            urlTv.setTextSize(13);
            urlTv.setText(shortMint(url));
            urlTv.setSingleLine(true);
            urlTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            urlTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(urlTv);
            TextView balTv = Ui.textView(ctx);
            balTv.setTextIsSelectable(false);
            balTv.setTextSize(13);
            balTv.setText(sats + " sats");
            balTv.setTextColor(sats > 0 ? 0xFFEDE7DD : 0xFF7B7266);
            row.addView(balTv);
            // Only non-active rows are clickable, so choosing the current default again is not
            // offered.
            if (!isActive) {
                row.setOnClickListener(v -> confirmSetDefaultMint(url));
            }
            mintsRows.addView(row);
        }
    }

    /**
     * Linear scan over the published rows, returning the first match or 0 when the URL has no
     * balance entry.
     */
    private long satsFor(String url) {
        for (MintBalance mint : mints) {
            if (url.equals(mint.url)) return mint.sats;
        }
        return 0;
    }

    /**
     * Must run on the UI thread; confirming sets the active mint locally first, then posts the
     * change and reloads through runMintAdmin.
     */
    private void confirmSetDefaultMint(final String url) {
        new AlertDialog.Builder(ctx)
            .setTitle("Set default mint")
            .setMessage(shortMint(url))
            .setPositiveButton("Set default", (d, w) -> {
                // Optimistically mark active so the tile ● updates immediately; the reload confirms it.
                activeMintUrl = url;
                activeMint = shortMint(url);
                runMintAdmin("/wallet/mints/default", jsonObj("url", url), "Set default mint");
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Union of configured + active + default + balance-bearing mints (unique, stable order). */
    private List<String> knownMintUrls() {
        // Order matters for both the tile and the picker: configured mints first, then
        // balance-only ones, then a missing active mint and a missing default mint are each put at
        // the front. E.g. configured [A], balances [A, B], active C, default D gives [D, C, A, B].
        List<String> urls = new ArrayList<>();
        for (String configured : configuredMints) {
            if (configured != null && !configured.isEmpty() && !urls.contains(configured)) {
                urls.add(configured);
            }
        }
        if (mints != null) {
            for (MintBalance mint : mints) {
                if (mint.url != null && !mint.url.isEmpty() && !urls.contains(mint.url)) {
                    urls.add(mint.url);
                }
            }
        }
        // Inserting the default after the active mint puts the default first when both are absent
        // from the lists.
        if (!activeMintUrl.isEmpty() && !urls.contains(activeMintUrl)) urls.add(0, activeMintUrl);
        if (!defaultMintUrl.isEmpty() && !urls.contains(defaultMintUrl)) urls.add(0, defaultMintUrl);
        return urls;
    }

    /** Skip the picker for a single mint; otherwise prompt via the mint-picker (active mint marked). */
    private void chooseMint(String title, Consumer<String> onChosen) {
        // Uses the same merged list as the tile, so the picker offers zero-balance configured
        // mints too.
        List<String> configured = knownMintUrls();
        if (configured.size() <= 1) {
            // With no known mints at all it falls back to activeMintUrl, which may still be empty
            // and is then passed on as the chosen mint.
            onChosen.accept(configured.isEmpty() ? activeMintUrl : configured.get(0));
            return;
        }
        String[] items = new String[configured.size()];
        for (int i = 0; i < configured.size(); i++) {
            String marker = configured.get(i).equals(activeMintUrl) ? "● " : "   ";
            items[i] = marker + shortMint(configured.get(i));
        }
        new AlertDialog.Builder(ctx)
            .setTitle(title)
            .setItems(items, (d, which) -> onChosen.accept(configured.get(which)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static String shortMint(String url) {
        if (url == null) return "";
        return url.replaceFirst("^https?://", "");
    }

    /** Kick a GET /wallet/mints fetch on a background thread and repaint the mints tile. */
    void refreshMints() {
        // Fire-and-forget; loadMints() runs on a "wallet-mints" thread and the tile repaint is
        // posted to the UI thread.
        new Thread(this::loadMints, "wallet-mints").start();
    }

    /**
     * Reads the configured mint list, active mint and default mint; any non-200 reply or missing
     * "output" returns silently and keeps the previous values.
     */
    private void loadMints() {
        try {
            host.ensureDaemon();
            HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/wallet/mints", 5000, 30000);
            if (r.code != 200) return;
            JSONObject out = new JSONObject(r.body).optJSONObject("output");
            if (out == null) return;
            final List<String> parsed = new ArrayList<>();
            JSONArray ms = out.optJSONArray("mints");
            if (ms != null) {
                for (int i = 0; i < ms.length(); i++) {
                    String u = ms.optString(i, "");
                    // Empty entries and duplicates are dropped while keeping the daemon's order.
                    if (!u.isEmpty() && !parsed.contains(u)) parsed.add(u);
                }
            }
            configuredMints = parsed; // volatile publish — the configured set, used by knownMintUrls()
            // An empty activeMint leaves the current active mint unchanged.
            String active = out.optString("activeMint", "");
            if (!active.isEmpty()) {
                activeMintUrl = active;
                activeMint = active.replaceFirst("^https?://", "");
            }
            // Unlike the active mint, the default is overwritten even with an empty string, which
            // removes it from knownMintUrls().
            defaultMintUrl = out.optString("defaultMint", "");
            host.append("wallet: " + parsed.size() + " mint(s) configured");
            // Repaint whenever the mint list/default changes, even at zero balances.
            host.runOnUiThread(this::renderMintsTile);
        } catch (Throwable t) {
            host.append("mint list fetch failed: " + t.getMessage());
        }
    }

    /**
     * POST a mint-admin mutation (add / set-default), append a line to the result box, then
     * reload the wallet. {@code pathSuffix} is e.g. {@code /wallet/mints} or
     * {@code /wallet/mints/default}.
     */
    private void runMintAdmin(final String pathSuffix, final String json, final String label) {
        // Shared by add-mint and set-default: the result line shows the daemon's "message" on 2xx
        // (or "ok" when absent or unparsable), otherwise the code and raw body.
        host.runOnUiThread(() -> result.setText(""));
        new Thread(() -> {
            String shown = "ok";
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + pathSuffix, json, 5000, 90000);
                if (r.code >= 200 && r.code < 300) {
                    try {
                        JSONObject out = new JSONObject(r.body).optJSONObject("output");
                        if (out != null) shown = out.optString("message", "ok");
                    } catch (Exception e) {
                    }
                } else {
                    // A null or empty error body shows just "HTTP <code>".
                    shown = "HTTP " + r.code + (r.body == null || r.body.isEmpty() ? "" : " — " + r.body);
                }
                final String finalShown = shown;
                host.runOnUiThread(() -> result.append(label + ": " + finalShown + "\n──────────────\n"));
                // Reloads after any HTTP reply, success or not, so the optimistic active-mint
                // change from confirmSetDefaultMint is replaced by the daemon's view; only a
                // thrown exception skips it.
                loadWallet(); // refreshes loadMints() → repaints the tile with configured + balance mints
            } catch (Throwable t) {
                host.runOnUiThread(() -> result.append(label + " ERROR: " + t.getMessage() + "\n"));
            }
        }, "mint-admin").start();
    }

    /**
     * Tries the "address", "bolt11" and "receiveAddress" fields in that order, then the first
     * pattern match in the serialized JSON; non-JSON input or no match returns the raw body
     * unchanged.
     */
    private static String extractNpcAddress(String body) {
        try {
            JSONObject j = new JSONObject(body);
            if (j.has("address")) return j.optString("address");
            if (j.has("bolt11")) return j.optString("bolt11");
            if (j.has("receiveAddress")) return j.optString("receiveAddress");
            String s = j.toString();
            Matcher m = Pattern.compile("[a-z0-9._%+-]+@[npubx\\.NET\\w.-]+|lnbc[0-9a-fA-F]+|\\S+\\$[a-z0-9.-]+").matcher(s);
            if (m.find()) return m.group();
        } catch (Throwable ignored) {}
        return body;
    }

    /**
     * Builds one padded line: type (or "kind") left-aligned in 8 columns, amount right-aligned in
     * 11, then a state label; e.g. type "send", amount 21 gives "send" padded to 8, then "21 sats"
     * padded to 11, with an amount of exactly 1 written as "1 sat". The result is trimmed, so
     * missing parts leave no trailing spaces.
     */
    private static String historySummary(JSONObject tx) {
        String type = tx.optString("type", tx.optString("kind", ""));
        // Amount is read from `amount`, falling back to `total`.
        Long amount = tx.has("amount") ? Long.valueOf(tx.optLong("amount"))
                : tx.has("total") ? Long.valueOf(tx.optLong("total")) : null;
        String state = tx.optString("state", tx.optString("status", ""));
        String amountText = amount == null ? "" : amount + (amount == 1 ? " sat" : " sats");
        String stateText = state.isEmpty() ? "" : Format.stateLabel(state);
        return String.format(Locale.ROOT, "%-8s %11s   %s", type, amountText, stateText).trim();
    }

    /**
     * Builds a flat JSON object from alternating key/value strings; a trailing key without a value
     * is ignored, and a JSONException yields "{}".
     */
    private String jsonObj(String... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], maybeNumber(kv[i + 1]));
            return o.toString();
        } catch (JSONException e) { return "{}"; }
    }

    /**
     * Returns a Long when the whole string parses, so "007" becomes 7 and "12a" stays a string.
     */
    private Object maybeNumber(String v) {
        try { return Long.parseLong(v); } catch (Throwable t) { return v; }
    }

    /** Prompt for a positive sat amount, then hand it to {@code onSent}. */
    private void promptAmount(String title, Consumer<Long> onSent) {
        promptAmount(title, "Send", onSent);
    }

    /**
     * Shows a numeric input; the callback fires only for a value above 0, so blank, zero or
     * unparsable input closes the dialog with no action.
     */
    private void promptAmount(String title, String action, Consumer<Long> onSent) {
        EditText in = new EditText(ctx);
        in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        in.setHint("Amount in sats");
        Ui.showTextDialog(new AlertDialog.Builder(ctx)
            .setTitle(title).setView(in)
            .setPositiveButton(action, (dlg, w) -> {
                long amt = 0;
                try { amt = Long.parseLong(in.getText().toString().trim()); } catch (Exception ignored) {}
                if (amt > 0) onSent.accept(amt);
            })
            .setNegativeButton("Cancel", null)
            .create(), in);
    }

    /**
     * Sends the invoice string as entered and reloads the wallet after a successful payment.
     */
    private void promptAndSendBolt11() {
        Ui.promptString(ctx, "Pay Lightning invoice", "lnbc... or bolt11 string", false, inv ->
            walletOp("/wallet/send/bolt11", jsonObj("invoice", inv), "Send bolt11", this::fmtMessage, true));
    }

    /**
     * Trims before parsing, so " 48 " gives 48 and blank or non-numeric text gives the default.
     */
    private long parseOr(String s, long dflt) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return dflt; }
    }

    /** Gated NPC username claim: prompt → confirm fee → POST confirm:true. */
    private void promptConfirmUsername() {
        // Two steps: the name prompt only opens a confirmation, and confirm:true is sent only from
        // its "Claim & pay" button; the name is trimmed there.
        Ui.promptString(ctx, "Claim NPC username", "name -> name@npubx.cash", false, name ->
            new AlertDialog.Builder(ctx)
                .setTitle("Claim " + name + "@npubx.cash")
                .setMessage("Claiming this NPC username pays the claim fee from your wallet. Proceed?")
                .setPositiveButton("Claim & pay", (dlgDiscarded, whichDiscarded) -> {
                    try {
                        walletOp("/wallet/npc/username",
                            new JSONObject().put("username", name.trim()).put("confirm", true).toString(),
                            "Claim NPC username", this::fmtMessage);
                    } catch (JSONException ignored) {}
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    /** Clean stuck operations dialog: optional mintUrl + min age (hours, default 168) + dryRun (default true). */
    private void promptCleanup() {
        // Dry run is checked by default, so the request only reports unless the user unchecks it;
        // a blank mint field leaves mintUrl out of the request.
        EditText mintIn = new EditText(ctx);
        mintIn.setHint("Mint URL (blank = active mint)");
        EditText ageIn = new EditText(ctx);
        ageIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ageIn.setHint("Min age hours (blank = 168)");
        CheckBox dryIn = new CheckBox(ctx);
        dryIn.setText("Dry run (report only, apply no changes)");
        dryIn.setChecked(true);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(mintIn);
        col.addView(ageIn);
        col.addView(dryIn);

        Ui.showTextDialog(new AlertDialog.Builder(ctx)
            .setTitle("Clean stuck operations")
            .setMessage("Fails expired mint quotes, reclaims old pending sends, cancels prepared melts. "
                + "Uncheck dry-run to ACTUALLY apply changes — uses real pending funds.")
            .setView(col)
            .setPositiveButton("Run", (dlg, w) -> {
                JSONObject body = new JSONObject();
                try {
                    String mint = mintIn.getText().toString().trim();
                    if (!mint.isEmpty()) body.put("mintUrl", mint);
                    // Hours become milliseconds: a blank field gives 168 hours, i.e. 168 ×
                    // 3,600,000 = 604,800,000 ms.
                    long hours = parseOr(ageIn.getText().toString(), 168);
                    body.put("minAgeMs", hours * 3_600_000L);
                    body.put("dryRun", dryIn.isChecked());
                } catch (JSONException ignored) {}
                walletOp("/wallet/cleanup", body.toString(), "Cleanup", this::fmtMessage);
            })
            .setNegativeButton("Cancel", null)
            .create(), mintIn);
    }

    /**
     * Builds the reclaim dialog; its Reclaim button passes the trimmed field text and the xcashu
     * choice to startRefund().
     */
    private void promptRefund() {
        EditText mintIn = new EditText(ctx);
        // The field is prefilled with the full active mint URL, or shows a dash hint while none is
        // known. Whatever the user leaves in it is trimmed and passed on as the target.
        mintIn.setText(activeMintUrl);
        mintIn.setHint("—");

        CheckBox xcashuOnly = new CheckBox(ctx);
        xcashuOnly.setText("Reclaim xcashu tokens only");
        xcashuOnly.setChecked(false);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(mintIn);
        col.addView(xcashuOnly);

        // Ui.showTextDialog receives mintIn as its second argument, the same pattern as the other
        // text dialogs here.
        Ui.showTextDialog(new AlertDialog.Builder(ctx)
            .setTitle("Reclaim sats")
            .setMessage("Pulls unspent provider API keys (and optionally xcashu tokens) back to a mint. "
                + "Real funds move; press Cancel to abort.")
            .setView(col)
            .setPositiveButton("Reclaim", (dlg, w) -> startRefund(mintIn.getText().toString().trim(), xcashuOnly.isChecked()))
            .setNegativeButton("Cancel", null)
            .create(), mintIn);
    }

    // ==== Output formatters — turn a wallet op's `output` object into display text. ====

    private String fmtMessage(JSONObject out) {
        // Falls back to the whole output object as text when there is no "message"; a null output
        // makes this throw, which walletOp shows as a parse message.
        return out.optString("message", out.toString());
    }

    private String fmtSendCashu(JSONObject out) {
        // Amount defaults to 0 and token to "" when absent, because optLong and optString never
        // throw for missing keys.
        return "amount: " + out.optLong("amount") + "\nCashu token:\n" + out.optString("token");
    }

    private String fmtRecvBolt11(JSONObject out) {
        return "Lightning invoice:\n" + out.optString("invoice") + "\namount: " + out.optLong("amount");
    }

    /**
     * Prefers "mintUrl" over "mint", and when neither mint nor message is present returns the raw
     * output object.
     */
    private String fmtRecvCashu(JSONObject out) {
        String mint = out.optString("mintUrl", out.optString("mint", ""));
        StringBuilder sb = new StringBuilder();
        if (!mint.isEmpty()) sb.append("redeemed at ").append(shortMint(mint)).append('\n');
        String msg = out.optString("message", "");
        if (!msg.isEmpty()) sb.append(msg);
        return sb.length() == 0 ? out.toString() : sb.toString().trim();
    }

    /**
     * Lists the default mint ("none" when missing) followed by one indented line per configured
     * mint.
     */
    private String fmtMintsList(JSONObject out) {
        StringBuilder sb = new StringBuilder("default: ");
        sb.append(out.optString("defaultMint", "none")).append("\n");
        JSONArray mints = out.optJSONArray("mints");
        if (mints != null) {
            for (int i = 0; i < mints.length(); i++) {
                sb.append("  - ").append(mints.optString(i)).append("\n");
            }
        }
        return sb.toString().trim();
    }

    /**
     * optJSONObject yields null for a missing "info", which is then printed as "null".
     */
    private String fmtMintInfo(JSONObject out) {
        return out.optString("url") + "\n" + out.optJSONObject("info");
    }

    private String fmtStatus(JSONObject out) {
        return out.toString();
    }

    /**
     * Accepts two shapes: a "keys" array of objects (named by baseUrl, else name), or an object
     * keyed by base URL; with neither, the top-level output itself is iterated as that map.
     */
    private String fmtApiKeys(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        JSONArray list = out.optJSONArray("keys");
        if (list != null) {
            // A "keys" array gives one line per key.
            for (int i = 0; i < list.length(); i++) {
                JSONObject k = list.optJSONObject(i);
                if (k != null) sb.append("-").append(k.optString("baseUrl", k.optString("name"))).append(": ")
                        .append(k.opt("balance")).append("\n");
            }
        } else {
            JSONObject keys = out.optJSONObject("keys");
            if (keys == null) keys = out;
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String baseUrl = it.next();
                Object status = keys.opt(baseUrl);
                sb.append("-").append(baseUrl).append(": ").append(status).append("\n");
            }
        }
        return sb.length() == 0 ? out.toString() : sb.toString().trim();
    }

    // ==== Wallet ☰ hub — grouped bottom action sheet.
    //   Wallet: Reload, Full transaction history, Mints…, API key balances
    //   NPC: Sync NPC (claim pending), Claim NPC username…
    //   Maintenance: Wallet status, Wallet doctor, Clean stuck operations…, Reclaim…
    //   Recovery: opens WalletBackupActivity; the label shows whether the phrase was backed up.
    // Fund-moving rows (Clean, Reclaim, username claim) lead into their confirm dialogs first.

    private void promptWalletMenu() {
        // Reads the backup flag once when the sheet opens, so the Recovery label reflects the
        // state at that moment.
        final boolean confirmed = WalletBackupActivity.isConfirmed(ctx);
        Ui.actionSheet(ctx, "Wallet",
            Ui.sheetSection("Wallet"),
            Ui.sheetAction("Reload wallet", s -> s.dismissThen(this::loadWallet)),
            Ui.sheetAction("Full transaction history", s -> s.dismissThen(this::loadFullHistory)),
            Ui.sheetAction("Mints…", this::promptMintsMenu),
            Ui.sheetAction("API key balances", s -> s.dismissThen(() ->
                walletOp("/keys/balance", null, "API key balances", this::fmtApiKeys))),
            Ui.sheetSection("NPC"),
            Ui.sheetAction("Sync NPC (claim pending)", s -> s.dismissThen(this::startWalletSync)),
            Ui.sheetAction("Claim NPC username…", s -> s.dismissThen(this::promptConfirmUsername)),
            Ui.sheetSection("Maintenance"),
            Ui.sheetAction("Wallet status", s -> s.dismissThen(() ->
                walletOp("/wallet/status", null, "Wallet status", this::fmtStatus))),
            Ui.sheetAction("Wallet doctor", s -> s.dismissThen(this::runWalletDoctor)),
            Ui.sheetAction("Clean stuck operations…", s -> s.dismissThen(this::promptCleanup)),
            Ui.sheetAction("Reclaim…", s -> s.dismissThen(this::promptRefund)),
            Ui.sheetSection("Recovery"),
            Ui.sheetAction(confirmed ? "Recovery phrase backed up ✓" : "Back up recovery phrase",
                s -> s.dismissThen(() ->
                    ctx.startActivity(new Intent(ctx, WalletBackupActivity.class)))));
    }

    // Mints submenu.
    private void promptMintsMenu(Ui.ActionSheet sheet) {
        // Index 3, "Set default mint…", is handled by the default branch, so any index outside 0–2
        // also lands there.
        sheet.push("Wallet · Mints", new String[]{
                "List mints", "Add mint…", "Mint info…", "Set default mint…",
        }, (s, i) -> {
            switch (i) {
                case 0: s.dismissThen(() -> walletOp("/wallet/mints", null, "Mints", this::fmtMintsList)); break;
                case 1: s.dismissThen(() -> Ui.promptString(ctx, "Add mint", "Mint URL", false, url ->
                            runMintAdmin("/wallet/mints", jsonObj("url", url), "Add mint"))); break;
                case 2: s.dismissThen(() -> Ui.promptString(ctx, "Mint info", "Mint URL", false, url ->
                            walletOp("/wallet/mints/info", jsonObj("url", url), "Mint info", this::fmtMintInfo))); break;
                default: s.dismissThen(() -> Ui.promptString(ctx, "Set default mint", "Mint URL", false, url ->
                            runMintAdmin("/wallet/mints/default", jsonObj("url", url), "Set default mint"))); break;
            }
        });
    }

    // Receive hub: NPC address copy (local clipboard) + Lightning bolt11 + Cashu token (paste).
    private void promptReceiveMenu() {
        // Lightning receive asks for the mint first, then the amount; the Cashu paste reloads the
        // wallet after a successful redeem.
        String[] options = {
                "Copy NPC address",
                "Create Lightning invoice (bolt11)",
                "Receive Cashu token",
        };
        Ui.actionSheet(ctx, "Wallet · Receive", options, which -> {
                if (which == 0) {
                    copyNpcAddress();
                } else if (which == 1) {
                    chooseMint("Receive to which mint?", mintUrl ->
                        promptAmount("Create Lightning invoice", "Create", amt -> receiveBolt11(amt, mintUrl)));
                } else {
                    Ui.promptString(ctx, "Receive Cashu", "Paste Cashu token", true, tok ->
                        walletOp("/wallet/receive/cashu", jsonObj("token", tok), "Receive Cashu", this::fmtRecvCashu, true));
                }
        });
    }

    // Send hub — Lightning invoice + Cashu token.
    private void promptSendMenu() {
        // Only the Cashu send asks for a mint; paying a bolt11 invoice sends no mint choice.
        String[] options = {
                "Pay a Lightning invoice (bolt11)",
                "Send a Cashu token",
        };
        Ui.actionSheet(ctx, "Wallet · Send", options, which -> {
                if (which == 0) promptAndSendBolt11();
                else chooseMint("Send from which mint?", mintUrl ->
                        promptAmount("Send Cashu", amt -> sendCashu(amt, mintUrl)));
        });
    }

    /**
     * Requests an invoice for the amount at the chosen mint; on 2xx it shows the invoice, starts
     * tracking the returned operation id and refreshes only the history.
     */
    private void receiveBolt11(long amount, final String mintUrl) {
        new Thread(() -> {
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/receive/bolt11",
                        jsonObj("amount", String.valueOf(amount), "mintUrl", mintUrl), 5000, 90000);
                if (r.code >= 200 && r.code < 300) {
                    JSONObject out = new JSONObject(r.body).optJSONObject("output");
                    final String invoice = out == null ? "" : out.optString("invoice");
                    // Missing reply fields fall back to the requested amount and to an empty
                    // invoice and operation id.
                    final long receiveAmount = out == null ? amount : out.optLong("amount", amount);
                    final String operationId = out == null ? "" : out.optString("operationId");
                    host.runOnUiThread(() -> {
                        // The dialog is opened before tracking starts so invoiceStatusId already
                        // matches when the first poll result arrives; an empty operation id shows
                        // the dialog but trackInvoice ignores it.
                        showInvoiceDialog(receiveAmount, invoice, operationId);
                        trackInvoice(operationId);
                    });
                    refreshWalletTx();
                } else {
                    // appendResult posts to the UI thread itself, so it is called directly from
                    // the worker.
                    appendResult("Create invoice ERROR: HTTP " + r.code + ": " + r.body + "\n");
                }
            } catch (Throwable t) {
                appendResult("Create invoice ERROR: " + t.getMessage() + "\n");
            }
        }, "wallet-recv-bolt11").start();
    }

    /**
     * Opens the invoice dialog and registers its status line as the target for poll results of
     * this operation.
     */
    private void showInvoiceDialog(long amount, final String invoice,
            final String operationId) {
        TextView info = new TextView(ctx);
        info.setText(amount + " sats — share this invoice so someone can pay you.");
        info.setPadding(0, 0, 0, Ui.dp(ctx, 8));
        final TextView receiptStatus = Ui.textView(ctx);
        receiptStatus.setText(operationId == null || operationId.isEmpty()
                ? "Return to Wallet to check for payment."
                : "Waiting for payment — Wallet updates when you return.");
        // A newer invoice dialog replaces these fields, so only the latest dialog receives status
        // updates.
        invoiceStatusId = operationId;
        invoiceStatusView = receiptStatus;

        TextView inv = Ui.textView(ctx);
        inv.setText(invoice);
        inv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(ctx);
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 120)));
        sv.addView(inv);

        Button copy = Ui.outlinedButton(ctx, "Copy invoice");
        copy.setOnClickListener(v -> Ui.copy(ctx, "lightning-invoice", invoice));

        Button open = Ui.outlinedButton(ctx, "Open in Lightning wallet");
        open.setOnClickListener(v -> openLightning(invoice));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        col.addView(info);
        col.addView(receiptStatus);
        col.addView(sv);
        col.addView(copy);
        col.addView(open);

        AlertDialog d = new AlertDialog.Builder(ctx)
            .setTitle("Lightning invoice")
                .setView(col)
                .setPositiveButton("Done", null)
                .create();
        // Clears the target only if it still points at this dialog, so dismissing an older dialog
        // cannot unhook a newer one.
        d.setOnDismissListener(dialog -> {
            if (invoiceStatusView == receiptStatus) {
                invoiceStatusView = null;
                invoiceStatusId = null;
            }
        });
        d.show();
    }

    /**
     * Hands the invoice to any app registered for the "lightning:" scheme; when none is found,
     * startActivity throws and a toast is shown.
     */
    private void openLightning(String invoice) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("lightning:" + invoice)));
        } catch (Exception e) {
            Toast.makeText(ctx, "No Lightning wallet app found",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a token of the amount at the chosen mint; on 2xx it shows the token and reloads the
     * balance, otherwise it logs the code and body.
     */
    private void sendCashu(long amount, final String mintUrl) {
        new Thread(() -> {
            try {
                host.ensureDaemon();
                HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/send/cashu",
                        jsonObj("amount", String.valueOf(amount), "mintUrl", mintUrl), 5000, 90000);
                if (r.code >= 200 && r.code < 300) {
                    JSONObject out = new JSONObject(r.body).optJSONObject("output");
                    final String tok = out == null ? "" : out.optString("token");
                    final long tokenAmount = out == null ? amount : out.optLong("amount", amount);
                    host.runOnUiThread(() -> showTokenDialog(tokenAmount, tok));
                    loadWallet();
                } else {
                    appendResult("Send Cashu ERROR: HTTP " + r.code + ": " + r.body + "\n");
                }
            } catch (Throwable t) {
                appendResult("Send Cashu ERROR: " + t.getMessage() + "\n");
            }
        }, "wallet-send-cashu").start();
    }

    /**
     * The dialog cannot be cancelled, and Done stays disabled until the saved box is checked, so
     * it cannot close while the token is still unsaved.
     */
    private void showTokenDialog(long amount, final String token) {
        TextView info = new TextView(ctx);
        info.setText(amount + " sats — this token IS the money. Copy or save it now.");
        info.setPadding(0, 0, 0, Ui.dp(ctx, 8));

        TextView tok = Ui.textView(ctx);
        tok.setText(token);
        tok.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(ctx);
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 120)));
        sv.addView(tok);

        Button copy = new Button(ctx);
        copy.setText("Copy token");
        copy.setAllCaps(false);
        copy.setOnClickListener(v -> Ui.copy(ctx, "cashu-token", token));
        Button open = Ui.outlinedButton(ctx, "Open in Cashu wallet");
        open.setOnClickListener(v -> openCashuWallet(token));
        CheckBox saved = new CheckBox(ctx);
        saved.setText("I have saved or redeemed this token");

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        col.addView(info);
        col.addView(sv);
        col.addView(copy);
        col.addView(open);
        col.addView(saved);

        // Done stays disabled until the user confirms the token was saved.
        AlertDialog d = new AlertDialog.Builder(ctx)
                .setTitle("Cashu token created")
                .setView(col)
                .setPositiveButton("Done", null)
                .setCancelable(false)
                .create();
        d.show();
        // Dialog buttons exist only after show(), which is why disabling and wiring happen below
        // it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        saved.setOnCheckedChangeListener((button, checked) ->
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked));
        // Replacing the button's click listener removes the dialog's automatic dismiss, so Done
        // dismisses explicitly.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> d.dismiss());
    }

    /**
     * CashuTokenUri.forToken returning null means no URI is offered and the user is told to copy
     * instead; the chooser lets the user pick among apps that accept the URI.
     */
    private void openCashuWallet(String token) {
        String uri = CashuTokenUri.forToken(token);
        if (uri == null) {
            Toast.makeText(ctx, "Cannot open this token — copy it instead",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            ctx.startActivity(Intent.createChooser(intent, "Open Cashu token with"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "No Cashu wallet found — copy the token instead",
                    Toast.LENGTH_LONG).show();
        }
    }

    void menu() {
        promptWalletMenu();
    }

    // ==== Wallet doctor / sync / refund ====

    /** Runs `routstrd wallet doctor` and reports whether conflicting wallets were found. */
    void runWalletDoctor() {
        // Runs the doctor command through ProotRunner with a 90 s limit, streams each line to the
        // monitor log and collects it, then reduces the output to one verdict.
        host.routeLogsToMonitor();
        new Thread(() -> {
            StringBuilder out = new StringBuilder();
            try {
                // stdin from /dev/null so the command cannot wait on input.
                ProotRunner.run(ctx, "routstrd wallet doctor </dev/null 2>&1", 90_000L, line -> {
                    host.append(line);
                    out.append(line).append('\n');
                });
                String trimmed = out.toString().trim();
                String verdict;
                if (trimmed.isEmpty()) {
                    verdict = "(no output)";
                } else if (trimmed.contains("CONFLICT") || trimmed.contains("conflict")) {
                    verdict = "WARNING: conflicting wallets found — see Monitor log";
                } else {
                    verdict = "OK — no conflicting wallets";
                }
                appendResult("Doctor:\n" + verdict + "\n──────────────\n");
            } catch (Throwable t) {
                appendResult("Doctor ERROR: " + t.getMessage() + "\n");
            }
        }, "wallet-doctor").start();
    }

    /** NPC wallet sync with its log routed to the Monitor. */
    void startWalletSync() {
        // The start line is logged on the caller's thread before the sync thread starts, so it
        // always appears first.
        host.routeLogsToMonitor();
        host.append("Starting NPC wallet sync...");
        new Thread(this::runWalletSync, "wallet-sync").start();
    }

    /**
     * Syncs, logs the reply, then always fetches and shows the balance; a rate-limited sync shows
     * the dialog but does not stop the balance step.
     */
    private void runWalletSync() {
        try {
            host.ensureDaemon();
            host.append("Requesting NPC sync (npubx.cash)...");
            HttpProbe.Result s = HttpProbe.post(DaemonManager.BASE_URL + "/wallet/npc/sync", 5000, 60000);
            host.append("/wallet/npc/sync HTTP " + s.code);
            if (DaemonErrors.isRateLimited(s.code, s.body)) {
                final int httpCode = s.code;
                host.runOnUiThread(() -> showRateLimited("Wallet sync", httpCode));
            }
            // Only the first 200 characters of the sync reply go to the private log.
            host.appendPrivate("  " + s.body.substring(0, Math.min(200, s.body.length())));

            host.append("Fetching balance...");
            HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
            host.append("/balance HTTP " + r.code);
            showBalance(r.body);

            host.append("\nRESULT: PASS — NPC sync completed; balance shown above");
        } catch (Throwable t) {
            host.append("\nERROR: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Reclaim unspent provider API-key balances (/refund) or xcashu tokens only (/refund/xcashu) to `mintUrl`. */
    void startRefund(String mintUrl, boolean xcashuOnly) {
        // Falls back to the active mint when no target is given, disables Reclaim and shows a
        // progress line until runRefund's finally re-enables it.
        host.routeLogsToMonitor();
        final String target = mintUrl == null || mintUrl.isEmpty() ? activeMintUrl : mintUrl;
        host.runOnUiThread(() -> {
            if (reclaimButton != null) reclaimButton.setEnabled(false);
            statusView.setText("◌ reclaiming…");
            statusView.setTextColor(0xFFAAAAAA);
        });
        host.append("Starting manual wallet refund...");
        new Thread(() -> runRefund(target, xcashuOnly), "wallet-refund").start();
    }

    /**
     * Posts the refund, logs its results, refreshes the balance and, only for HTTP 200, chains an
     * NPC sync; the button is re-enabled in every case.
     */
    private void runRefund(String mintUrl, boolean xcashuOnly) {
        try {
            host.ensureDaemon();
            // xcashuOnly selects /refund/xcashu; default is /refund (unspent provider API-key balances -> mint).
            final String path = xcashuOnly ? "/refund/xcashu" : "/refund";
            String body;
            // put only throws for invalid keys or numbers, so the "{}" fallback keeps the request
            // going without a mintUrl.
            try {
                body = new JSONObject().put("mintUrl", mintUrl).toString();
            } catch (JSONException e) {
                body = "{}";
            }
            host.append("Requesting " + (xcashuOnly ? "xcashu " : "") + "refund to " + mintUrl + "...");
            // Uses a longer first timeout (10000) than the other calls here.
            HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + path, body, 10000, 60000);
            host.append(path + " HTTP " + r.code);
            appendRefund(r.body);
            if (DaemonErrors.isRateLimited(r.code, r.body)) {
                final int httpCode = r.code;
                host.runOnUiThread(() -> showRateLimited("Refund", httpCode));
            }

            host.append("Fetching updated balance...");
            HttpProbe.Result b = HttpProbe.get(DaemonManager.BASE_URL + "/balance", 5000, 30000);
            host.append("/balance HTTP " + b.code);
            showBalance(b.body);

            // PASS requires exactly 200; any other code, including other 2xx codes, is reported as
            // FAIL.
            host.append(r.code == 200 ? "\nRESULT: PASS — refund completed (values above)"
                    : "\nRESULT: FAIL — refund HTTP " + r.code);
            if (r.code == 200) {
                host.append("Syncing NPC (claim pending) after refund...");
                // syncWallet touches views directly, so it is posted to the UI thread.
                host.runOnUiThread(this::syncWallet);
            }
        } catch (Throwable t) {
            host.append("\nERROR: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            host.runOnUiThread(() -> {
                statusView.setText("⚠ reclaim failed — see result below");
                statusView.setTextColor(0xFFFF6B6B);
            });
        } finally {
            // Runs after both success and failure, so a refund never leaves the Reclaim button
            // disabled.
            host.runOnUiThread(() -> {
                if (reclaimButton != null) reclaimButton.setEnabled(true);
            });
        }
    }

    /**
     * Logs message, pending token and API-key counts, then one line per result with its error when
     * present; any parse failure falls back to the first 300 characters of the raw body.
     */
    private void appendRefund(String body) {
        try {
            JSONObject out = new JSONObject(body).getJSONObject("output");
            host.appendPrivate("  message: " + out.optString("message", "-"));
            host.appendPrivate("  pendingTokens: " + out.optString("pendingTokens") + " · apiKeys: " + out.optString("apiKeys"));
            JSONArray results = out.optJSONArray("results");
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject r = results.getJSONObject(i);
                    String ok = r.optBoolean("success", false) ? "success" : "failed";
                    // A JSON null "error" adds no suffix, so only real error texts appear in
                    // brackets.
                    host.appendPrivate("  - " + r.optString("baseUrl") + ": " + ok + (r.has("error") && !r.isNull("error") ? " (" + r.optString("error") + ")" : ""));
                }
            }
        } catch (Exception e) {
            host.appendPrivate("  " + body.substring(0, Math.min(300, body.length())));
        }
    }

    /**
     * One row of the /balance reply: a mint URL and its sats. Instances are immutable, so a
     * published list can be read from any thread.
     */
    private static final class MintBalance {
        final String url;
        final long sats;

        MintBalance(String url, long sats) {
            this.url = url;
            this.sats = sats;
        }
    }

    /** Formats a wallet op's `output` object into a result string. */
    interface WalletFormatter {
        String format(JSONObject out) throws Exception;
    }
}
