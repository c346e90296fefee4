/*
 * Starts pi in RPC mode inside a sandbox, writes newline-delimited JSON commands to its stdin, and
 * reads its stdout one character at a time, splitting it into lines. probeWithHome sends two fixed
 * commands and passes each response to a PiProbeVerdict until complete() is true, the process
 * exits or 30 s pass. prompt can select a model first, then sends one prompt and routes each event
 * line through handleEvent to the Listener until agent_settled, process exit or 180 s. In prompt,
 * the writer threads and the read loop share the process's stdin under one lock. Both methods
 * destroy the process before returning: gently with a 5 s grace period on the normal path, and
 * forcibly in the finally block if it is still alive.
 */
package xyz.jallevex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot drivers for pi's JSON-RPC mode ({@code pi --mode rpc}): a probe
 * that sends two setup commands to a freshly started process and records
 * their responses, and a prompt runner that sends one prompt and streams the
 * turn (thinking, answer text, tool calls) to a {@link Listener}. Each call
 * starts its own sandboxed process and stops it when done.
 *
 * Probe commands:
 * <pre>
 *   {"id":"1","type":"get_state"}
 *   {"id":"2","type":"get_available_models"}
 * </pre>
 * For the model list the probe counts the listed models of provider
 * {@code routstr} that have an id.
 */
final class PiRpcProbe {

    static PiProbeVerdict probe(Context context, DiagnosticLogger log) throws Exception {
        // A null home means start() adds no bind for /root.
        return probeWithHome(context, null, log);
    }

