/*
 * Builds a scrollable list of cards, one per non-hidden workspace directory, then probes each
 * project in the sandbox on a background thread and posts its status and action buttons back. A
 * generation counter ties each probe pass to the refresh that started it, and results from a stale
 * pass are dropped. Card actions and Pi's request file both end in runAction, which runs a shell
 * command through ProotRunner, reports the outcome and refreshes. The syncFailed and handling sets
 * are touched by background threads and the UI thread, hence their concurrent backing.
 */
package xyz.jallevex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Workspace tab: the projects under /workspace as folder cards with their files and publish
 * status (RepoUpdatePlan), the update, default-branch, pull-request and review actions, a quiet
 * fetch no more often than FetchThrottle allows, and Pi's request file asked about and run
 * through ngit. Sandbox work runs on short-lived threads; views change on the UI thread only.
 */
final class WorkspacePanel {
    /**
     * ARGB colours for main text, muted text, and statuses that RepoUpdatePlan.isWarn flags.
     */
    private static final int TEXT = 0xFFEDE7DD, HINT = 0xFFA79C8E, WARN = 0xFFC98A2F;
    /**
     * Timeout passed to ProotRunner for every sandbox command: two minutes.
     */
    private static final long RUN_MS = 120_000L;
    /** Files listed on a card before a "+N more" line. */
    private static final int MAX_FILES = 30;

    /** What the panel needs from its container. */
    interface Host {
        Context context();

        void runOnUiThread(Runnable action);

        /**
         * Called on background threads before sandbox work; a throw is reported to the user
         * instead of running commands.
         */
        void ensureDaemon() throws Exception;

        /** The Pi panel, which drafts PR texts and reviews PRs. */
        PiPanel pi();

        void showPiTab();
    }

    /** One sandbox run: its exit code and output (stdout and stderr). */
    private static final class Run {
        /**
         * -1 marks a command that could not be started or finished at all, as built by
         * runOrFailure.
         */
        final int code;
        final String out;

        Run(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    private final Host host;
    private final Context ctx;
    private final ScrollView root;
    private final LinearLayout cards;
    /** Projects whose last update failed, shown as SYNC_FAILED until one succeeds or they are in step. */
    private final Set<String> syncFailed = ConcurrentHashMap.newKeySet();
    /** Request files being handled, by path; one is read again only once settled. */
    private final Set<String> handling = ConcurrentHashMap.newKeySet();
    /**
     * Time of the last pass allowed to fetch. Probe threads write it and the next pass reads it,
     * hence volatile.
     */
    private volatile long lastFetchMs;
    /** Bumped by each refresh; a probe pass posts only while it is current. */
    private volatile int generation;

    /**
     * The Refresh button sits above the cards container and scrolls with it inside root; only
     * cards is rebuilt by refresh.
     */
    WorkspacePanel(Host host) {
        this.host = host;
        this.ctx = host.context();
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout actions = new LinearLayout(ctx);
        actions.addView(Ui.actionButton(ctx, "Refresh", this::refresh));
        box.addView(actions);
        cards = new LinearLayout(ctx);
        cards.setOrientation(LinearLayout.VERTICAL);
        box.addView(cards);
        root = new ScrollView(ctx);
        root.addView(box);
    }

    View view() {
        return root;
    }

    /** Rebuilds the cards from the projects on disk, then probes each in the sandbox. */
    void refresh() {
        // Incrementing first makes any running probe pass and its queued posts stale at once. This
        // method touches views, so callers run it on the UI thread.
        int gen = ++generation;
        cards.removeAllViews();
        File[] projects = projects();
        if (projects.length == 0) {
            cards.addView(Ui.textHint(ctx, "No projects yet: ask Pi to start one."));
            return;
        }
        // Views are created here on the UI thread and handed to the probe thread by index; that
        // thread uses them only inside posted runnables.
        TextView[] status = new TextView[projects.length];
        LinearLayout[] actions = new LinearLayout[projects.length];
        for (int i = 0; i < projects.length; i++) {
            status[i] = Ui.textView(ctx);
            status[i].setText("…");
            status[i].setTextColor(HINT);
            actions[i] = new LinearLayout(ctx);
            cards.addView(card(projects[i], status[i], actions[i]));
        }
        // Each refresh starts its own probe thread. Older threads stop at their next loop check
        // once the generation moves on.
        new Thread(() -> probeAll(gen, projects, status, actions), "workspace-probe").start();
    }

    private File[] projects() {
        // Hidden directories are skipped. listFiles returns null when the workspace is missing or
        // unreadable, and that becomes an empty project list.
        File[] dirs = ProotBootstrap.workspaceDir(ctx).listFiles(
                f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return new File[0];
        // Siblings sort by name, which keeps card order and the status/actions indexes stable
        // across refreshes.
        Arrays.sort(dirs);
        return dirs;
    }

    private View card(File dir, TextView status, LinearLayout actions) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.folderCardBorder(ctx, HINT, true));
        int pad = Ui.dp(ctx, 12);
        card.setPadding(pad, Ui.dp(ctx, 20), pad, pad);
        card.addView(row(Ui.folderIcon(ctx, TEXT), dir.getName(), TEXT));
        card.addView(status);
        File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
        if (files != null) {
            Arrays.sort(files);
            // Only the first MAX_FILES names are listed; 45 visible entries give 30 rows and "+15
            // more".
            for (int i = 0; i < files.length && i < MAX_FILES; i++) {
                Drawable icon = files[i].isDirectory() ? Ui.folderIcon(ctx, HINT) : Ui.fileIcon(ctx, HINT);
                card.addView(row(icon, files[i].getName(), HINT));
            }
            if (files.length > MAX_FILES) card.addView(Ui.textHint(ctx, "+" + (files.length - MAX_FILES) + " more"));
        }
        card.addView(actions);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(ctx, 10);
        card.setLayoutParams(lp);
        return card;
    }

