/*
 * Stateless helpers for display text and simple decisions: classifying model and error strings,
 * drawing fixed-width bars, abbreviating numbers and strings, and pulling ids out of raw JSON
 * text. No state is shared, so calls can come in any order.
 */
package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Format {
    private Format() {}

    static boolean isAttested(String s) {
        return s != null && s.startsWith("tinfoil-");
    }

    /**
     * Lower-cases the message first so the phrase checks ignore case; null gives false.
     */
    static boolean isStaleRouting(String msg) {
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.ROOT);
        return m.contains("does not offer model")
                || m.contains("no providers")
                || m.contains("no provider for");
    }

    /**
     * Every condition must hold, so an empty fallback, or one equal to the preferred choice, is
     * never offered.
     */
    static boolean shouldOfferFallback(boolean plainTransport, String preferred,
                                       String fallback, boolean endorsed) {
        return !plainTransport
                && isAttested(preferred)
                && fallback != null && !fallback.isEmpty() && !fallback.equals(preferred)
                && endorsed;
    }

    /**
     * Unknown states come back lower-cased, e.g. EXPIRED becomes expired; the input must be
     * non-null.
     */
    static String stateLabel(String routstrState) {
        String s = routstrState.toUpperCase(Locale.ROOT);
        if (s.equals("FINALIZED") || s.equals("ISSUED") || s.equals("PAID")) return "paid";
        if (s.equals("UNPAID")) return "unpaid";
        if (s.startsWith("PENDING")) return "pending";
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Clamping to 0..width handles overspend and negative values; e.g. spent 3, max 8, width 10
     * rounds 3.75 to 4 filled cells and 6 light ones. A max of zero or less draws an empty bar.
     */
    static String bar(long spent, long max, int width) {
        int filled = max <= 0 ? 0 : (int) Math.round((double) spent / max * width);
        filled = Math.max(0, Math.min(width, filled));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < filled; i++) b.append('\u2588');
        for (int i = filled; i < width; i++) b.append('\u2591');
        return b.toString();
    }

    static String barD(double spent, double max, int width) {
        int filled = max <= 0 ? 0 : (int) Math.round(spent / max * width);
        filled = Math.max(0, Math.min(width, filled));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < filled; i++) b.append('\u2588');
        for (int i = filled; i < width; i++) b.append('\u2591');
        return b.toString();
    }

    /**
     * Values from one thousand use k and values from one million use m, e.g. 1500 gives 1.5k.
     */
    static String fmtCost(double v) {
        if (v >= 1000000) return trim(v / 1000000) + "m";
        if (v >= 1000) return trim(v / 1000) + "k";
        return trim(v);
    }

    /**
     * Formats to two decimals, then removes trailing zeros and a bare dot: 2.50 gives 2.5, and
     * 3.00 gives 3.
     */
    static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    static String fmtNum(long n) {
        if (n >= 1000000) return trim(n / 1_000_000.0) + "M";
        if (n >= 1000) return trim(n / 1_000.0) + "K";
        return Long.toString(n);
    }

    /**
     * The ellipsis takes one of the max characters, so a cut result is exactly max characters
     * long.
     */
    static String trunc(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    static String truncNpub(String npub) {
        if (npub == null) return "";
        return npub.length() <= 24 ? npub : npub.substring(0, 10) + "\u2026" + npub.substring(npub.length() - 6);
    }

    /**
     * Drops a .jsonl suffix and keeps the text after the last underscore, e.g. a_b_c.jsonl gives
     * c.
     */
    static String sessionIdOf(String file) {
        String f = file;
        if (f.endsWith(".jsonl")) f = f.substring(0, f.length() - ".jsonl".length());
        int u = f.lastIndexOf('_');
        return u >= 0 ? f.substring(u + 1) : f;
    }

    static String normProvider(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Does a plain text search for the compact "id":" form rather than a JSON parse; each id runs
     * to the next quote, and only ids starting with prefix are kept.
     */
    static List<String> extractIds(String json, String prefix) {
        List<String> out = new ArrayList<>();
        int from = 0;
        String marker = "\"id\":\"";
        while (true) {
            int i = json.indexOf(marker, from);
            if (i == -1) break;
            int s = i + marker.length();
            int e = json.indexOf('"', s);
            if (e == -1) break;
            String id = json.substring(s, e);
            if (id.startsWith(prefix)) out.add(id);
            from = e + 1;
        }
        return out;
    }
}
