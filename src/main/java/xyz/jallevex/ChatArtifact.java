package xyz.jallevex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

// Pure JVM: Markdown content plus the on-disk file name, with no Android types.
final class ChatArtifact {
    private ChatArtifact() {}

    static String markdown(String model, String prompt, String response) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Chat artifact\n");
        // An empty or null part omits its whole section, header included.
        if (model != null && !model.isEmpty()) sb.append("model: ").append(model).append("\n");
        if (prompt != null && !prompt.isEmpty()) sb.append("\n## Prompt\n").append(prompt).append("\n");
        if (response != null && !response.isEmpty()) sb.append("\n## Response\n").append(response).append("\n");
        return sb.toString();
    }

    // Cap on the stem length so a long title does not become an absurd filename.
    static final int MAX_STEM = 60;

    // chat-yyyyMMdd-HHmmss — the stem used when nothing can be derived from the title.
    static String defaultStem(long tMs) {
        return "chat-" + stamp(tMs);
    }

    // A filename stem from the title: ASCII [A-Za-z0-9_-] kept verbatim, every other run of
    // characters collapsed into a single '-', trailing dashes trimmed.
    static String stem(String title) {
        if (title == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean dash = false;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            // For example, "Hello, World!" yields "Hello-World".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
                dash = false;
            } else if (!dash && sb.length() > 0) {
                sb.append('-');   // collapse runs and leading junk, so "   " derives nothing at all
                dash = true;
            }
        }
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') sb.setLength(sb.length() - 1);
        // Cutting at MAX_STEM can expose a dash again, so trailing dashes are trimmed once more.
        if (sb.length() > MAX_STEM) {
            sb.setLength(MAX_STEM);
            while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    // The suggested file name. Two titles can slug to the same base, so a numeric suffix is added
    // until the name is not already taken.
    static String fileName(String title, long tMs, Set<String> taken) {
        String stem = stem(title);
        // A title with no ASCII letters, digits, '-' or '_' falls back to the timestamp stem.
        if (stem.isEmpty()) stem = defaultStem(tMs);
        String candidate = stem + ".md";
        if (taken == null || !taken.contains(candidate)) return candidate;
        // Ends because taken is finite. If "notes.md" and "notes-2.md" are taken, the result is
        // "notes-3.md".
        for (int n = 2; ; n++) {
            candidate = stem + "-" + n + ".md";
            if (!taken.contains(candidate)) return candidate;
        }
    }

    private static String stamp(long tMs) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The time is
        // rendered in the default time zone.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(tMs));
    }
}