    private LinearLayout row(Drawable icon, String text, int color) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(ctx);
        image.setImageDrawable(icon);
        row.addView(image, new LinearLayout.LayoutParams(Ui.dp(ctx, 20), Ui.dp(ctx, 20)));
        TextView label = Ui.textView(ctx);
        label.setText(text);
        label.setTextColor(color);
        label.setPadding(Ui.dp(ctx, 8), 0, 0, 0);
        row.addView(label);
        return row;
    }

    /** A pressable action on a card. */
    private TextView action(String label, Runnable onClick) {
        TextView b = new TextView(ctx);
        b.setText(label);
        b.setTextColor(TEXT);
        b.setBackground(Ui.pressZone(ctx, HINT));
        b.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        b.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /** One pass: a quiet fetch when FetchThrottle allows, then one probe per project. */
    private void probeAll(int gen, File[] projects, TextView[] status, LinearLayout[] actions) {
        try {
            // When the daemon fails, every card gets the same message and the pass ends without
            // probing.
            host.ensureDaemon();
        } catch (Exception e) {
            post(gen, () -> {
                for (TextView s : status) s.setText("runtime not ready: " + IoErrors.describe(e));
            });
            return;
        }
        long now = System.currentTimeMillis();
        // The stamp is taken as soon as the pass is allowed to fetch, before any fetch runs, so a
        // refresh during this pass finds the throttle spent.
        boolean fetch = FetchThrottle.shouldFetch(lastFetchMs, now);
        if (fetch) lastFetchMs = now;
        // The generation check ends the loop early when a newer refresh has started.
        for (int i = 0; i < projects.length && gen == generation; i++) {
            File dir = projects[i];
            // Any .git entry, file or directory, marks the project as a repo, which gates both the
            // fetch and the indicator.
            boolean isRepo = new File(dir, ".git").exists();
            TextView statusView = status[i];
            LinearLayout actionRow = actions[i];
            try {
                // The fetch's output and exit code are ignored. A throw from run still lands in
                // the catch and marks the probe failed.
                if (fetch && isRepo) run(cd(dir) + RepoUpdatePlan.fetchCommand());
                RepoUpdatePlan.State s = RepoUpdatePlan.parse(run(cd(dir) + RepoUpdatePlan.probeCommand()).out);
                // In step with its remote again (merged and pushed by hand): the failed sync is over.
                if (s.ahead == 0 && s.behind == 0) syncFailed.remove(dir.getName());
                // The indicator weighs repo presence, whether a remote URL was found, the
                // remembered failed sync, whether anything beyond .git/.ngit exists, and the
                // probed state.
                RepoUpdatePlan.Indicator indicator = RepoUpdatePlan.indicator(isRepo, !s.url.isEmpty(),
                        syncFailed.contains(dir.getName()), hasFiles(dir), s);
                // The locals captured in this iteration make the posted runnable show this
                // project's result, not a later one's.
                post(gen, () -> show(dir, s, indicator, statusView, actionRow));
            } catch (Exception e) {
                post(gen, () -> statusView.setText("probe failed: " + IoErrors.describe(e)));
            }
        }
    }

    private void post(int gen, Runnable r) {
        host.runOnUiThread(() -> {
            // Checked again on the UI thread, because a refresh can happen between posting and
            // running.
            if (gen == generation) r.run();
        });
    }

    private static boolean hasFiles(File dir) {
        String[] names = dir.list();
        if (names == null) return false;
        // A folder holding only .git and .ngit counts as having no files.
        for (String n : names) if (!n.equals(".git") && !n.equals(".ngit")) return true;
        return false;
    }

    private void show(File dir, RepoUpdatePlan.State s, RepoUpdatePlan.Indicator indicator,
                      TextView status, LinearLayout actions) {
        status.setText(RepoUpdatePlan.statusText(indicator, s));
        status.setTextColor(RepoUpdatePlan.isWarn(indicator) ? WARN : HINT);
        String name = dir.getName();
        if (s.behind > 0) {
            // Update is offered only when behind. Its result adds or removes the project in
            // syncFailed before runAction's refresh redraws the indicator. updateCommand takes the
            // guest path rather than a cd prefix.
            actions.addView(action("Update", () -> runAction("Update",
                    RepoUpdatePlan.updateCommand(guest(dir)), r -> {
                        if (r.code == 0) syncFailed.remove(name);
                        else syncFailed.add(name);
                    })));
        }
        if (RepoUpdatePlan.offDefaultBranch(s)) {
            actions.addView(action("Switch to " + s.defaultBranch, () -> runAction("Switch branch",
                    cd(dir) + RepoUpdatePlan.checkoutDefaultCommand(), null)));
        }
        if (!s.url.isEmpty()) {
            actions.addView(action("New PR", () -> composePr(dir)));
            actions.addView(action("Review PR", () -> pickPr(dir)));
        }
    }

    // ── PR composer and review ────────────────────────────────────────

    /** The PR composer: what would be published, a title and description Pi can draft, ngit send. */
    private void composePr(File dir) {
        // Probing and diffing run on a background thread; each outcome opens a dialog on the UI
        // thread.
        new Thread(() -> {
            try {
                PrContentPlan.State s = PrContentPlan.parse(run(cd(dir) + PrContentPlan.probeCommand()).out);
                if (!PrContentPlan.hasContent(s)) {
                    host.runOnUiThread(() -> showText("Pull request", "Nothing to publish: " + PrContentPlan.label(s) + "."));
                    return;
                }
                // The diff is taken against the base that the probe just reported.
                String diff = run(cd(dir) + PrContentPlan.previewCommand(s.base)).out;
                host.runOnUiThread(() -> composer(dir, s, diff));
            } catch (Exception e) {
                host.runOnUiThread(() -> showText("Pull request", IoErrors.describe(e)));
            }
        }, "pr-probe").start();
    }

    private void composer(File dir, PrContentPlan.State s, String diff) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 16);
        box.setPadding(pad, 0, pad, 0);
        box.addView(Ui.textHint(ctx, PrContentPlan.label(s) + (s.base.isEmpty() ? "" : " against " + s.base)));
        EditText title = new EditText(ctx);
        title.setHint("Title");
        title.setSingleLine(true);
        box.addView(title);
        EditText description = new EditText(ctx);
        description.setHint("Description");
        description.setMinLines(3);
        box.addView(description);
        TextView preview = Ui.textView(ctx);
        preview.setTextSize(12);
        preview.setText(Format.trunc(diff, PiReviewPlan.MAX_DIFF_CHARS));
        box.addView(preview);
        ScrollView sv = new ScrollView(ctx);
        sv.addView(box);
        // Buttons get null listeners here and real ones after show. This way pressing Create with
        // an empty title does not dismiss the dialog, which AlertDialog otherwise does for
        // builder-set buttons.
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle("Pull request: " + dir.getName()).setView(sv)
                .setPositiveButton("Create", null).setNeutralButton("Draft with Pi", null)
                .setNegativeButton("Cancel", null).show();
        Button draft = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        draft.setOnClickListener(v -> {
            // Disabled while a draft is pending, so one press sends one request; the callback
            // enables it again.
            draft.setEnabled(false);
            host.pi().requestDraft("Draft a pull request for the project " + dir.getName()
                    + " from this diff. Reply with the title on the first line, then the description;"
                    + " nothing else.\n\n" + Format.trunc(diff, PiReviewPlan.MAX_DIFF_CHARS), text -> {
                        draft.setEnabled(true);
                        String t = text.trim();
                        if (t.isEmpty()) return;
                        int nl = t.indexOf('\n');
                        // The first line becomes the title, with a leading run of '#' or "Title:"
                        // stripped. For example, "## Fix login\nBody" gives title "Fix login" and
                        // description "Body". A one-line reply leaves the description empty.
                        title.setText((nl < 0 ? t : t.substring(0, nl)).replaceFirst("^(#+|Title:)\\s*", "").trim());
                        description.setText(nl < 0 ? "" : t.substring(nl + 1).trim());
                    });
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String t = title.getText().toString().trim();
            // An empty title keeps the dialog open with its text intact.
            if (t.isEmpty()) {
                Toast.makeText(ctx, "Enter a title first.", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            runAction("Pull request", cd(dir) + sendCommand(t, description.getText().toString().trim()), null);
        });
    }

    /** Commits uncommitted files (the title as message), then sends the branch's commits as a PR. */
    private static String sendCommand(String title, String description) {
        // Commits only when git status --porcelain prints something, and a failed add or commit
        // exits before ngit send. All three texts pass through Shell.esc inside single quotes, so
        // a title such as it's reaches git and ngit unchanged.
        return "if [ -n \"$(git status --porcelain)\" ]; then git add -A && git commit -q -m '"
                + Shell.esc(title) + "' || exit; fi; ngit send --title '" + Shell.esc(title)
                + "' --description '" + Shell.esc(description) + "'";
    }

    /** Lists the open PRs of a project to pick one for review. */
    private void pickPr(File dir) {
        new Thread(() -> {
            List<JSONObject> open = new ArrayList<>();
            Run r;
            try {
                // A non-zero exit turns the output into the error shown. Otherwise the trimmed
                // output must parse as a JSON array.
                r = run(cd(dir) + "ngit pr list --json");
                if (r.code != 0) throw new IOException(r.out.trim());
                JSONArray all = new JSONArray(r.out.trim());
                for (int i = 0; i < all.length(); i++) {
                    // Only entries whose status is exactly "open" are kept; others, and entries
                    // without a status, are dropped.
                    if ("open".equals(all.getJSONObject(i).optString("status"))) open.add(all.getJSONObject(i));
                }
            } catch (Exception e) {
                host.runOnUiThread(() -> showText("Pull requests", IoErrors.describe(e)));
                return;
            }
            host.runOnUiThread(() -> {
                if (open.isEmpty()) {
                    Toast.makeText(ctx, "No open pull requests.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] rows = new String[open.size()];
                for (int i = 0; i < rows.length; i++) rows[i] = open.get(i).optString("title");
                // rows follows the order of open, so the picked index maps straight back to its PR
                // object.
                Ui.actionSheet(ctx, "Review a pull request", rows, i -> review(dir, open.get(i)));
            });
        }, "pr-list").start();
    }

    /** Fetches the PR's diff against its base and sends Pi the review prompt. */
    private void review(File dir, JSONObject pr) {
        String cmd = cd(dir) + Shell.nostrRemoteVar() + "git fetch -q \"$NR\" && git diff \"$NR\"/'"
                + Shell.esc(pr.optString("base")) + "'...\"$NR\"/'" + Shell.esc(pr.optString("branch")) + "'";
        new Thread(() -> {
            // runOrFailure folds a failure to run into code -1, so it reaches the same "Review
            // failed" dialog as a non-zero exit.
            Run diff = runOrFailure(cmd);
            host.runOnUiThread(() -> {
                if (diff.code != 0) {
                    showText("Review failed", diff.out);
                    return;
                }
                // The Pi tab is shown before the review is seeded.
                host.showPiTab();
                host.pi().reviewWithSeed(PiReviewPlan.prompt(dir.getName(), pr.optString("title"),
                        pr.optString("description"), diff.out));
            });
        }, "pr-review").start();
    }

    // ── Pi's request file ─────────────────────────────────────────────

    /** Looks for Pi's request file in each project, keeping it out of git's view. Any thread. */
    void pollPiRequest() {
        new Thread(() -> {
            // Every project is scanned on each call.
            for (File dir : projects()) {
                File gitDir = new File(dir, ".git");
                if (gitDir.isDirectory()) keepOutOfGit(gitDir);
                File file = PiRequestFile.fileFor(dir);
                PiRequestFile.Request request = PiRequestFile.read(file);
                // handling.add returns false for a path already in progress, so one request file
                // is handled once until settle releases it.
                if (request != null && handling.add(file.getPath())) handle(dir, file, request);
            }
        }, "pi-request").start();
    }

    private static void keepOutOfGit(File gitDir) {
        File exclude = new File(new File(gitDir, "info"), "exclude");
        try {
            String current = exclude.isFile()
                    ? new String(Files.readAllBytes(exclude.toPath()), StandardCharsets.UTF_8) : "";
            // The exclude file is written only when withEntry changes its text, so repeated polls
            // leave it untouched.
            String wanted = PiRequestIgnore.withEntry(current, PiRequestIgnore.ENTRY);
            if (wanted.equals(current)) return;
            // Creates info/ for repos that lack it, so the write can succeed.
            exclude.getParentFile().mkdirs();
            Files.write(exclude.toPath(), wanted.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // An unwritable exclude file leaves git's view as it was.
        }
    }

    /** Judges a request by the repo's tier and the identity, then asks the user or refuses. */
    private void handle(File dir, File file, PiRequestFile.Request request) {
        // queuedAt is the start point that PiRequestSettle measures its wait from.
        long queuedAt = System.currentTimeMillis();
        // A snapshot of the file as handled. settle deletes the file only if its bytes are still
        // identical, so a newer request written meanwhile survives.
        byte[] seen = readBytes(file);
        PiRequestPlan.Action action = PiRequestPlan.action(request.action);
        String url = "", npub = "", failure = null;
        try {
            host.ensureDaemon();
            // Prints the nostr remote's URL and the signed-in npub as two tagged lines; either
            // value stays empty when its command prints nothing.
            Run who = run(cd(dir) + Shell.nostrRemoteVar() + "printf 'URL=%s\\nNPUB=%s\\n' "
                    + "\"$(git remote get-url \"$NR\" 2>/dev/null)\" \"$(ngit account whoami 2>/dev/null)\"");
            for (String line : who.out.split("\n")) {
                if (line.startsWith("URL=")) url = line.substring(4).trim();
                else if (line.startsWith("NPUB=")) npub = line.substring(5).trim();
            }
        } catch (Exception e) {
            failure = IoErrors.describe(e);
        }
        // A null tier is reported below as the project not being on Nostr.
        RepoAuthority.Status tier = RepoAuthority.of(url, npub);
        String header = PiRequestPlan.header(action);
        // Checks run in order and the first match wins: a runtime failure, an unknown action, a
        // signed action without an npub, an action FOREIGN repos cannot take without an npub, then
        // the tier itself. For example, an unrecognised action name is refused before identity is
        // considered.
        String refusal = failure != null ? failure
                : action == PiRequestPlan.Action.NONE ? "Pi asked for an unknown action \"" + request.action + "\"."
                // Signed out, the tier can't tell the user's repositories from others'.
                : PiRequestPlan.signed(action) && npub.isEmpty() ? header + " is signed: sign in to ngit first."
                : !PiRequestPlan.allowed(action, RepoAuthority.Status.FOREIGN) && npub.isEmpty()
                        ? header + " needs a repository you own: sign in to ngit first."
                : !PiRequestPlan.allowed(action, tier) ? (tier == null ? dir.getName() + " is not on Nostr."
                        : header + " needs a repository you own; " + dir.getName() + " belongs to someone else.")
                : null;
        host.runOnUiThread(() -> {
            if (refusal != null) {
                // Refusals settle too, so a refused file is discarded rather than asked about
                // again on the next poll.
                settle(file, seen, queuedAt);
                new AlertDialog.Builder(ctx).setTitle("Pi's request refused").setMessage(refusal)
                        .setPositiveButton("OK", null).show();
                return;
            }
            StringBuilder m = new StringBuilder("Pi asks, in ").append(dir.getName()).append(":\n\n");
            if (!request.title.isEmpty()) m.append(request.title).append("\n\n");
            if (!request.body.isEmpty()) m.append(request.body).append("\n\n");
            if (!request.id.isEmpty()) m.append(request.kind).append(' ').append(request.id).append('\n');
            if (!request.label.isEmpty()) m.append("label: ").append(request.label).append('\n');
            if (!request.reason.isEmpty()) m.append("reason: ").append(request.reason).append('\n');
            // Not cancelable, so the user must accept or decline. Both paths settle, and accepting
            // settles only after the command ends, whatever its exit code.
            new AlertDialog.Builder(ctx).setTitle(header).setMessage(m.toString().trim()).setCancelable(false)
                    .setPositiveButton(PiRequestPlan.primaryLabel(action), (d, w) -> runAction(header,
                            cd(dir) + command(action, request), r -> settle(file, seen, queuedAt)))
                    .setNegativeButton("Decline", (d, w) -> settle(file, seen, queuedAt)).show();
        });
    }

    private static String command(PiRequestPlan.Action action, PiRequestFile.Request r) {
        switch (action) {
            case OPEN_PR: return sendCommand(r.title, r.body);
            case COMMENT: return PiRequestPlan.commentCommand(r.kind, r.id, r.body);
            case LABEL: return PiRequestPlan.labelCommand(r.kind, r.id, r.label);
            case ISSUE: return PiRequestPlan.issueCommand(r.title, r.body);
            case MERGE_LOCAL: return PiRequestPlan.mergeLocalCommand(r.id);
            case MERGE_PUSH: return PiRequestPlan.mergePushCommand(r.id);
            case PUSH_MAIN: return PiRequestPlan.pushMainCommand();
            case CLOSE: return PiRequestPlan.closeCommand(r.kind, r.id, r.reason);
            // Any action not named above falls to resolveCommand; NONE is always refused in handle
            // before it can reach here.
            default: return PiRequestPlan.resolveCommand(r.id, r.reason);
        }
    }

    /** Discards the request file once PiRequestSettle allows, unless Pi has since written another. */
    private void settle(File file, byte[] seen, long queuedAt) {
        new Thread(() -> {
            try {
                while (!PiRequestSettle.discardable(queuedAt, System.currentTimeMillis())) Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // readBytes gives null for a missing file, and two nulls compare equal. The path
            // leaves handling either way, so a changed file is picked up by the next poll.
            if (Arrays.equals(seen, readBytes(file))) file.delete();
            handling.remove(file.getPath());
        }, "pi-request-settle").start();
    }

    private static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    // ── sandbox ───────────────────────────────────────────────────────

    /** Runs a command in the sandbox off the UI thread; shows a failure's output, then refreshes. */
    private void runAction(String title, String cmd, Consumer<Run> after) {
        // Shown at once on the calling thread, which is the UI thread for every caller here.
        Toast.makeText(ctx, title + "…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            Run result = runOrFailure(cmd);
            host.runOnUiThread(() -> {
                // after runs before the refresh, so syncFailed changes appear in the rebuilt
                // cards.
                if (after != null) after.accept(result);
                if (result.code != 0) showText(title + " failed", result.out);
                else Toast.makeText(ctx, title + ": done", Toast.LENGTH_SHORT).show();
                refresh();
            });
        }, "workspace-action").start();
    }

    /** {@link #run}, with a failure to run folded into the result (code -1). */
    private Run runOrFailure(String cmd) {
        try {
            return run(cmd);
        } catch (Exception e) {
            return new Run(-1, IoErrors.describe(e));
        }
    }

    private Run run(String cmd) throws IOException, InterruptedException {
        StringBuilder out = new StringBuilder();
        // Output lines arrive through the callback, possibly on another thread; locking out for
        // both append and read makes the final string include every line.
        int code = ProotRunner.run(ctx, cmd, RUN_MS, line -> {
            synchronized (out) {
                out.append(line).append('\n');
            }
        });
        synchronized (out) {
            return new Run(code, out.toString());
        }
    }

    private static String guest(File dir) {
        return "/workspace/" + dir.getName();
    }

    private static String cd(File dir) {
        // "|| exit" stops the script when the folder is missing instead of running the command
        // elsewhere. For example, project it's gives cd '/workspace/it'\''s' || exit; .
        return "cd '" + Shell.esc(guest(dir)) + "' || exit; ";
    }

    /**
     * Used for failure output and other long texts; the scroll view keeps long logs readable
     * inside the dialog.
     */
    private void showText(String title, String text) {
        TextView body = Ui.textView(ctx);
        body.setText(text);
        ScrollView sv = new ScrollView(ctx);
        sv.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0);
        sv.addView(body);
        new AlertDialog.Builder(ctx).setTitle(title).setView(sv).setPositiveButton("OK", null).show();
    }
}
