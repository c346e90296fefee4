package xyz.jallevex;

import org.json.JSONObject;

/**
 * Reads the daemon's log lines. Each line is one JSON object with {@code time} (epoch ms),
 * {@code msg} ("attesting" or "attested") and {@code model}; an attested line also carries
 * {@code enclave} and {@code codeFingerprint}. Anything else is not an attestation line.
 */
final class Attestation {
    private Attestation() {}

    static boolean isAttestedLine(String line) {
        JSONObject o = parse(line);
        return o != null && "attested".equals(o.optString("msg"));
    }

    static boolean isAttestingLine(String line) {
        JSONObject o = parse(line);
        return o != null && "attesting".equals(o.optString("msg"));
    }

    /** The model being attested, or "" when the line is not an attesting line or names none. */
    static String modelOfAttestingLine(String line) {
        return isAttestingLine(line) ? modelOfLogLine(line) : "";
    }

    /** The model of any log line, or "" when it names none. */
    static String modelOfLogLine(String line) {
        JSONObject o = parse(line);
        if (o == null) return "";
        Object model = o.opt("model");
        return model instanceof String ? (String) model : "";
    }

    /** The line's time in epoch ms, or 0 when it has none. */
    static long timeOfLine(String line) {
        JSONObject o = parse(line);
        return o == null ? 0L : Math.max(0L, o.optLong("time", 0L));
    }

    /**
     * {enclave, codeFingerprint} of an attested line, or null when the line is not attested or
     * either part is missing or empty.
     */
    static String[] evidenceOfAttestedLine(String line) {
        JSONObject o = parse(line);
        if (o == null || !"attested".equals(o.optString("msg"))) return null;
        Object enclave = o.opt("enclave");
        Object fingerprint = o.opt("codeFingerprint");
        if (!(enclave instanceof String) || ((String) enclave).isEmpty()
                || !(fingerprint instanceof String) || ((String) fingerprint).isEmpty()) return null;
        return new String[] {(String) enclave, (String) fingerprint};
    }

    private static JSONObject parse(String line) {
        if (line == null) return null;
        String s = line.trim();
        if (!s.startsWith("{")) return null;
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }
}
