package xyz.jallevex;

/**
 * Pure decision logic for the per-project "is this published?" indicator on
 * the Workspace screen.
 *
 * An ngit-backed workspace carries a git remote whose URL is a
 * {@code nostr://} address. This class builds the shell commands that probe,
 * update and fetch such a project and turns the probe output into a State and
 * a user-facing label.
 */
final class RepoUpdatePlan {

    private RepoUpdatePlan() {}

    /** Facts gathered from git in one shell probe. */
    static final class State {
        /** Uncommitted changes (porcelain lines); -1 = status unavailable. */
        final int changes;
        /** Commits ahead of the remote branch; -1 = unknown (no ref). */
        final int ahead;
        /** Commits behind the remote branch; -1 = unknown (no ref). */
        final int behind;
        /** {@code nostr://} URL of the nostr remote, or "". */
        final String url;
        /** Current branch name; "" = detached HEAD or not a repo. */
        final String branch;
        /**
         * The branch this project treats as its default — {@code <remote>/HEAD}
         * on the nostr remote when present, else a local {@code main}/{@code master}.
         * "" = unknown, so the off-default hint stays silent rather than guessing.
         */
        final String defaultBranch;

        /**
         * Branch and default branch are left unknown here, so offDefaultBranch stays false and
         * statusText shows no branch prefix.
         */
        State(int changes, int ahead, int behind, String url) {
            this(changes, ahead, behind, url, "", "");
        }

        State(int changes, int ahead, int behind, String url, String branch) {
            this(changes, ahead, behind, url, branch, "");
        }

        State(int changes, int ahead, int behind, String url, String branch, String defaultBranch) {
            this.changes = changes;
            this.ahead = ahead;
            this.behind = behind;
            // Nulls become "" so offDefaultBranch and statusText can call isEmpty and equals
            // without null checks.
            this.url = url == null ? "" : url;
            this.branch = branch == null ? "" : branch;
            this.defaultBranch = defaultBranch == null ? "" : defaultBranch;
        }
    }

    enum Indicator { EMPTY, NOT_REPO, LOCAL_ONLY, LOCAL_ONLY_CHANGES, SYNC_FAILED, BEHIND, AHEAD, CHANGES, UP_TO_DATE }

    /**
     * One shell probe. Outputs one KEY=VALUE per line so the host can parse it
     * robustly. {@code AHEAD}/{@code BEHIND} are only printed when a base ref
     * to compare against exists, so they stay absent (not zero) otherwise.
     */
    static String probeCommand() {
        // Pick the nostr remote that has the current branch, not just the
        // first nostr:// one, so HEAD is compared against the right ref.
        // Fall back to the first nostr remote when none has the branch.
        return "printf 'COUNT='; git status --porcelain 2>/dev/null | wc -l | tr -d ' '; "
                + "b=$(git symbolic-ref --short -q HEAD 2>/dev/null); printf 'BRANCH=%s\\n' \"$b\"; "
                + "best=; for r in $(git remote 2>/dev/null); do"
                + " u=$(git remote get-url \"$r\" 2>/dev/null); case \"$u\" in nostr://*) ;; *) continue;; esac;"
                + " [ -n \"$best\" ] || best=$r;"
                + " if [ -n \"$b\" ] && git rev-parse --verify -q \"refs/remotes/$r/$b\" >/dev/null 2>&1; then best=$r; break; fi;"
                + " done; "
                + "if [ -n \"$best\" ]; then "
                + "u=$(git remote get-url \"$best\" 2>/dev/null); printf 'URL=%s\\n' \"$u\"; "
                // The remote default branch: whatever refs/remotes/<nostr>/HEAD
                // points at, else a local main/master.
                + "d=$(git symbolic-ref --short -q \"refs/remotes/$best/HEAD\" 2>/dev/null); d=${d#$best/}; "
                + "if [ -z \"$d\" ]; then for c in main master; do if git show-ref --verify --quiet \"refs/heads/$c\"; then d=$c; break; fi; done; fi; "
                + "printf 'DEFAULT=%s\\n' \"$d\"; "
                // The branch THIS project actually tracks, so status compares HEAD
                // against its own upstream — not branch-name coincidence.
                + "base=; if [ -n \"$b\" ]; then "
                + "ur=$(git config \"branch.$b.remote\" 2>/dev/null); um=$(git config \"branch.$b.merge\" 2>/dev/null); "
                + "if [ -n \"$ur\" ] && [ -n \"$um\" ]; then uu=$(git remote get-url \"$ur\" 2>/dev/null); "
                + "case \"$uu\" in nostr://*) cand=\"refs/remotes/$ur/${um#refs/heads/}\"; "
                + "if git rev-parse --verify -q \"$cand\" >/dev/null 2>&1; then base=$cand; fi;; esac; fi; fi; "
                // No tracked upstream (e.g. a branch created locally and never on
                // Nostr): fall back to the chosen nostr remote's SAME-named branch,
                // so ahead/behind is shown against that branch when it exists there.
                + "if [ -z \"$base\" ] && [ -n \"$b\" ] && git rev-parse --verify -q \"refs/remotes/$best/$b\" >/dev/null 2>&1; then base=\"refs/remotes/$best/$b\"; fi; "
                + "if [ -n \"$base\" ]; then "
                + "printf 'AHEAD='; git rev-list --count \"$base..HEAD\" 2>/dev/null; "
                + "printf 'BEHIND='; git rev-list --count \"HEAD..$base\" 2>/dev/null; fi; fi";
    }

