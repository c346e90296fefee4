/*
 * Performs one blocking HTTP request and returns the status code and body text; every GET and POST
 * variant delegates to request. POST always sends a JSON content type and a fixed-length body,
 * which is empty when no body is given. A Cancel can be attached for the duration of the call so
 * another thread can abort it by disconnecting; it is detached whether the request succeeds or
 * throws.
 */
package xyz.jallevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpProbe {
    private HttpProbe() {}

    static Result get(String url, int connectMs, int readMs) throws IOException {
        return request(url, "GET", connectMs, readMs, null, null);
    }

    static Result post(String url, int connectMs, int readMs) throws IOException {
        return request(url, "POST", connectMs, readMs, null, null);
    }

    static Result postJson(String url, String json, int connectMs, int readMs) throws IOException {
        return request(url, "POST", connectMs, readMs, json, null);
    }

    static Result postJson(String url, String json, int connectMs, int readMs, Cancel cancel)
            throws IOException {
        return request(url, "POST", connectMs, readMs, json, cancel);
    }

    private static Result request(String url, String method, int connectMs, int readMs,
                                  String body, Cancel cancel) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cancel != null) cancel.attach(c);
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(readMs);
            // Asks for an unencoded response so the body can be decoded directly as UTF-8 text.
            c.setRequestProperty("Accept-Encoding", "identity");
            if ("POST".equals(method)) {
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                byte[] out = body == null ? new byte[0] : body.getBytes("UTF-8");
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it.
                c.setFixedLengthStreamingMode(out.length);
                OutputStream os = c.getOutputStream();
                os.write(out);
                os.close();
            }
            try {
                int code = c.getResponseCode();
                // Statuses 200 to 399 read the normal stream and all others read the error stream,
                // which may be null and then gives an empty body.
                InputStream in = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
                String resp = in == null ? "" : readAll(in);
                return new Result(code, resp);
            } finally {
                c.disconnect();
            }
        } finally {
            if (cancel != null) cancel.detach();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1 && out.size() < 4_194_304) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    static final class Result {
        final int code;
        final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    static final class Cancel {
        /**
         * Volatile so that an abort on another thread sees the connection set by attach.
         */
        private volatile HttpURLConnection conn;

        void attach(HttpURLConnection c) {
            conn = c;
        }

        void detach() {
            conn = null;
        }

        /**
         * Reads and clears the field before disconnecting, so a repeated abort does nothing.
         */
        void abort() {
            HttpURLConnection c = conn;
            conn = null;
            if (c != null) c.disconnect();
        }
    }
}
