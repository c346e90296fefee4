package xyz.jallevex;

import java.util.ArrayList;
import java.util.List;

// One conversation.
final class Chat {
    final List<Msg> messages = new ArrayList<>();
    // The name the user set, or empty; otherwise the title is derived from the first prompt.
    String name = "";
    // The saved model key this chat was talking to, or empty.
    String model = "";
    String id;

    // The picker's label: the user's name if set, else the first user message, else the id.
    static String title(Chat chat) {
        if (chat == null) return "chat";
        if (chat.name != null && !chat.name.isEmpty()) return chat.name;
        // Only the first non-empty user message counts. Later messages never change the title.
        for (Msg item : chat.messages) {
            if ("user".equals(item.role) && item.content != null && !item.content.isEmpty()) {
                String t = item.content.trim().replace('\n', ' ');
                // The title is cut at 40 chars with an ellipsis appended, so the longest title is
                // 41 chars.
                return t.length() > 40 ? t.substring(0, 40) + "\u2026" : t;   // 40 chars ~ one line
            }
        }
        return chat.id;
    }

    static final class Msg {
        final String role;
        final String content;
        Msg(String role, String content) { this.role = role; this.content = content; }
    }
}
