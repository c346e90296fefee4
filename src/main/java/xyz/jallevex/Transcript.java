package xyz.jallevex;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation log: ONE growing SpannableStringBuilder in ONE TextView, so selection can
 * cross message boundaries. Plain chunks of the same kind are appended and styled in place;
 * entries holding markdown are re-rendered from the entry buffer whenever text arrives.
 * Old entries are trimmed at MAX_CHARS (keeping about KEEP_CHARS, prefixed with a one-line
 * marker).
 */
final class Transcript {

    static final int USER = 0, ASSISTANT = 1, THINKING = 2, TOOL = 3, ERROR = 4, TASK = 5,
            SYSTEM = 6, OUTPUT = 7, CAUTION = 8;

    /** Maps a sampled foreground colour (and whether it came from the code lane) to an entry kind. */
    static int kindFor(int fgArgb, boolean codeLane) {
        // Order matters: the error and caution colours win even for text from the code lane, and a
        // colour of 0 counts as assistant text.
        if (fgArgb == 0xFFFF6B6B) return ERROR;
        if (fgArgb == 0xFFC98A2F) return CAUTION;
        if (codeLane) return THINKING;
        if (fgArgb == 0xFFFFFFFF || fgArgb == 0) return ASSISTANT;
        if (fgArgb == 0xFFAAAAAA) return TASK;
        if (fgArgb == 0xFF555555) return SYSTEM;
        return TOOL;
    }

    /**
     * Checked against the raw entry text only, not the rendered builder with its marker, gutters
     * and bullets. Example: at 32001 chars, trimTo(24000) runs.
     */
    static final int MAX_CHARS = 32000;   // trim once the entries exceed this
    static final int KEEP_CHARS = 24000;  // keep the newest entries down to here on trim
    static final int TRIM_CHARS = 12000;
    private static final String OMITTED_MARKER =
            "… earlier turns are omitted from this view.";

    private static final int PROMPT_BAND = 0xFF2A231C;  // prompt line backdrop
    private static final int PROMPT_TEXT = 0xFFE8DFD2;  // prompt text
    // Code backdrop and code text.
    private static final int CODE_BAND = 0xFF26291B;
    private static final int CODE_FG = 0xFFDBDFC9;

    /**
     * The raw text of one entry; rendering rebuilds the builder from it.
     */
    private static final class Entry {
        int kind;
        final StringBuilder text = new StringBuilder();
    }

    /** Full-width tinted band behind a span's lines, inset from both screen edges. */
    private static final class Band implements android.text.style.LineBackgroundSpan {
        private final int color;
        private final int inset;
        private final int vPad;
        // When the view is attached, the band spans the whole screen width; the view's on-screen
        // X origin converts that to canvas-local coordinates. Otherwise it spans the canvas.
        private final TextView view;

        Band(int color, int inset, int vPad, TextView view) {
            this.color = color; this.inset = inset; this.vPad = vPad; this.view = view;
        }

        @Override
        public void drawBackground(android.graphics.Canvas canvas, android.graphics.Paint paint,
                int left, int right, int top, int baseline, int bottom,
                CharSequence text, int start, int end, int lineNumber) {
            // The paint is shared with text drawing, so its colour is restored afterwards.
            int old = paint.getColor();
            paint.setColor(color);
            // Example: a view at screen x 40 with inset 20 draws from canvas x -20 to widthPixels
            // - 60, which is screen x 20 to widthPixels - 20.
            if (view != null && view.getWidth() > 0) {
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int screenRight = view.getResources().getDisplayMetrics().widthPixels;
                canvas.drawRect(inset - loc[0], top - vPad, screenRight - inset - loc[0],
                        bottom + vPad, paint);
            } else {
                canvas.drawRect(inset, top - vPad, canvas.getWidth() - inset, bottom + vPad, paint);
            }
            paint.setColor(old);
        }
    }

    private final float density;
    private int dp(float v) { return Math.round(v * density); }
    /**
     * Until setView() is called, new bands hold null and span only the canvas width.
     */
    private TextView view;  // set once built — used for full-width backgrounds

