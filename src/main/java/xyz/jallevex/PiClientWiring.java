package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Points Pi at the local daemon: provider {@code routstr} in Pi's models.json (its agent dir,
 * PI_CODING_AGENT_DIR=/home/pi/agent, see {@link ProotSandbox}) is an OpenAI-compatible endpoint
 * with the catalogue's models. Other providers in the file are left alone.
 */
final class PiClientWiring {
    private static final String PROVIDER = "routstr";

    private PiClientWiring() {
    }

    /** Rewrites the routstr provider when it differs. Called before each new Pi process. */
    static void ensure(Context ctx) throws IOException {
        File agentDir = new File(ProotBootstrap.piHome(ctx), "agent");
        File file = new File(agentDir, "models.json");
        try {
            String old = file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            JSONObject root;
            try {
                root = new JSONObject(old);
            } catch (JSONException unreadable) {
                root = new JSONObject(); // a broken file is replaced
            }
            JSONObject providers = root.optJSONObject("providers");
            if (providers == null) providers = new JSONObject();
            JSONArray models = new JSONArray();
            for (String id : modelIds(ctx)) models.put(new JSONObject().put("id", id));
            providers.put(PROVIDER, new JSONObject()
                    .put("name", "Routstr")
                    .put("baseUrl", DaemonManager.BASE_URL + "/v1")
                    .put("api", "openai-completions")
                    // Pi lists a provider only with a key; the local daemon ignores it.
                    .put("apiKey", "routstr-local")
                    .put("models", models));
            root.put("providers", providers);
            String json = root.toString(2) + "\n";
            if (json.equals(old)) return;
            if (!agentDir.isDirectory() && !agentDir.mkdirs()) {
                throw new IOException("Could not create Pi's config directory");
            }
            File tmp = new File(agentDir, "models.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("Could not write Pi's models.json");
        } catch (JSONException e) {
            throw new IOException("Could not build Pi's models.json", e);
        }
    }

    /**
     * The persisted catalogue (ModelCatalog's "model_catalog" in routstr_ui); when it is still
     * empty, the daemon's current list.
     */
    private static Set<String> modelIds(Context ctx) {
        Set<String> ids = new LinkedHashSet<>();
        String raw = ctx.getSharedPreferences("routstr_ui", Context.MODE_PRIVATE)
                .getString("model_catalog", "");
        try {
            JSONArray a = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < a.length(); i++) {
                String id = a.optString(i);
                if (!id.isEmpty()) ids.add(id);
            }
        } catch (JSONException ignored) {
            // An unreadable catalogue counts as empty.
        }
        if (ids.isEmpty()) {
            try {
                HttpProbe.Result r = HttpProbe.get(DaemonManager.BASE_URL + "/v1/models", 2000, 10_000);
                if (r.code == 200) ids.addAll(Format.extractIds(r.body, ""));
            } catch (IOException ignored) {
                // Pi then starts with no routstr models; its probe says so.
            }
        }
        return ids;
    }

}
