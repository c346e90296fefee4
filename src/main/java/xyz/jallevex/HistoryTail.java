/*
 * Trims a sequence of text segments to a character budget by keeping the newest ones at the end.
 * tail drops whole segments from the front; only when even the last segment is too big does it cut
 * that segment down to its final maxChars characters. shortened reports whether tail changed
 * anything. keepFrom runs the same suffix search on bare lengths, but keeps nothing when the last
 * length alone exceeds the budget.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;

final class HistoryTail {

    static final int MAX_CHARS = 32_000;

    private HistoryTail() {}

    static final class Segment {
        final String text;
        final int kind;

        Segment(String text, int kind) {
            this.text = text == null ? "" : text;
            this.kind = kind;
        }
    }

    static List<Segment> tail(List<Segment> segments, int maxChars) {
        if (maxChars <= 0) return new ArrayList<>();
        long total = 0;
        for (Segment s : segments) total += s.text.length();
        // Returns the caller's own list, not a copy, when everything fits.
        if (total <= maxChars) return segments;
        int budget = maxChars;
        int cut = segments.size();
        for (int i = segments.size() - 1; i >= 0; i--) {
            int len = segments.get(i).text.length();
            if (len <= budget) {
                budget -= len;
                cut = i;
            } else {
                // Reached only when the newest segment alone exceeds the budget; e.g. a
                // 50-character segment with maxChars 20 keeps characters 30 to 49.
                if (cut == segments.size()) {
                    Segment s = segments.get(i);
                    List<Segment> only = new ArrayList<>(1);
                    only.add(new Segment(s.text.substring(s.text.length() - maxChars), s.kind));
                    return only;
                }
                // Stops at the first segment that does not fit, so the kept segments stay
                // contiguous.
                break;
            }
        }
        return new ArrayList<>(segments.subList(cut, segments.size()));
    }

    static boolean shortened(List<Segment> original, List<Segment> tailed) {
        if (original.size() != tailed.size()) return true;
        for (int i = 0; i < original.size(); i++) {
            if (original.get(i).text.length() != tailed.get(i).text.length()) return true;
        }
        return false;
    }

    // Index of the first entry of the longest suffix whose lengths fit in maxChars.
    static int keepFrom(int[] lengths, int maxChars) {
        int n = lengths.length;
        if (n == 0) return 0;
        int budget = maxChars;
        int cut = n;
        int last = n - 1;
        if (lengths[last] > budget) {
            return cut;
        }
        budget -= lengths[last];
        cut = last;
        for (int i = last - 1; i >= 0; i--) {
            int len = lengths[i];
            if (len <= budget) {
                budget -= len;
                cut = i;
            } else {
                return cut;
            }
        }
        return cut;
    }
}
