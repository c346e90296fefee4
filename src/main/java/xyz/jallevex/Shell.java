package xyz.jallevex;

/** Pieces of the POSIX shell scripts run in the sandbox. */
final class Shell {
    private Shell() {}

    /**
     * The text to place between single quotes so the shell reads {@code s} verbatim: each
     * {@code '} becomes {@code '\''}. Null counts as empty.
     */
    static String esc(String s) {
        return s == null ? "" : s.replace("'", "'\\''");
    }

    /**
     * A script prefix that sets {@code NR} to the first git remote, in {@code git remote} order,
     * whose URL starts with {@code nostr://}, or to empty when none does. It ends with "; ", so a
     * command can follow directly.
     */
    static String nostrRemoteVar() {
        return "NR=; for r in $(git remote 2>/dev/null); do u=$(git remote get-url \"$r\" 2>/dev/null); "
                + "case \"$u\" in nostr://*) NR=$r; break;; esac; done; ";
    }
}
