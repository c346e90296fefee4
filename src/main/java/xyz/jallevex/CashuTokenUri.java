/*
 * Turns raw token text into a cashu: URI and accepts input with or without that prefix.
 */
package xyz.jallevex;

final class CashuTokenUri {
    private CashuTokenUri() {}

    static String forToken(String token) {
        if (token == null) return null;
        String trimmed = token.trim();
        if (trimmed.startsWith("cashu:")) trimmed = trimmed.substring("cashu:".length());
        // Only cashuA or cashuB followed by URL-safe Base64 passes; anything else returns null.
        if (!trimmed.matches("cashu[AB][A-Za-z0-9_-]+={0,2}")) return null;
        return "cashu:" + trimmed;
    }
}
