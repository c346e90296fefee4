package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending-work check for the PR composer: the git probe and preview
 * commands, parsing of the probe's output (uncommitted files + commits ahead
 * of the remote base branch), and the status label.
 */
final class PrContentPlan {
    private PrContentPlan() {}

    /** Pending-work counts from one probe; a count is -1 if unknown. */
    static final class State {
        final int dirty;
        final int ahead;
        /** Commits-ahead base ref recorded by the probe, or {@code ""} unknown. */
        final String base;

        State(int dirty, int ahead, String base) {
            this.dirty = dirty;
            this.ahead = ahead;
            this.base = base == null ? "" : base;
        }
    }

    /**
     * Git probe: prints COUNT=, and BASE= / AHEAD= when a nostr:// remote has
     * a base ref.
     */
    static String probeCommand() {
        return "printf 'COUNT='; git status --porcelain 2>/dev/null | wc -l | tr -d ' '; "
                + "b=$(git symbolic-ref --short -q HEAD 2>/dev/null); "
                + "NR=; "
                + "for r in $(git remote 2>/dev/null); do "
                + "u=$(git remote get-url \"$r\" 2>/dev/null); "
                + "case \"$u\" in nostr://*) NR=$r; break;; esac; "
                + "done; "
                + "if [ -n \"$NR\" ]; then "
                + "base=; "
                + "for cand in \"refs/remotes/$NR/HEAD\" "
                + "\"refs/remotes/$NR/main\" \"refs/remotes/$NR/master\"; do "
                + "if git rev-parse --verify -q \"$cand\" >/dev/null 2>&1; then "
                + "base=$cand; break; fi; "
                + "done; "
                + "if [ -z \"$base\" ] && [ -n \"$b\" ]; then "
                + "base=\"refs/remotes/$NR/$b\"; fi; "
                + "if [ -n \"$base\" ] && "
                + "git rev-parse --verify -q \"$base\" >/dev/null 2>&1; then "
                + "printf 'BASE=%s\\n' \"${base#refs/remotes/}\"; "
                + "printf 'AHEAD='; git rev-list --count \"$base..HEAD\" 2>/dev/null; "
                + "fi; fi";
    }

    /** Parses {@code probeCommand()} stdout. */
    static State parse(String out) {
        int dirty = -1;
        int ahead = -1;
        String baseRef = "";
        if (out != null) {
            // If a key repeats, the later line wins.
            for (String line : out.split("\n")) {
                String t = line.trim();
                if (t.startsWith("COUNT=")) {
                    dirty = intOr(t.substring("COUNT=".length()));
                } else if (t.startsWith("AHEAD=")) {
                    ahead = intOr(t.substring("AHEAD=".length()));
                } else if (t.startsWith("BASE=")) {
                    baseRef = t.substring("BASE=".length()).trim();
                }
            }
        }
        return new State(dirty, ahead, baseRef);
    }

    private static int intOr(String raw) {
        try { return Integer.parseInt(raw.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** True when there is anything to publish. */
    static boolean hasContent(State s) {
        // Unknown (-1) counts are treated as nothing to publish.
        return s != null && (s.dirty > 0 || s.ahead > 0);
    }

    /** "2 commits · 3 uncommitted files", or "no changes". */
    static String label(State s) {
        if (s == null) return "no changes";
        List<String> parts = new ArrayList<>();
        if (s.ahead > 0) {
            parts.add(s.ahead + (s.ahead == 1 ? " commit" : " commits"));
        }
        if (s.dirty > 0) {
            parts.add(s.dirty + (s.dirty == 1 ? " uncommitted file" : " uncommitted files"));
        }
        return parts.isEmpty() ? "no changes" : String.join(" \u00b7 ", parts);
    }

    /**
     * Preview command: the worktree diff against {@code ref} (default HEAD).
     * Untracked files are included as intent-to-add entries in a throwaway
     * copy of the index, so the real index stays untouched.
     */
    static String previewCommand(String ref) {
        // The ref is single-quoted via Shell.esc.
        String dirtyRef = (ref == null || ref.isEmpty()) ? "HEAD" : ref;
        // Without an index file the temp index starts empty, and git add -N builds it from the
        // worktree. The script exits with git diff's status after removing the temp dir.
        return "tmpd=$(mktemp -d); "
                + "idx=$(git rev-parse --git-path index 2>/dev/null); "
                + "if [ -n \"$idx\" ] && [ -f \"$idx\" ]; then "
                + "cp \"$idx\" \"$tmpd/index\"; fi; "
                + "GIT_INDEX_FILE=\"$tmpd/index\" git add -N . >/dev/null 2>&1; "
                + "GIT_INDEX_FILE=\"$tmpd/index\" git diff '" + Shell.esc(dirtyRef)
                + "'; rc=$?; rm -rf \"$tmpd\"; exit $rc";
    }
}