    static PiProbeVerdict probeWithHome(Context context, File home, DiagnosticLogger log) throws Exception {
        // A null session id makes start() pass --no-session.
        Process process = start(context, home, null);
        PiProbeVerdict v = new PiProbeVerdict();
        // The 30 s budget covers the whole read loop, not each line.
        long deadline = System.currentTimeMillis() + 30_000L;
        try {
            // Feed from a separate thread so the read loop below starts at once.
            Thread feeder = new Thread(() -> {
                try {
                    String commands = "{\"id\":\"1\",\"type\":\"get_state\"}\n"
                            + "{\"id\":\"2\",\"type\":\"get_available_models\"}\n";
                    process.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
                    process.getOutputStream().flush();
                    // Keep the pipe open briefly, then close it.
                    Thread.sleep(1_500);
                    // Closing stdin signals end of input; if pi exits after that, the read loop
                    // sees EOF or isAlive() false and stops.
                    process.getOutputStream().close();
                } catch (Exception ignored) { }
            }, "pi-rpc-feeder");
            // A daemon thread cannot keep the JVM alive while it sleeps or is stuck in a write.
            feeder.setDaemon(true);
            feeder.start();

            StringBuilder line = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            while (System.currentTimeMillis() < deadline) {
                int ch;
                try {
                    // Checking ready() before read() keeps a silent process from blocking the loop
                    // past the deadline; it polls every 50 ms and stops once the process has
                    // exited.
                    if (!reader.ready()) {
                        if (!process.isAlive()) break;
                        Thread.sleep(50);
                        continue;
                    }
                    ch = reader.read();
                } catch (IOException e) {
                    break;
                }
                if (ch < 0) break;
                if (ch != '\n') {
                    // Each read() returns one decoded UTF-16 unit, so a surrogate pair is appended
                    // as two chars and comes back intact in the string.
                    line.append((char) ch);
                    // Past 2,097,152 chars the partial line is dropped, and the rest up to the
                    // next newline is read as a new line, which then usually fails to parse and is
                    // skipped.
                    if (line.length() > 2 * 1024 * 1024) line.setLength(0); // runaway line guard
                    continue;
                }
                // trim() also removes a trailing \r, so CRLF output parses the same way.
                String text = line.toString().trim();
                line.setLength(0);
                if (text.isEmpty()) continue;
                try {
                    JSONObject msg = new JSONObject(text);
                    // Only response lines count; streamed events of any other type are skipped
                    // here.
                    if (!"response".equals(msg.optString("type"))) continue;
                    String id = msg.optString("id");
                    String command = msg.optString("command");
                    boolean success = msg.optBoolean("success", false);
                    // The count stays 0 for id 1 and for a failed or malformed model list, and
                    // those responses are observed with 0.
                    int routstrModels = 0;
                    // Example: for models [{provider routstr, id a}, {provider routstr, id ""},
                    // {provider x, id b}] the count is 1, because the second has an empty id and
                    // the third another provider.
                    if ("2".equals(id) && "get_available_models".equals(command) && success) {
                        JSONObject data = msg.optJSONObject("data");
                        JSONArray models = data == null ? null : data.optJSONArray("models");
                        if (models != null) {
                            for (int i = 0; i < models.length(); i++) {
                                JSONObject model = models.optJSONObject(i);
                                if (model != null
                                        && "routstr".equals(model.optString("provider"))
                                        && !model.optString("id").isEmpty()) {
                                    routstrModels++;
                                }
                            }
                        }
                    }
                    // Every response line reaches observe(), including ids other than 1 and 2.
                    v.observe(id, command, success, routstrModels);
                    // Only this probe's own two ids are logged.
                    if ("1".equals(id) || "2".equals(id)) {
                        log.log("[pi] " + command + ": "
                                + (success ? "acknowledged" : "failed")
                                + ("2".equals(id) ? " (" + routstrModels + " routstr models)" : ""));
                    }
                    // Once complete() reports true, the loop stops without waiting for the
                    // deadline or for the process to exit.
                    if (v.complete()) break;
                } catch (JSONException ignored) {
                    // Lines that are not JSON are skipped.
                }
            }
            if (process.isAlive()) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
            }
        } finally {
            // Also reached when an exception escapes, for example an InterruptedException from the
            // 50 ms sleep.
            if (process.isAlive()) process.destroyForcibly();
        }
        return v;
    }

    // ── Prompt streaming (the RPC exchange): text, thinking, tools ──────

    /** Events streamed to the caller as the turn unfolds (on the thread running prompt()). */
    interface Listener {
        void onThinking(String chunk);
        void onText(String chunk);
        void onTool(String toolName, String summary);
        /** Output of a finished tool (e.g. a bash command), truncated. */
        void onToolResult(String summary);
        void onStatus(String text);
        void onError(String text);
    }

    /**
     * Runs one prompt against pi's RPC mode and streams what happens. Returns
     * the text of the last assistant message. When a model is given it is
     * selected first; the prompt follows once pi answers set_model, or after
     * 8 s at the latest.
     */
    static String prompt(Context context, File home, String message, String model,
            String sessionId, boolean confirmExtensionUi, Listener listener, DiagnosticLogger log)
            throws Exception {
        // A non-empty sessionId makes start() add --session-dir /home/pi/sessions and
        // --session-id; otherwise pi runs with --no-session.
        Process process = start(context, home, sessionId);
        StringBuilder text = new StringBuilder();
        // The feeder, the watchdog and the read loop share writeLock and promptSent[0]. Every
        // prompt write checks and sets the flag under the lock, so promptCommand is written at
        // most once. The one-element array lets the lambdas change the flag.
        Object writeLock = new Object();
        boolean[] promptSent = {false};
        // Only the model id is quoted through jsonString; the provider is fixed to routstr.
        String switchCommand = (model == null || model.isEmpty()) ? null
                : "{\"id\":\"s1\",\"type\":\"set_model\",\"provider\":\"routstr\","
                + "\"modelId\":" + jsonString(model) + "}\n";
        String promptCommand = "{\"id\":\"p1\",\"type\":\"prompt\",\"message\":"
                + jsonString(message) + ",\"streamingBehavior\":\"auto\"}\n";
        OutputStream stdin = process.getOutputStream();
        Thread feeder = new Thread(() -> {
            try {
                synchronized (writeLock) {
                    // With no model, the prompt goes out at once; otherwise only set_model is
                    // written here, and the prompt waits for its response or for the watchdog.
                    if (switchCommand == null) {
                        stdin.write(promptCommand.getBytes(StandardCharsets.UTF_8));
                        stdin.flush();
                        promptSent[0] = true;
                    } else {
                        stdin.write(switchCommand.getBytes(StandardCharsets.UTF_8));
                        stdin.flush();
                    }
                }
            } catch (Exception ignored) { }
        }, "pi-prompt-feeder");
        feeder.setDaemon(true);
        feeder.start();
        // Sends the prompt anyway if no set_model response has arrived within 8 s.
        if (switchCommand != null) {
            Thread promptWatchdog = new Thread(() -> {
                try {
                    // If set_model is never answered and this write fails, no prompt is sent, and
                    // the loop ends at process exit or the 180 s deadline.
                    Thread.sleep(8_000);
                    synchronized (writeLock) {
                        if (!promptSent[0]) {
                            stdin.write(promptCommand.getBytes(StandardCharsets.UTF_8));
                            stdin.flush();
                            promptSent[0] = true;
                        }
                    }
                } catch (Exception ignored) { }
            }, "pi-prompt-watchdog");
            promptWatchdog.setDaemon(true);
            promptWatchdog.start();
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        StringBuilder line = new StringBuilder();
        // The 180 s cap covers the whole turn, including the model switch, which can take up to 8
        // s.
        long hardDeadline = System.currentTimeMillis() + 180_000L;
        try {
            while (System.currentTimeMillis() < hardDeadline) {
                int ch;
                try {
                    // Checking ready() before read() keeps a silent process from blocking past the
                    // deadline; the loop polls every 50 ms and stops once the process has exited.
                    if (!reader.ready()) {
                        if (!process.isAlive()) break;
                        Thread.sleep(50);
                        continue;
                    }
                    ch = reader.read();
                } catch (IOException e) {
                    break;
                }
                if (ch < 0) break;
                if (ch != '\n') {
                    // Unlike the probe's loop, this one places no length cap on a line.
                    line.append((char) ch);
                    continue;
                }
                String raw = line.toString().trim();
                line.setLength(0);
                if (raw.isEmpty()) continue;
                // Each line is handled before the set_model check. A response line's type matches
                // no case in handleEvent, so it has no listener effect.
                handleEvent(raw, text, confirmExtensionUi, process, listener);
                // This is a plain substring match: any line containing "command":"set_model" with
                // no spaces releases the prompt, whether it succeeded or not. Checking promptSent
                // again under the lock keeps a racing watchdog from sending the prompt twice.
                if (switchCommand != null && !promptSent[0] && raw.contains("\"command\":\"set_model\"")) {
                    synchronized (writeLock) {
                        if (!promptSent[0]) {
                            stdin.write(promptCommand.getBytes(StandardCharsets.UTF_8));
                            stdin.flush();
                            promptSent[0] = true;
                        }
                    }
                }
                // The turn ends at the first line containing the quoted token agent_settled,
                // wherever it appears in that line.
                if (raw.contains("\"agent_settled\"")) break;
            }
            if (process.isAlive()) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
            }
            // Holds the content of the last assistant message_end that had text, or is empty if
            // none arrived.
            return text.toString();
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    private static void handleEvent(String raw, StringBuilder text, boolean confirmExtensionUi,
            Process process, Listener listener) {
        JSONObject event;
        try { event = new JSONObject(raw); } catch (Exception ignored) { return; }
        // Lines that do not parse are dropped by the catch above, and unknown types hit the empty
        // default.
        switch (event.optString("type")) {
            case "message_update" -> {
                JSONObject assistantEvent = event.optJSONObject("assistantMessageEvent");
                if (assistantEvent == null) break;
                String deltaType = assistantEvent.optString("type");
                // Without a listener, deltas are dropped, but message_end still fills text.
                if (listener == null) break;
                if ("thinking_delta".equals(deltaType)) {
                    listener.onThinking(assistantEvent.optString("delta"));
                    return;
                }
                if ("text_delta".equals(deltaType)) {
                    listener.onText(assistantEvent.optString("delta"));
                    return;
                }
                // Only the toolcall_end delta is reported. Other delta types, and a toolcall_end
                // without a toolCall object, end the case with no callback.
                if ("toolcall_end".equals(deltaType)) {
                    JSONObject tool = assistantEvent.optJSONObject("toolCall");
                    if (tool != null) {
                        listener.onTool(tool.optString("name"), summarizeTool(tool));
                        return;
                    }
                }
            }
            case "message_end" -> {
                // Only Pi's own messages answer; one that ended in error is reported as such.
                JSONObject message = event.optJSONObject("message");
                if (message == null || !"assistant".equals(message.optString("role"))) return;
                String content = extractContentText(message);
                // On error, errorMessage is used if present; otherwise the content text, or
                // "request failed" when there is none. text keeps its earlier value.
                if ("error".equals(message.optString("stopReason"))) {
                    if (listener != null) listener.onError(message.optString("errorMessage",
                            content == null || content.isEmpty() ? "request failed" : content));
                } else if (content != null && !content.isEmpty()) {
                    text.setLength(0);
                    text.append(content); // final authority over deltas
                }
            }
            case "tool_execution_end" -> {
                // Surface the tool's output (e.g. what a bash command printed).
                if (listener != null) {
                    String result = extractContentText(event.optJSONObject("result"));
                    // The output is trimmed and cut to 300 chars, plus an ellipsis.
                    if (result != null && !result.isEmpty())
                        listener.onToolResult(truncate(result, 300));
                }
            }
            case "auto_retry_start" -> {
                if (listener != null) {
                    listener.onStatus("retrying " + event.optInt("attempt")
                            + "/" + event.optInt("maxAttempts") + "…");
                }
            }
            case "auto_retry_end" -> {
                // success defaults to true, so a missing field is not read as a failure.
                if (listener != null && !event.optBoolean("success", true)) {
                    listener.onError(event.optString("finalError", "request failed"));
                }
            }
            case "extension_ui_request" -> {
                // The request is answered whether or not a listener is attached.
                answerExtensionUI(raw, process, confirmExtensionUi);
            }
            default -> { }
        }
    }

    /**
     * Joins the text of every block whose type is text, with no separator. It returns null rather
     * than an empty string when there is none, which is why callers test for both.
     */
    private static String extractContentText(JSONObject message) {
        if (message == null) return null;
        JSONArray content = message.optJSONArray("content");
        if (content == null) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.optJSONObject(i);
            if (block != null && "text".equals(block.optString("type")))
                out.append(block.optString("text"));
        }
        return out.length() == 0 ? null : out.toString();
    }

    private static String summarizeTool(JSONObject tool) {
        // Example: {name read, arguments {file_path a.txt}} gives "read a.txt", with path checked
        // before file_path. A bash call gives "bash: " plus its command cut to 80 chars, and with
        // no path the name alone is returned.
        String name = tool.optString("name", "tool");
        JSONObject args = tool.optJSONObject("arguments");
        if (args == null) return name;
        if ("bash".equals(name)) return "bash: " + truncate(args.optString("command", ""), 80);
        String path = args.optString("path", args.optString("file_path", ""));
        return path.isEmpty() ? name : name + " " + path;
    }

    private static String truncate(String value, int max) {
        if (value == null) return "";
        String t = value.trim();
        // Example: truncate("  abcdef ", 3) trims to abcdef and returns "abc…"; max counts chars
        // before the ellipsis.
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    // Answers an extension_ui_request: confirms it, or cancels it when not confirming.
    private static void answerExtensionUI(String requestJson, Process p, boolean confirm) {
        // The id is cut from the raw line by string search, not taken from parsed JSON, and
        // written back as it stands. A request without a quoted string id gets no answer.
        String id = extractId(requestJson);
        if (id == null) return;
        String response = "{\"id\":\"" + id + "\",\"type\":\"extension_ui_response\","
                + (confirm ? "\"confirmed\":true" : "\"confirmed\":false,\"cancelled\":true") + "}\n";
        try {
            p.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        } catch (IOException ignored) { }
    }

    private static String extractId(String json) {
        // Finds the first "id":" in the line, nested or not, with no space after the colon; the 6
        // skips that key text. Example: {"type":"x","id":"abc"} gives abc.
        int start = json.indexOf("\"id\":\"");
        if (start < 0) return null;
        start += 6;
        int end = json.indexOf('"', start);
        // An empty id ("id":"") gives null.
        return end > start ? json.substring(start, end) : null;
    }

    private static String jsonString(String s) {
        return JsonString.quote(s);
    }

    private static Process start(Context context, File home, String sessionId)
            throws Exception {
        List<String> binds = new ArrayList<>();
        if (home != null) {
            // The home directory is created if missing and bound to /root in the sandbox.
            home.mkdirs();
            binds.add(home.getAbsolutePath() + ":/root");
        }
        List<String> argv = new ArrayList<>();
        argv.add("/usr/local/bin/pi");
        argv.add("--mode");
        argv.add("rpc");
        if (sessionId != null && !sessionId.isEmpty()) {
            argv.add("--session-dir");
            argv.add("/home/pi/sessions");
            argv.add("--session-id");
            argv.add(sessionId);
        } else {
            argv.add("--no-session");
        }
        // The started process goes back to the caller, which is responsible for stopping it.
        return ProotSandbox.build(context, "/workspace", binds, argv).start();
    }
}