    /** Parses the probe output (see {@link #probeCommand()}) into a State. */
    static State parse(String out) {
        // Every key starts as unknown. AHEAD and BEHIND are printed only when a base ref exists,
        // so without one they stay -1 rather than 0.
        int changes = -1, ahead = -1, behind = -1;
        String url = "", branch = "", defaultBranch = "";
        // Null output parses to an all-unknown State. An empty output gives the same result.
        String[] lines = out == null ? new String[0] : out.split("\n");
        for (String line : lines) {
            // Trimming drops a trailing "\r" and the padding some wc builds put before the count
            // that follows "COUNT=".
            String t = line.trim();
            if (t.startsWith("COUNT=")) changes = intOr(t.substring("COUNT=".length()), -1);
            else if (t.startsWith("AHEAD=")) ahead = intOr(t.substring("AHEAD=".length()), -1);
            else if (t.startsWith("BEHIND=")) behind = intOr(t.substring("BEHIND=".length()), -1);
            else if (t.startsWith("BRANCH=")) branch = t.substring("BRANCH=".length()).trim();
            else if (t.startsWith("DEFAULT=")) defaultBranch = t.substring("DEFAULT=".length()).trim();
            else if (t.startsWith("URL=nostr://")) url = t.substring("URL=".length()).trim();
        }
        return new State(changes, ahead, behind, url, branch, defaultBranch);
    }

    /**
     * Integer.parseInt rejects "" and values outside int range, so both yield the fallback.
     */
    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The user-facing state: an empty project, a non-repo, a repo without a
     * nostr remote, a failed sync, or the behind/ahead/changes/up-to-date
     * status against the nostr remote.
     */
    static Indicator indicator(boolean isRepo, boolean hasNostrRemote, boolean syncFailed,
            boolean hasFiles, State s) {
        // A missing State counts as all-unknown, and -1 is never > 0 in the checks below.
        if (s == null) s = new State(-1, -1, -1, "");
        // Emptiness wins over everything, so an empty directory shows EMPTY even if it is a repo.
        if (!hasFiles) return Indicator.EMPTY;
        if (!isRepo) return Indicator.NOT_REPO;
        // Without a nostr remote, syncFailed and ahead/behind are ignored; only uncommitted
        // changes matter.
        if (!hasNostrRemote) {
            return s.changes > 0 ? Indicator.LOCAL_ONLY_CHANGES : Indicator.LOCAL_ONLY;
        }
        // A failed sync hides the counts, which may be stale.
        if (syncFailed) return Indicator.SYNC_FAILED;
        // Behind wins over ahead and changes, so the update offer isn't hidden.
        if (s.behind > 0) return Indicator.BEHIND;
        if (s.ahead > 0) return Indicator.AHEAD;
        if (s.changes > 0) return Indicator.CHANGES;
        // Counts that are all unknown (-1) or all zero reach this line.
        return Indicator.UP_TO_DATE;
    }

    /** User-facing one-liner for the indicator (plain text). */
    static String label(Indicator indicator, State s) {
        if (s == null) s = new State(-1, -1, -1, "");
        switch (indicator) {
            case EMPTY: return "empty — add a file to publish";
            case NOT_REPO: return "○ not a repo yet";
            case LOCAL_ONLY: return "local only — not on Nostr";
            case LOCAL_ONLY_CHANGES: return "● " + s.changes + " uncommitted — local only";
            case SYNC_FAILED: return "⚠ on Nostr — last sync failed";
            case BEHIND: return "▼ " + s.behind + " behind — update available";
            // Only a count of exactly 1 is singular; 0 and -1 read "commits".
            case AHEAD: return "● " + s.ahead + (s.ahead == 1 ? " commit" : " commits") + " to push";
            case CHANGES: return "● " + s.changes + (s.changes == 1 ? " change" : " changes") + " to push";
            // The default branch also catches any constant that has no case of its own.
            case UP_TO_DATE:
            default: return "✓ on Nostr — up to date";
        }
    }

    /**
     * True when the checked-out branch is not this project's remote default.
     * False when either side is unknown — never guess a "you're off it".
     */
    static boolean offDefaultBranch(State s) {
        if (s == null) return false;
        // Both names must be known and differ. For example, "feature" vs "main" gives true, and
        // "main" vs "" gives false.
        return !s.branch.isEmpty() && !s.defaultBranch.isEmpty() && !s.branch.equals(s.defaultBranch);
    }

