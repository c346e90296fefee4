/*
 * Finds the request file at .ngit/pi-request.json under a repository root and parses it into a
 * Request whose fields are never null. `read` returns null instead of throwing when the file is
 * missing, empty, too large or not valid JSON.
 */
package xyz.jallevex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The small JSON request file Pi writes under .ngit.
 */
final class PiRequestFile {
    static final String NAME = "pi-request.json";
    /**
     * 64 KiB, that is 65,536 bytes.
     */
    static final long MAX_BYTES = 64L * 1024L;

    static final class Request {
        final String action;
        final String kind;
        final String id;
        final String title;
        final String body;
        final String label;
        final String reason;

        Request(String action, String kind, String id, String title, String body, String label, String reason) {
            this.action = action == null ? "" : action;
            this.kind = kind == null ? "" : kind;
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
            this.label = label == null ? "" : label;
            this.reason = reason == null ? "" : reason;
        }
    }

    private PiRequestFile() {}

    static File fileFor(File repoRoot) {
        return new File(new File(repoRoot, ".ngit"), NAME);
    }

    static Request read(File file) {
        try {
            // The size is checked before reading. A zero-length file counts as no request, and a
            // file of exactly 65,536 bytes is still accepted.
            if (file == null || !file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) return null;
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A missing kind defaults to "pr", while every other missing field becomes the empty
            // string.
            return new Request(json.optString("action", ""), json.optString("kind", "pr"),
                    json.optString("id", ""), json.optString("title", ""), json.optString("body", ""),
                    json.optString("label", ""), json.optString("reason", ""));
        } catch (Throwable ignored) {
            // Unreadable or malformed files count as no request.
            return null;
        }
    }
}
