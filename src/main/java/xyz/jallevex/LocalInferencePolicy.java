/*
 * Holds the rules and vocabulary for local inference requests sent to a daemon: which operations
 * exist and their HTTP paths, which paths are forbidden, when a request is accepted, and how
 * streamed data lines are parsed. The integer and string constants name message types, keys, kinds
 * and error codes that are used outside this class.
 */
package xyz.jallevex;

final class LocalInferencePolicy {

    static final String OP_ENSURE = "ensure";
    static final String OP_HEALTH = "health";
    static final String OP_MODELS = "models";
    static final String OP_CHAT = "chatCompletion";
    static final String OP_BALANCE = "balance";

    static final int MAX_IN_FLIGHT = 4;

    static boolean supported(String op) {
        return OP_ENSURE.equals(op) || OP_HEALTH.equals(op)
                || OP_MODELS.equals(op) || OP_CHAT.equals(op) || OP_BALANCE.equals(op);
    }

    /**
     * Maps each operation to its daemon path; ensure has no path and returns null, as does any
     * unknown operation.
     */
    static String daemonPath(String op) {
        if (OP_HEALTH.equals(op)) return "/health";
        if (OP_MODELS.equals(op)) return "/v1/models";
        if (OP_CHAT.equals(op)) return "/v1/chat/completions";
        if (OP_BALANCE.equals(op)) return "/balance";
        return null;
    }

    /**
     * Null counts as forbidden, and matching is by prefix, so /keys also blocks any longer path
     * that begins with it.
     */
    static boolean isForbidden(String path) {
        if (path == null) return true;
        return path.startsWith("/wallet")
                || path.startsWith("/keys")
                || path.startsWith("/v1/keys")
                || path.startsWith("/stop")
                || path.startsWith("/refund")
                || path.startsWith("/npc")
                || path.startsWith("/clients")
                || path.startsWith("/providers");
    }

    /**
     * Only chat needs a non-blank body; the other supported operations accept any body, including
     * null.
     */
    static boolean requestValid(String op, String bodyJson) {
        if (!supported(op)) return false;
        if (OP_CHAT.equals(op)) return bodyJson != null && !bodyJson.trim().isEmpty();
        return true;
    }

    /**
     * A reset in flight takes priority over not being onboarded; null means the request may
     * proceed.
     */
    static String gate(boolean onboarded, boolean resetInFlight) {
        if (resetInFlight) return ERR_RESETTING;
        if (!onboarded) return ERR_NOT_ONBOARDED;
        return null;
    }

    static boolean admit(int openInFlight) {
        return openInFlight <= MAX_IN_FLIGHT;
    }

    static boolean callerAllowed(boolean selfPackage) {
        return selfPackage;
    }

    static final int MSG_REQUEST = 1;
    static final int MSG_PROGRESS = 2;
    static final int MSG_RESULT = 3;
    static final int MSG_CHUNK = 4;
    static final int MSG_DONE = 5;
    static final int MSG_ERROR = 6;

    static final String KEY_OP = "op";
    static final String KEY_BODY = "body";
    static final String KEY_STAGE = "stage";
    static final String KEY_CODE = "code";
    static final String KEY_MESSAGE = "message";
    static final String KEY_DELTA = "delta";

    static final String KIND_PROGRESS = "progress";
    static final String KIND_RESULT = "result";
    static final String KIND_CHUNK = "chunk";
    static final String KIND_DONE = "done";
    static final String KIND_ERROR = "error";

    static final String OWNER = "remote";
    static final String ERR_NOT_ONBOARDED = "wallet-not-onboarded";
    static final String ERR_RESETTING = "reset-in-progress";
    static final String ERR_UNAUTHORIZED = "unauthorized-caller";
    static final String ERR_BUSY = "too-many-requests";
    static final String ERR_PRIVATE_IN_FLIGHT = "private-request-in-progress";
    static final String ERR_BAD_REQUEST = "bad-request";
    static final String ERR_UNSUPPORTED = "unsupported-operation";
    static final String ERR_TIMEOUT = "daemon-timeout";
    static final String ERR_DAEMON = "daemon-error";
    static final String ERR_INSUFFICIENT = "insufficient-balance";

    /**
     * Follows server-sent events framing, where payload lines begin with data:.
     */
    static boolean isDataLine(String line) {
        return line != null && line.startsWith("data:");
    }

    /**
     * Returns null for lines that are not data lines, and otherwise the trimmed text after the
     * prefix, e.g. "data: {}" gives "{}".
     */
    static String dataPayload(String line) {
        if (!isDataLine(line)) return null;
        return line.substring("data:".length()).trim();
    }

    /**
     * Expects a payload already trimmed by dataPayload, since the match is exact.
     */
    static boolean isDoneSignal(String payload) {
        return "[DONE]".equals(payload);
    }

    private LocalInferencePolicy() {}
}
