package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, Android-free markdown block/inline classification. Every unmatched marker simply
 * falls through as literal text, verbatim.
 */
final class Markdown {

    private Markdown() { }

    static final int PLAIN = 0;
    static final int HEADING = 1;
    static final int BULLET = 2;
    static final int FENCE = 3;

    static final class Line {
        final int kind;
        final int level; // heading level 1-6; 0 otherwise
        final String text;
        final String lang; // fence info string; blank otherwise

        Line(int kind, int level, String text, String lang) {
            this.kind = kind;
            this.level = level;
            this.text = text;
            this.lang = lang;
        }
    }

    /**
     * Block-level classification for a single line that is not already inside a code block: a
     * fence-open/close marker (lang is the info string, blank if none), a heading (1-6 '#'
     * followed by a space, after trimming), a bullet ('-', '*', or '+' followed by a space at
     * the first non-space column), or plain text. Never throws on any input.
     */
    static Line classify(String line) {
        if (line == null) line = "";
        String t = line.trim();
        // Never derive substring offsets from the raw line: a 3-space-indented fence
        // (for example "   ~~~python") is still a fence, but raw index 3 would land mid-marker.
        if (t.startsWith("```") || t.startsWith("~~~")) {
            String marker = t.startsWith("```") ? "```" : "~~~";
            // "~~~ python " gives lang "python"; a bare "```" gives a blank lang.
            String lang = t.length() > marker.length() ? t.substring(marker.length()).trim() : "";
            return new Line(FENCE, 0, "", lang);
        }
        int hashes = headingLevel(t);
        if (hashes > 0) {
            // "##  Title" gives level 2 and text "Title". Seven hashes give 0 and fall through to
            // plain.
            String after = t.substring(hashes);
            return new Line(HEADING, hashes, after.trim(), "");
        }
        if (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) {
            // Only the marker and one space are removed, so "-  x" keeps " x".
            return new Line(BULLET, 0, t.substring(2), "");
        }
        // Plain text keeps the untrimmed original line, indentation included.
        return new Line(PLAIN, 0, line, "");
    }

    /** 1-6 for a valid heading marker in an already trimmed line, 0 otherwise. Requires the
     *  marker to be followed by a space. */
    private static int headingLevel(String trimmed) {
        int n = 0;
        while (n < trimmed.length() && trimmed.charAt(n) == '#') n++;
        if (n < 1 || n > 6) return 0;
        // "#Title" and a lone "#" are not headings.
        if (n >= trimmed.length() || trimmed.charAt(n) != ' ') return 0;
        return n;
    }

    /** Strip exactly 4 leading spaces, or one leading tab, from an indented code-block line;
     *  return {@code null} if the line is not indented enough to belong to an indented block
     *  (a shallower line closes the in-progress block). */
    static String stripIndent(String line) {
        if (line == null || line.isEmpty()) return null;
        if (line.charAt(0) == '\t') return line.substring(1);
        int spaces = 0;
        while (spaces < 4 && spaces < line.length() && line.charAt(spaces) == ' ') spaces++;
        // A tab or exactly four leading spaces qualify. "   x" gives null, and "      x" gives
        // "  x".
        return spaces == 4 ? line.substring(4) : null;
    }

    /**
     * Result of a single-pass inline scan: the text with the backtick/asterisk markers removed,
     * and the ranges (in stripped-text coordinates) that those markers enclosed.
     */
    static final class Inline {
        final String text;
        final List<Span> spans;

        Inline(String text, List<Span> spans) {
            this.text = text;
            this.spans = spans;
        }
    }

    static final class Span {
        final int start;
        final int end;
        final int kind; // CODE or BOLD

        Span(int start, int end, int kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }
    }

    static final int CODE = 2;
    static final int BOLD = 1;

    /**
     * One left-to-right pass: a backtick pair wins over any asterisk inside it
     * (`code **not bold**` ends at the second backtick), two asterisks become bold, everything
     * else is copied through verbatim. An unterminated or empty marker never matches and stays
     * literal.
     */
    static Inline inline(String line) {
        if (line == null) line = "";
        StringBuilder out = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == '`') {
                int close = line.indexOf('`', i + 1);
                // close > i + 1 rejects an empty pair. The first backtick is copied literally and
                // the second may open a new span: "``a`" gives text "`a" with a CODE span [1,2).
                if (close > i + 1) {
                    int start = out.length();
                    out.append(line, i + 1, close);
                    // Offsets are in stripped-text coordinates because removed markers shift
                    // positions: "a `b` c" gives "a b c" with CODE [2,3).
                    spans.add(new Span(start, out.length(), CODE));
                    i = close + 1;
                    continue;
                }
            } else if (c == '*' && i + 1 < n && line.charAt(i + 1) == '*') {
                int close = line.indexOf("**", i + 2);
                // Needs at least one character between markers, so "****" stays literal. Bold
                // content is not rescanned: "**a `b`**" is bold "a `b`" with the backticks kept.
                if (close > i + 2) {
                    int start = out.length();
                    out.append(line, i + 2, close);
                    spans.add(new Span(start, out.length(), BOLD));
                    i = close + 2;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return new Inline(out.toString(), spans);
    }
}
