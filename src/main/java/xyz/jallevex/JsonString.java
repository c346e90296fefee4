package xyz.jallevex;

import org.json.JSONObject;

/** JSON string literals for hand-built JSON lines. */
final class JsonString {
    private JsonString() {}

    /** {@code s} as a quoted, escaped JSON string; null gives {@code ""}. */
    static String quote(String s) {
        return JSONObject.quote(s);
    }
}
