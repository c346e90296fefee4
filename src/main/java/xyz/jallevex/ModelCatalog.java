package xyz.jallevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Model-registry cache and refresh protocol. */
final class ModelCatalog {

    /** Callbacks for state outside the cache. */
    interface Host {
        SharedPreferences prefs();
        void runOnUiThread(Runnable action);
        void append(String line);
        void ensureDaemon() throws Exception;
        Context context();
    }

    private static final String PREF_KEY = "model_catalog";

    private final Host host;
    private final List<String> ids = new ArrayList<>();

    /**
     * @param host supplies the only external state this cache requires.
     */
    ModelCatalog(Host host) { this.host = host; }

    /**
     * @return the live model identifier list for binding to selectors
     */
    List<String> ids() { return ids; }

    /**
     * Installs only when empty so the caller can provide the built-in fallback models.
     *
     * @param defaults built-in identifiers
     */
    void seedIfEmpty(String[] defaults) {
        if (ids.isEmpty()) for (String m : defaults) ids.add(m);
    }

    /** Restores the last persisted catalogue into the live list. */
    void load() {
        try {
            SharedPreferences p = host.prefs();
            String raw = p.getString(PREF_KEY, "");
            if (raw == null || raw.isEmpty()) return;
            JSONArray a = new JSONArray(raw);
            // Restored ids are appended to the current contents, not swapped in, so anything
            // seeded earlier stays ahead of them.
            for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        } catch (Exception ignored) {}
    }

    /** Persists the current identifiers in list order. */
    void save() {
        try {
            JSONArray a = new JSONArray();
            for (String m : ids) a.put(m);
            host.prefs().edit().putString(PREF_KEY, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Fetches the aggregated catalogue from the daemon, optionally asking it to refresh first
     * (with a longer read timeout).
     *
     * @param refresh whether to request a fresh registry pull
     */
    List<String> fetch(boolean refresh) {
        List<String> out = new ArrayList<>();
        try {
            String url = DaemonManager.BASE_URL + "/v1/models" + (refresh ? "?refresh=true" : "");
            // A refresh gets a 90 s read timeout because the daemon pulls the registry before
            // answering.
            HttpProbe.Result r = HttpProbe.get(url, 5000, refresh ? 90_000 : 20_000);
            // Any failure or non-200 status yields an empty list, which callers treat as "keep the
            // current catalogue".
            if (r.code == 200) out = Format.extractIds(r.body, "");
        } catch (Throwable t) {
            host.append("Model list fetch failed: " + t.getMessage());
        }
        return out;
    }

    /** Warms the cache in the background, starting the daemon first if it is not running. */
    void warm() { new Thread(() -> {
        try {
            if (!DaemonManager.isRunning()) host.ensureDaemon();
            List<String> got = fetch(false);
            // An empty result never clears an existing catalogue.
            if (got != null && !got.isEmpty()) host.runOnUiThread(() -> { ids.clear(); ids.addAll(got); save(); });
        } catch (Throwable ignored) {}
    }, "catalog-warm").start(); }

    /** Silent self-heal: refreshes providers and models without reporting progress. */
    void repairNow() {
        try {
            host.ensureDaemon();
            // The provider response is ignored here; the model fetch runs regardless.
            HttpProbe.get(DaemonManager.BASE_URL + "/providers?refresh=true", 10_000, 120_000);
            List<String> got = fetch(true);
            if (got != null && !got.isEmpty()) {
                host.runOnUiThread(() -> { ids.clear(); ids.addAll(got); save(); });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * User-initiated catalogue update. The two daemon calls run sequentially and stop at the
     * first failure; each stage is reported to the optional callback.
     */
    ModelRefreshResult update(Consumer<String> onStage) {
        try {
            emit(onStage, "Preparing\u2026");
            host.ensureDaemon();
            emit(onStage, "Refreshing providers from the Routstr network\u2026");
            HttpProbe.Result providers = HttpProbe.get(
                    DaemonManager.BASE_URL + "/providers?refresh=true", 10_000, 120_000);
            // Stops before the model request. With a non-200 provider code, the zeros passed here
            // are never looked at.
            if (providers.code != 200) {
                ModelRefreshResult result = ModelRefreshResult.fromResponses(providers.code, 0, 0);
                emit(onStage, result.message);
                return result;
            }

            emit(onStage, "Refreshing the model list\u2026");
            HttpProbe.Result models = HttpProbe.get(
                    DaemonManager.BASE_URL + "/v1/models?refresh=true", 10_000, 90_000);
            // A non-200 model response leaves this empty, and fromResponses then reports that
            // status code.
            List<String> got = Collections.emptyList();
            if (models.code == 200) {
                try {
                    got = parseModelList(models.body);
                } catch (JSONException malformed) {
                    ModelRefreshResult result = ModelRefreshResult.failure("The model list response was invalid.");
                    emit(onStage, result.message);
                    return result;
                }
            }
            ModelRefreshResult result = ModelRefreshResult.fromResponses(providers.code, models.code, got.size());
            if (!result.success) {
                emit(onStage, result.message);
                return result;
            }
            final List<String> fresh = got;
            // The live list is replaced only after a full success, so a failed refresh leaves the
            // catalogue untouched.
            host.runOnUiThread(() -> {
                ids.clear();
                ids.addAll(fresh);
                save();
            });
            emit(onStage, result.message);
            return result;
        } catch (Throwable failure) {
            // Only the exception type is logged, not its message.
            host.append("model refresh failed: " + failure.getClass().getSimpleName());
            ModelRefreshResult result = ModelRefreshResult.failure(
                    "Could not refresh models. Check your connection and try again.");
            emit(onStage, result.message);
            return result;
        }
    }

    /** Mirrors every in-progress state to diagnostics and, only when supplied, the active UI. */
    private void emit(Consumer<String> onStage, String message) {
        host.append("update models: " + message);
        if (onStage != null) host.runOnUiThread(() -> onStage.accept(message));
    }

    /**
     * The only successful response shape accepted from the local daemon. Identifiers must be
     * present and non-empty, which also rejects HTTP 200 error bodies before they can overwrite
     * a working catalogue.
     */
    private static List<String> parseModelList(String rawBody) throws JSONException {
        JSONObject body = new JSONObject(rawBody);
        // A missing "object" reads as "" and is rejected like any other value.
        if (!"list".equals(body.optString("object"))) {
            throw new JSONException("not a model list");
        }
        JSONArray data = body.getJSONArray("data");
        List<String> out = new ArrayList<>();
        for (int index = 0; index < data.length(); index++) {
            // A missing id or a non-object entry throws and rejects the whole response. An empty
            // data array passes here and then fails as "No models were returned."
            String id = data.getJSONObject(index).getString("id");
            if (id.isEmpty()) throw new JSONException("empty model ID");
            out.add(id);
        }
        return out;
    }
}
