package xyz.jallevex;

import java.util.Locale;

/** When a chat reply used its whole token budget on reasoning and gets one continuation. */
final class ChatContinue {
    private ChatContinue() {}

    /**
     * True when the reply stopped at its token limit ({@code length}, or {@code max_tokens} from
     * some routers) before any final content.
     */
    static boolean budgetExhausted(String finishReason, String content) {
        if (content != null && !content.trim().isEmpty()) return false;
        if (finishReason == null) return false;
        String reason = finishReason.trim().toLowerCase(Locale.ROOT);
        return reason.equals("length") || reason.equals("max_tokens");
    }

    /** At most one continuation per turn, and only for a reply whose budget ran out. */
    static boolean shouldContinue(boolean continuedOnce, String finishReason, String content) {
        return !continuedOnce && budgetExhausted(finishReason, content);
    }
}
