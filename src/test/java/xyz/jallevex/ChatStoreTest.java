/*
 * Checks ChatStore's persistence under Robolectric: a created chat loads back by id, and saving
 * keeps its name, model and each message's role and content. It also checks that delete and
 * deleteAll remove chats, and that a path-like or null id loads nothing.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    /**
     * The counts asserted below assume the chat store holds only the chats each test creates.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void createdChatExistsAndRoundTrips() {
        Chat chat = ChatStore.create(ctx, "tinfoil-x");
        assertEquals(chat.id, ChatStore.load(ctx, chat.id).id);
        chat.name = "Plans";
        // Content with quotes and a trailing newline checks that the saved form restores them
        // exactly.
        chat.messages.add(new Chat.Msg("user", "hi \"there\"\n"));
        chat.messages.add(new Chat.Msg("assistant", "hello"));
        assertTrue(ChatStore.save(ctx, chat));
        Chat back = ChatStore.load(ctx, chat.id);
        assertEquals("Plans", back.name);
        assertEquals("tinfoil-x", back.model);
        assertEquals(2, back.messages.size());
        assertEquals("hi \"there\"\n", back.messages.get(0).content);
        assertEquals("assistant", back.messages.get(1).role);
        assertEquals(1, ChatStore.list(ctx).size());
    }

    @Test public void deleteRemovesChats() throws Exception {
        Chat a = ChatStore.create(ctx, "m");
        ChatStore.create(ctx, "m");
        ChatStore.delete(ctx, a.id);
        assertNull(ChatStore.load(ctx, a.id));
        assertEquals(1, ChatStore.list(ctx).size());
        // deleteAll returns how many chats it removed; only the second chat is left here, so 1.
        assertEquals(1, ChatStore.deleteAll(ctx));
        assertTrue(ChatStore.list(ctx).isEmpty());
    }

    @Test public void badIdLoadsNothing() {
        assertNull(ChatStore.load(ctx, "../x"));
        assertNull(ChatStore.load(ctx, null));
    }
}