    Transcript(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    void setView(TextView view) { this.view = view; }
    private final List<Entry> entries = new ArrayList<>();
    private final SpannableStringBuilder sb = new SpannableStringBuilder();

    // geometry of the span currently being written
    private int lastStart = 0;
    /**
     * Fence state at the start of the newest entry, so rerenderLast can re-render it from that
     * state.
     */
    private boolean lastStartFence = false;
    private boolean inCode = false;        // fenced-code state carried ACROSS entries
    private boolean thinkingCollapsed = false;
    private boolean trimmed = false;

    void clear() {
        entries.clear();
        sb.clear();
        lastStart = 0;
        lastStartFence = false;
        inCode = false;
        // thinkingCollapsed is a display setting and survives clear().
        trimmed = false;
    }

    boolean thinkingCollapsed() { return thinkingCollapsed; }

    void setThinkingCollapsed(boolean collapsed) {
        if (thinkingCollapsed == collapsed) return;
        thinkingCollapsed = collapsed;
        renderAll();
    }

    /**
     * Rebuilds the whole builder from the entries. Collapsed thinking entries are skipped
     * entirely, so an unclosed fence inside one does not carry into the next entry.
     */
    private void renderAll() {
        sb.clear();
        lastStart = 0;
        lastStartFence = false;
        inCode = false;

        if (trimmed) {
            int start = sb.length();
            sb.append(OMITTED_MARKER);
            styleBase(SYSTEM, start, sb.length());
            sb.append("\n\n");
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (thinkingCollapsed && entry.kind == THINKING) continue;
            beginEntry(entry.kind);
            inCode = renderEntry(entry, lastStartFence);
        }
    }

    int length() { return sb.length(); }

    /**
     * Returns the live builder, so later appends and trims change the returned text.
     */
    CharSequence text() { return sb; }

    /** Append streamed text to the entry of `kind`, starting a new entry when the kind changes.
     *  While thinking is collapsed, thinking text is stored but not rendered. */
    void append(int kind, String chunk) {
        if (chunk == null || chunk.isEmpty()) return;
        // Collapsed thinking text goes into the entry list and counts toward trimming, but never
        // touches the builder.
        if (thinkingCollapsed && kind == THINKING) {
            Entry e = entries.isEmpty() ? null : entries.get(entries.size() - 1);
            if (e == null || e.kind != THINKING) {
                e = new Entry();
                e.kind = THINKING;
                entries.add(e);
            }
            e.text.append(chunk);
            trimOld();
            return;
        }

        Entry last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        boolean dressed = kind == USER || kind == TASK;
        // Fast path: same kind, not a prompt kind, outside a code fence, and neither the stored
        // entry nor the chunk holds markdown, so the chunk is appended and styled alone without
        // re-rendering. USER and TASK never take it, so each of their chunks opens its own entry.
        if (last != null && last.kind == kind && !dressed && !inCode && isPlain(last)
                && !hasMarkdown(chunk)) {
            int start = sb.length();
            last.text.append(chunk);
            sb.append(chunk);
            styleBase(kind, start, sb.length());
            trimOld();
            return;
        }

        // New kind run — or an already-rich or markdown-bearing entry needs a full re-render.
        // A chunk of the last entry's kind joins it, so markers split across chunks still pair;
        // a prompt chunk or a new kind opens a new entry. Only the last entry is rendered.
        if (last == null || last.kind != kind || dressed) startEntry(kind);
        entries.get(entries.size() - 1).text.append(chunk);
        rerenderLast();
        trimOld();
    }

    private int totalChars() {
        int n = 0;
        for (int i = 0; i < entries.size(); i++) n += entries.get(i).text.length();
        return n;
    }

    private void trimOld() {
        if (totalChars() <= MAX_CHARS) return;
        trimTo(KEEP_CHARS);
    }

    /**
     * Drop the oldest entries so roughly `keepChars` of conversation survives, then rebuild.
     * The cut point is decided by {@link HistoryTail}.
     */
    void trimTo(int keepChars) {
        int count = entries.size();
        // A single entry is never trimmed, however long it grows.
        if (count <= 1) return;
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) sizes[i] = entries.get(i).text.length();
        int first = HistoryTail.keepFrom(sizes, keepChars);
        // A cut at 0 or at count would drop nothing or everything, so both leave the log as it is.
        if (first <= 0 || first >= count) return;

        entries.subList(0, first).clear();
        // Makes every later renderAll() lead with the omitted marker until clear().
        trimmed = true;
        renderAll();
    }

    private void startEntry(int kind) {
        beginEntry(kind);
        Entry e = new Entry();
        e.kind = kind;
        entries.add(e);
    }

    private void beginEntry(int kind) {
        // Assistant, thinking and tool text continue an open fence from the previous entry; the
        // kinds listed here close it.
        if (kind == USER || kind == TASK || kind == SYSTEM || kind == ERROR || kind == OUTPUT
                || kind == CAUTION) {
            inCode = false;  // these kinds end any open code fence
        }
        if (kind == USER || kind == TASK) ensureGutter();
        // Taken after the gutter, so rerenderLast deletes the entry's text but keeps the
        // separator.
        lastStart = sb.length();
        lastStartFence = inCode;
    }

    private void rerenderLast() {
        if (entries.isEmpty()) return;
        sb.delete(lastStart, sb.length());
        inCode = renderEntry(entries.get(entries.size() - 1), lastStartFence);
    }

    /** An entry is plain while its text holds no markdown. */
    private static boolean isPlain(Entry entry) {
        return !hasMarkdown(entry.text);
    }

