package xyz.jallevex;

/**
 * Idempotently keeps Pi's request bridge out of git's unignored-file view.
 */
final class PiRequestIgnore {
    /** Exact entry; a bare filename would also hide unrelated files elsewhere. */
    static final String ENTRY = ".ngit/" + PiRequestFile.NAME;

    private PiRequestIgnore() {}

    /**
     * Returns current unchanged when entry is blank or some line already equals it after trimming.
     * Otherwise it appends the entry on its own line.
     */
    static String withEntry(String current, String entry) {
        String safeEntry = entry == null ? "" : entry.trim();
        String safeCurrent = current == null ? "" : current;
        if (safeEntry.isEmpty()) return safeCurrent;
        for (String line : safeCurrent.split("\n", -1)) {
            if (line.trim().equals(safeEntry)) return safeCurrent;
        }
        StringBuilder value = new StringBuilder(safeCurrent);
        // Adds a newline first so the entry never joins the last existing line.
        if (value.length() > 0 && value.charAt(value.length() - 1) != '\n') value.append('\n');
        return value.append(safeEntry).append('\n').toString();
    }
}