    /**
     * Checks out the remote default branch when a local branch of that name
     * exists, otherwise a local {@code main} or {@code master}. Fails (writing
     * to stderr, exit 1) when no such local branch exists.
     */
    static String checkoutDefaultCommand() {
        // The script reads $NR, so the prefix must define it. Unlike the probe, it also checks
        // that the remote default exists as a local branch before using it. The ${d#$NR/}
        // expansion turns "origin/main" into "main".
        return Shell.nostrRemoteVar()
                + "d=$(git symbolic-ref --short -q \"refs/remotes/$NR/HEAD\" 2>/dev/null); d=${d#$NR/}; "
                + "if [ -z \"$d\" ] || ! git show-ref --verify --quiet \"refs/heads/$d\"; then "
                + "for c in main master; do if git show-ref --verify --quiet \"refs/heads/$c\"; then d=$c; break; fi; done; fi; "
                + "if [ -z \"$d\" ] || ! git show-ref --verify --quiet \"refs/heads/$d\"; then "
                + "echo 'NGIT_NO_DEFAULT: no local default branch (main/master) to switch to.' >&2; exit 1; fi; "
                + "git checkout \"$d\"";
    }

    /**
     * One-line status label: on-branch context plus the indicator, so which
     * branch a project is on is visible at a glance. Omits the branch prefix
     * when it couldn't be read ("" = detached HEAD or not a repo).
     */
    static String statusText(Indicator indicator, State s) {
        String label = label(indicator, s);
        String branch = s == null ? "" : s.branch;
        // Example: "main · ✓ on Nostr — up to date". A null State is passed on to label, which
        // treats it as all-unknown.
        return branch.isEmpty() ? label : branch + " · " + label;
    }

    /**
     * Whether an indicator warrants the warning colour: every state that needs
     * attention (unpublished changes, failed sync, behind, ahead, changes).
     */
    static boolean isWarn(Indicator indicator) {
        // EMPTY, NOT_REPO, LOCAL_ONLY and UP_TO_DATE never get the warning colour.
        return indicator == Indicator.LOCAL_ONLY_CHANGES || indicator == Indicator.SYNC_FAILED
                || indicator == Indicator.BEHIND || indicator == Indicator.AHEAD
                || indicator == Indicator.CHANGES;
    }

    /**
     * Fast-forwards the current branch in {@code dir} to the same-named branch
     * on the first nostr remote. It never creates a merge commit: if the
     * histories have diverged, the merge fails and nothing changes. Each
     * failure writes an NGIT_UPDATE_* reason to stderr and exits 1.
     */
    static String updateCommand(String dir) {
        // dir is single-quoted after Shell.esc. A failed cd, fetch or rev-parse stops the script
        // before any merge. The remote used is the first nostr one in `git remote` order, which is
        // not necessarily the remote the probe picked.
        return "cd '" + Shell.esc(dir) + "' || exit; "
                + "b=$(git symbolic-ref --short -q HEAD 2>/dev/null); "
                + "[ -n \"$b\" ] || { echo 'NGIT_UPDATE_DETACHED: not on a branch; cannot update.' >&2; exit 1; }; "
                + "NR=; for r in $(git remote 2>/dev/null); do u=$(git remote get-url \"$r\" 2>/dev/null); "
                + "case \"$u\" in nostr://*) NR=$r; break;; esac; done; "
                + "[ -n \"$NR\" ] || { echo 'NGIT_UPDATE_NO_REMOTE: no nostr remote to update from.' >&2; exit 1; }; "
                + "git fetch \"$NR\" --prune || exit; "
                + "git rev-parse --verify -q \"refs/remotes/$NR/$b\" >/dev/null || "
                + "{ echo 'NGIT_UPDATE_NO_UPSTREAM: the remote has no branch matching this one.' >&2; exit 1; }; "
                + "git merge --ff-only \"$NR/$b\" || "
                + "{ echo 'NGIT_UPDATE_NOT_FAST_FORWARD: local and remote have diverged; no update was made.' >&2; exit 1; }";
    }

    /**
     * Quietly fetches the first nostr remote with {@code --prune}. No-op
     * (exit 0) when there is no nostr remote; any fetch failure also exits 0.
     */
    static String fetchCommand() {
        // There is no cd, so this runs in the caller's working directory. Errors are swallowed so
        // a background refresh never reports failure.
        return "NR=; for r in $(git remote 2>/dev/null); do u=$(git remote get-url \"$r\" 2>/dev/null); "
                + "case \"$u\" in nostr://*) NR=$r; break;; esac; done; "
                + "[ -n \"$NR\" ] || exit 0; "
                + "git fetch \"$NR\" --prune --quiet 2>/dev/null || exit 0";
    }
}
