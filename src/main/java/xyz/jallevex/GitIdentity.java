/*
 * Appends a [user] section with a fixed name and email to git config text unless the text already
 * has one. A newline is inserted first when non-empty text does not end with one, and null is
 * treated as empty.
 */
package xyz.jallevex;

final class GitIdentity {
    static final String NAME = "Pi";
    static final String EMAIL = "pi@routstr";

    private GitIdentity() {}

    static String ensure(String existing) {
        String content = existing == null ? "" : existing;
        if (content.contains("[user]")) return content;
        StringBuilder b = new StringBuilder(content);
        if (!content.isEmpty() && !content.endsWith("\n")) b.append('\n');
        b.append("[user]\n")
                .append("\tname = ").append(NAME).append('\n')
                .append("\temail = ").append(EMAIL).append('\n');
        return b.toString();
    }
}
