package xyz.jallevex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved chats: one JSON file per chat, {@code <id>.json} under {@link #dir}, holding
 * {@code {"id", "name", "model", "messages": [{"role", "content"}]}}.
 */
final class ChatStore {
    private static final String SUFFIX = ".json";
    private static final Object LOCK = new Object();

    private ChatStore() {}

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "chats");
    }

    /** A new empty chat for {@code model}, already saved, so its id names a chat that exists. */
    static Chat create(Context ctx, String model) {
        Chat chat = new Chat();
        chat.id = UUID.randomUUID().toString();
        chat.model = model == null ? "" : model;
        // A failed write still returns the chat; the next save tries again.
        save(ctx, chat);
        return chat;
    }

    /** The chat with this id, or null when the id is unknown, malformed or its file unreadable. */
    static Chat load(Context ctx, String id) {
        File file = fileOf(ctx, id);
        if (file == null) return null;
        synchronized (LOCK) {
            return read(file);
        }
    }

    /** Every readable chat, the most recently saved first. */
    static List<Chat> list(Context ctx) {
        List<Chat> chats = new ArrayList<>();
        synchronized (LOCK) {
            File[] files = dir(ctx).listFiles((d, n) -> n.endsWith(SUFFIX));
            if (files == null) return chats;
            long[] times = new long[files.length];
            Integer[] order = new Integer[files.length];
            for (int i = 0; i < files.length; i++) { times[i] = files[i].lastModified(); order[i] = i; }
            Arrays.sort(order, (a, b) -> times[a] != times[b] ? Long.compare(times[b], times[a])
                    : files[a].getName().compareTo(files[b].getName()));
            for (int i : order) {
                Chat chat = read(files[i]);
                if (chat != null) chats.add(chat);
            }
        }
        return chats;
    }

    /** Writes the chat through a temporary file and a rename; false when it was not stored. */
    static boolean save(Context ctx, Chat chat) {
        if (chat == null) return false;
        File file = fileOf(ctx, chat.id);
        if (file == null) return false;
        try {
            JSONObject o = new JSONObject();
            o.put("id", chat.id);
            o.put("name", chat.name == null ? "" : chat.name);
            o.put("model", chat.model == null ? "" : chat.model);
            JSONArray messages = new JSONArray();
            for (Chat.Msg m : chat.messages) {
                messages.put(new JSONObject().put("role", m.role).put("content", m.content));
            }
            o.put("messages", messages);
            byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
            synchronized (LOCK) {
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                File tmp = new File(dir, file.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                    out.getFD().sync();
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes one chat; true when it is gone (or never existed). */
    static boolean delete(Context ctx, String id) {
        File file = fileOf(ctx, id);
        if (file == null) return false;
        synchronized (LOCK) {
            return file.delete() || !file.exists();
        }
    }

    /** Removes every saved chat and returns how many; throws if one cannot be removed. */
    static int deleteAll(Context ctx) throws IOException {
        synchronized (LOCK) {
            File dir = dir(ctx);
            File[] files = dir.listFiles();
            if (files == null) {
                if (dir.exists()) throw new IOException("Could not list saved chats for clearing");
                return 0;
            }
            int removed = 0;
            for (File file : files) {
                if (!file.delete()) throw new IOException("Could not remove a saved chat");
                if (file.getName().endsWith(SUFFIX)) removed++;
            }
            return removed;
        }
    }

    /** The file for an id made of letters, digits, '-' and '_' only; null otherwise. */
    private static File fileOf(Context ctx, String id) {
        if (id == null || id.isEmpty() || !id.matches("[A-Za-z0-9_-]+")) return null;
        return new File(dir(ctx), id + SUFFIX);
    }

    private static Chat read(File file) {
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            Chat chat = new Chat();
            String name = file.getName();
            // The file name is the id, so a copied or edited file cannot claim another chat's id.
            chat.id = name.substring(0, name.length() - SUFFIX.length());
            chat.name = o.optString("name", "");
            chat.model = o.optString("model", "");
            JSONArray messages = o.optJSONArray("messages");
            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m == null) continue;
                    chat.messages.add(new Chat.Msg(m.optString("role", ""), m.optString("content", "")));
                }
            }
            return chat;
        } catch (Exception e) {
            return null;
        }
    }
}
