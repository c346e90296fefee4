package xyz.jallevex;

import java.util.Locale;

/**
 * Turns Pi's small request file into one validated ngit command.
 *
 * <p>{@link #allowed} decides which actions may run at a given tier. Every user-supplied parameter is
 * single-quoted for the shell, so an arbitrary title, body, label, or reason stays data.
 */
final class PiRequestPlan {

    /** What one request may do. */
    enum Action {
        // Allowed at any known tier.
        OPEN_PR, COMMENT, LABEL, ISSUE,
        // Owned only.
        MERGE_LOCAL, MERGE_PUSH, PUSH_MAIN, CLOSE, RESOLVE,
        /**
         * Unknown or missing action strings map here. allowed and signed both treat it as nothing
         * to run.
         */
        NONE
    }

    private PiRequestPlan() {
    }

    static Action action(String raw) {
        if (raw == null) return Action.NONE;
        // Matching ignores case and surrounding whitespace, so " Open_PR " maps to OPEN_PR.
        switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "open_pr": return Action.OPEN_PR;
            case "comment": return Action.COMMENT;
            case "label": return Action.LABEL;
            case "issue": return Action.ISSUE;
            case "merge_local": return Action.MERGE_LOCAL;
            case "merge_push": return Action.MERGE_PUSH;
            case "push_main": return Action.PUSH_MAIN;
            case "close": return Action.CLOSE;
            case "resolve": return Action.RESOLVE;
            default: return Action.NONE;
        }
    }

    /**
     * Whether an action may run at a tier. OPEN_PR / COMMENT / LABEL / ISSUE run at any known tier; the
     * rest need {@link RepoAuthority.Status#OWNED}. An unknown tier fails closed.
     */
    static boolean allowed(Action action, RepoAuthority.Status status) {
        // A null status fails closed even for the any-tier actions.
        if (action == null || action == Action.NONE || status == null) return false;
        switch (action) {
            case OPEN_PR: case COMMENT: case LABEL: case ISSUE:
                return true;
            default:
                return status == RepoAuthority.Status.OWNED;
        }
    }

    /**
     * Whether an action publishes a signed event. A local merge publishes nothing, so it needs no signer.
     */
    static boolean signed(Action action) {
        return action != Action.NONE && action != Action.MERGE_LOCAL;
    }

    /** The button label for an action. */
    static String primaryLabel(Action action) {
        // A null action throws NullPointerException, as any switch on a null enum does.
        switch (action) {
            case OPEN_PR: return "Create pull request";
            case COMMENT: return "Post comment";
            case LABEL: return "Add label";
            case ISSUE: return "Create issue";
            case MERGE_LOCAL: return "Merge locally";
            case MERGE_PUSH: return "Merge & push";
            case PUSH_MAIN: return "Push to main";
            case CLOSE: return "Close";
            case RESOLVE: return "Resolve";
            default: return "";
        }
    }

    /** The upper-case kind word for an action. */
    static String header(Action action) {
        switch (action) {
            case OPEN_PR: return "PULL REQUEST";
            case COMMENT: return "COMMENT";
            case LABEL: return "LABEL";
            case ISSUE: return "ISSUE";
            case MERGE_LOCAL: return "MERGE (LOCAL)";
            case MERGE_PUSH: return "MERGE & PUSH";
            case PUSH_MAIN: return "PUSH";
            case CLOSE: return "CLOSE";
            case RESOLVE: return "RESOLVE";
            default: return "";
        }
    }

    /**
     * For an issue the target comes before --body, and for a PR it comes last.
     */
    static String commentCommand(String kind, String target, String body) {
        if (issue(kind)) {
            return "ngit issue comment '" + Shell.esc(target) + "' --body '" + Shell.esc(body) + "'";
        }
        return "ngit pr comment --body '" + Shell.esc(body) + "' '" + Shell.esc(target) + "'";
    }

    /** {@code labels} is a comma-separated list; each item becomes its own {@code --label}. */
    static String labelCommand(String kind, String target, String labels) {
        StringBuilder out = new StringBuilder(issue(kind) ? "ngit issue label '" : "ngit pr label '")
                .append(Shell.esc(target)).append("'");
        // Blank items are dropped, so "bug, ,ui" yields --label 'bug' --label 'ui'. With no items
        // the command carries only the target.
        for (String label : (labels == null ? "" : labels).split(",")) {
            String trimmed = label.trim();
            if (!trimmed.isEmpty()) {
                out.append(" --label '").append(Shell.esc(trimmed)).append("'");
            }
        }
        return out.toString();
    }

    static String issueCommand(String subject, String body) {
        return "ngit issue create --subject '" + Shell.esc(subject) + "' --body '" + Shell.esc(body) + "'";
    }

    static String mergeLocalCommand(String target) {
        return "ngit pr merge '" + Shell.esc(target) + "'";
    }

    /**
     * Merges, refuses to push while the merge is left unfinished on conflicts, then pushes HEAD to the
     * Nostr remote and syncs. Nothing after the merge runs if the merge itself fails.
     */
    static String mergePushCommand(String target) {
        // A remaining MERGE_HEAD means the merge stopped on conflicts, so the push is refused. The
        // push relies on the nostrRemoteVar prefix to set NR.
        return mergeLocalCommand(target)
                + " && { if git rev-parse -q --verify MERGE_HEAD >/dev/null 2>&1; then "
                + "echo 'PR merge stopped on conflicts; resolve them, commit, then push.' >&2; exit 1; fi; "
                + Shell.nostrRemoteVar() + "git push \"$NR\" HEAD && ngit sync; }";
    }

    /**
     * Pushes HEAD only when the checked-out branch is the remote's default branch, falling back to
     * main or master when the remote advertises no HEAD.
     */
    static String pushMainCommand() {
        // With NR set to origin, an advertised origin/main becomes main. A detached HEAD leaves b
        // empty, so the push is always refused.
        return Shell.nostrRemoteVar()
                + "b=$(git symbolic-ref --short -q HEAD 2>/dev/null); "
                + "d=$(git symbolic-ref --short -q \"refs/remotes/$NR/HEAD\" 2>/dev/null); d=${d#$NR/}; "
                + "if [ -z \"$d\" ]; then case \"$b\" in main|master) d=$b;; esac; fi; "
                + "if [ -z \"$d\" ] || [ \"$b\" != \"$d\" ]; then "
                + "echo \"Push to main needs the default branch checked out; you are on '$b'.\" >&2; "
                + "exit 1; fi; git push \"$NR\" HEAD && ngit sync";
    }

    static String closeCommand(String kind, String target, String reason) {
        String verb = issue(kind) ? "issue close" : "pr close";
        // A blank reason adds no --reason flag, and a non-blank one is trimmed first.
        return withReason("ngit " + verb + " '" + Shell.esc(target) + "'", reason);
    }

    static String resolveCommand(String target, String reason) {
        return withReason("ngit issue resolved '" + Shell.esc(target) + "'", reason);
    }

    private static String withReason(String command, String reason) {
        String trimmed = reason == null ? "" : reason.trim();
        return trimmed.isEmpty() ? command : command + " --reason '" + Shell.esc(trimmed) + "'";
    }

    /**
     * Any kind other than issue, including null or pr, selects the PR form.
     */
    private static boolean issue(String kind) {
        return kind != null && "issue".equalsIgnoreCase(kind.trim());
    }
}