    /**
     * Any newline counts, so a multi-line chunk always goes through the full render.
     */
    private static boolean hasMarkdown(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '`' || c == '*' || c == '#') return true;
        }
        return false;
    }

    /** Start on a fresh line with a blank separator before it. */
    private void ensureGutter() {
        if (sb.length() == 0) return;
        // Example: text ending in a letter gets two newlines, after one newline gets one more,
        // after two gets none.
        int trailing = sb.charAt(sb.length() - 1) == '\n'
                ? (sb.length() >= 2 && sb.charAt(sb.length() - 2) == '\n' ? 0 : 1)
                : 2;
        for (int i = 0; i < trailing; i++) sb.append('\n');
    }

    /**
     * Render one entry from its raw buffer: markdown, with full-width bands for fenced and
     * indented code runs. Prompt entries (user/task) also band each inline line. Returns the
     * fenced-code state after the entry so an unclosed fence carries into the next entry.
     */
    private boolean renderEntry(Entry entry, boolean fenced) {
        String content = entry.text.toString();
        if (entry.kind == OUTPUT) {
            // Command output is rendered verbatim as code rows, without markdown.
            codePad();
            renderRawOutput(content);
            codePad();
            // Returning false closes any fence for the next entry.
            return false;
        }
        // An empty entry passes the incoming fence state through unchanged.
        if (content.isEmpty()) return fenced;

        List<String> lines = splitLines(content);
        int n = lines.size();
        // Blank lines before the first or after the last content line are not inside, so they get
        // no filler space.
        int firstContent = -1, lastContent = -1;
        for (int i = 0; i < n; i++) {
            if (!lines.get(i).trim().isEmpty()) {
                if (firstContent < 0) firstContent = i;
                lastContent = i;
            }
        }

        int codeStart = -1;       // open code run start
        int plainStart = -1;      // open inline-styled run start
        boolean codeRun = false;  // whether the PREVIOUS line joined a code run
        boolean indentMode = false;
        boolean prevBlank = true;
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            boolean nextLine = i < n - 1;
            boolean blank = line.trim().isEmpty();
            boolean blankInside = blank && i > firstContent && i < lastContent;
            Markdown.Line cls = Markdown.classify(line);

            if (cls.kind == Markdown.FENCE) {
                fenced = !fenced;
                // The fence line itself is not rendered, and a line right after it cannot open an
                // indented block.
                prevBlank = false;
                continue;
            }

            // Code detection — fences first, indentation after a blank line second.
            boolean isCode = fenced;
            if (!fenced) {
                if (indentMode) {
                    if (blank) {
                        isCode = true;               // blank lines stay inside an indented block
                    } else {
                        String stripped = Markdown.stripIndent(line);
                        if (stripped != null) { isCode = true; line = stripped; }
                        else indentMode = false;
                    }
                } else if (!blank && prevBlank) {
                    String stripped = Markdown.stripIndent(line);  // first indented line of a block
                    if (stripped != null) { isCode = true; indentMode = true; line = stripped; }
                }
            }

            // On every switch between code and text both runs are closed and a blank line is
            // ensured, so code is always set apart by one blank line.
            if (isCode != codeRun) {
                plainStart = flushKindRun(entry.kind, plainStart);
                codeStart = flushCodeRun(codeStart);
                codePad();
            }

            if (isCode) {
                if (codeStart < 0) codeStart = sb.length();
                renderCodeLine(line, nextLine, blankInside);
            } else if (cls.kind == Markdown.HEADING) {
                // A heading closes the current kind-styled run and carries its own styling.
                plainStart = flushKindRun(entry.kind, plainStart);
                renderHeadingLine(cls.text, nextLine);
            } else {
                if (plainStart < 0) plainStart = sb.length();
                renderInlineLine(entry.kind, line, cls.kind, nextLine, blankInside);
            }
            codeRun = isCode;
            prevBlank = blank;
        }

        flushKindRun(entry.kind, plainStart);
        flushCodeRun(codeStart);
        // Only an entry ending in code gets a trailing pad.
        if (codeRun) codePad();
        return fenced;
    }

    /** An entry's own lines, rendered verbatim with a code band each. */
    private void renderRawOutput(String content) {
        List<String> lines = splitLines(content);
        int start = sb.length();
        for (int i = 0; i < lines.size(); i++) {
            int ls = sb.length();
            sb.append(lines.get(i));
            int le = sb.length();
            sb.setSpan(new Band(CODE_BAND, dp(20), dp(4), view),
                    ls, le, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (i < lines.size() - 1) sb.append('\n');
        }
        styleCodeRun(start);
    }

    /** Ensure the text ends with one blank line (two newlines) before or after a code run;
     * existing newlines are reused, never stacked. */
    private void codePad() {
        // Example: text ending in a letter gets two newlines, after one newline gets one more,
        // after two is left alone; empty text stays empty.
        if (sb.length() == 0) return;
        if (sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        if (sb.length() >= 2 && sb.charAt(sb.length() - 2) == '\n') return;
        sb.append('\n');
    }

    /** One code line with a full-width band. Blank lines inside the entry become a single
     * space so the band still marks the row. */
    private void renderCodeLine(String line, boolean nextLine, boolean blankInside) {
        int start = sb.length();
        sb.append(line);
        // Only rows followed by another line get the filler, so the last line of an entry is never
        // padded.
        if (line.isEmpty() && nextLine && blankInside) sb.append(' ');
        int end = sb.length();
        sb.setSpan(new Band(CODE_BAND, dp(20), dp(4), view),
                start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // No newline after the last line; codePad adds the separation.
        if (nextLine) sb.append('\n');
    }

    /** A markdown heading: bold, slightly larger, near-white. */
    private void renderHeadingLine(String text, boolean nextLine) {
        int start = sb.length();
        sb.append(text);
        int end = sb.length();
        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFEDE7DD),
                start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new android.text.style.RelativeSizeSpan(1.15f),
                start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (nextLine) sb.append('\n');
    }

    private void renderInlineLine(int kind, String line, int cls, boolean nextLine,
                                  boolean blankInside) {
        Markdown.Inline inline = Markdown.inline(
                cls == Markdown.BULLET ? "• " + line : line);
        int lineStart = sb.length();
        sb.append(inline.text);
        if (inline.text.isEmpty() && nextLine && blankInside
                && (kind == USER || kind == TASK)) {
            sb.append(' ');  // blank lines inside prompt entries keep their band
        }
        int lineEnd = sb.length();
        if (kind == USER || kind == TASK) {
            sb.setSpan(new Band(PROMPT_BAND, 0, 0, view),
                    lineStart, lineEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (Markdown.Span span : inline.spans) {
            int s = lineStart + span.start, e = lineStart + span.end;
            if (span.kind == Markdown.BOLD) {
                sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        s, e, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {  // inline code
                sb.setSpan(new android.text.style.TypefaceSpan("monospace"),
                        s, e, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new android.text.style.ForegroundColorSpan(CODE_FG), s, e,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new BackgroundColorSpan(CODE_BAND), s, e,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (nextLine) sb.append('\n');
    }

    /** Close a run of kind-styled lines ([runStart, now)). Returns -1. */
    private int flushKindRun(int kind, int runStart) {
        if (runStart >= 0) styleKind(kind, runStart, sb.length());
        return -1;
    }

    /** Close an open code run ([runStart, now)). Returns -1. */
    private int flushCodeRun(int runStart) {
        if (runStart >= 0) styleCodeRun(runStart);
        return -1;
    }

    /** Code colour, monospace and a leading indent from `start` to the end of the text. */
    private void styleCodeRun(int start) {
        int end = sb.length();
        if (start >= end) return;
        sb.setSpan(new android.text.style.ForegroundColorSpan(CODE_FG), start, end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new android.text.style.TypefaceSpan("monospace"), start, end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new android.text.style.LeadingMarginSpan.Standard(dp(24)), start, end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void styleKind(int kind, int start, int end) {
        if (start >= end) return;
        int color;
        switch (kind) {
            case USER:
            case TASK:      color = PROMPT_TEXT; break;
            // Assistant text gets no colour span and keeps the TextView's own colour.
            case ASSISTANT: return;
            case THINKING:
                // Reasoning text is italic.
                color = 0xFFA79C8E;
                sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC),
                        start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case TOOL:      color = 0xFFA79C8E; break;
            case ERROR:     color = 0xFFFF6B6B; break;
            case SYSTEM:    color = 0xFF7B7266; break;
            case CAUTION:   color = 0xFFC98A2F; break;
            // Covers OUTPUT and any unknown kind.
            default:        color = 0xFFEDE7DD; break;
        }
        sb.setSpan(new android.text.style.ForegroundColorSpan(color), start, end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** styleKind plus the full-width prompt band for user and task text. */
    private void styleBase(int kind, int start, int end) {
        styleKind(kind, start, end);
        if ((kind == USER || kind == TASK) && start < end) {
            sb.setSpan(new Band(PROMPT_BAND, 0, 0, view), start, end,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Split keeping empty lines, including a trailing one. */
    private static List<String> splitLines(String content) {
        // Example: "a", newline, "b", newline gives "a", "b" and an empty last line; empty content
        // gives one empty line.
        List<String> lines = new ArrayList<>();
        int from = 0;
        for (;;) {
            int nl = content.indexOf('\n', from);
            if (nl < 0) { lines.add(content.substring(from)); break; }
            lines.add(content.substring(from, nl));
            from = nl + 1;
        }
        return lines;
    }
}
