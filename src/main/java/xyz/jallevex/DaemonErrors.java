package xyz.jallevex;

import java.util.Locale;

/**
 * Classify daemon/provider failures into a calm, actionable one-liner instead
 * of surfacing raw backend output (HTML error pages, stack traces, socket
 * spew). Pure (no Android) string matching.
 */
final class DaemonErrors {

    private DaemonErrors() {
    }

    static boolean isRateLimited(int code, String msg) {
        // A 429 counts whatever the message says.
        if (code == 429) return true;
        // All checks are plain substrings of the lowercased text; a null message matches nothing.
        String s = lower(msg);
        return s.contains("rate limit") || s.contains("rate-limit")
                || s.contains("ratelimit") || s.contains("rate limited")
                || s.contains("too many requests");
    }

    static String rateLimitAdvice() {
        return "The mint is rate limiting this device.\n\n"
                + "\u2022  Try changing your VPN location, then retry.\n"
                + "\u2022  For the future, consider using a different mint.";
    }

    /** A provider connection dropped mid-stream (socket closed / reset). */
    static boolean isSocketClosed(int code, String msg) {
        // The status code is ignored here. Any text holding both "socket" and "closed", in any
        // order or position, matches.
        String s = lower(msg);
        return s.contains("socket connection was closed unexpectedly")
                || s.contains("socket hang up")
                || s.contains("econnreset")
                || (s.contains("socket") && s.contains("closed"));
    }

    static String socketAdvice() {
        return "The provider connection dropped (socket closed). This is "
                + "usually transient \u2014 retry. If it keeps happening, try a "
                + "different model or VPN location.";
    }

    /**
     * The provider's own proxy answered with an nginx HTML error page instead
     * of the model API. It is not a local runtime fault.
     */
    static boolean isProviderProxyError(int code, String msg) {
        // Both an HTML marker and "nginx" are required; an HTML page from any other server does
        // not match.
        String s = lower(msg);
        boolean html = s.contains("<html") || s.contains("<!doctype html");
        return html && s.contains("nginx");
    }

    static String providerProxyAdvice() {
        return "The provider's proxy returned an error page instead of a "
                + "response. This is a provider-side problem, not your model "
                + "or prompt.\n\n"
                + "\u2022  Retry in a moment \u2014 it is often brief. If the "
                + "request reached the provider before the proxy failed, it "
                + "may have charged sats; check Wallet.\n"
                + "\u2022  If it persists, the provider node needs attention; "
                + "tell the provider operator.";
    }

    /** Every provider the daemon tried for the model failed. */
    static boolean isAllProvidersFailed(int code, String msg) {
        String s = lower(msg);
        return s.contains("all providers failed") || s.contains("all providers fail");
    }

    static String providersAdvice() {
        return "Every provider for this model failed. Retry, or pick a "
                + "different model (Monitor \u2192 Providers shows what is "
                + "enabled).";
    }

    /**
     * A transient connection fault: the response ended mid-stream, the socket
     * reset or the request timed out, rather than the provider rejecting the
     * request.
     */
    static boolean isTransientConnection(String msg) {
        // These substrings match anywhere: "eof" and "timeout" also hit inside longer words. Reset
        // and hang-up texts also satisfy isSocketClosed. When both match, whichever the caller
        // checks first picks the advice.
        String s = lower(msg);
        return s.contains("eof")
                || s.contains("unexpected end of file")
                || s.contains("connection reset")
                || s.contains("econnreset")
                || s.contains("broken pipe")
                || s.contains("epipe")
                || s.contains("socket connection was closed")
                || s.contains("socket hang up")
                || s.contains("connection closed")
                || s.contains("timed out")
                || s.contains("timeout");
    }

    static String transientConnectionAdvice() {
        return "The connection to the runtime dropped before it answered. "
                + "This is usually transient.\n\n"
                + "\u2022  Retry to send it again \u2014 if the first attempt "
                + "reached a provider it may have charged sats.\n"
                + "\u2022  If it keeps happening, check Wallet and try a "
                + "different model or VPN.";
    }

    private static String lower(String msg) {
        return msg == null ? "" : msg.toLowerCase(Locale.ROOT);
    }
}
