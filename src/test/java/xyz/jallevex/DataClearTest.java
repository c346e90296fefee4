/*
 * Drives the menu's data actions on a running MainActivity from AppTestBase: clearing chats and Pi
 * sessions through a confirm dialog, a full reset blocked by a funded wallet, and a full reset
 * that deletes every app tree and recreates the activity. Dialogs are found by polling the latest
 * AlertDialog for an exact title, and idle() lets posted work run before asserts read the result.
 * The reset tests start the daemon first, and the blocked case funds the wallet through the
 * daemon's HTTP receive endpoint.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ☰ Data rows: clearing chats and sessions, and the full reset behind the fund gate. */
public class DataClearTest extends AppTestBase {

    /**
     * Returns the latest dialog only when it is showing and its title matches exactly, else null,
     * so it can serve as a polling condition.
     */
    private static AlertDialog dialogTitled(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle()) ? d : null;
    }

    /**
     * Looks the dialog up once more after the wait so the caller gets the dialog itself rather
     * than the condition's boolean.
     */
    private static AlertDialog await(String title, long ms) throws InterruptedException {
        waitFor("the dialog " + title, ms, () -> dialogTitled(title) != null);
        return dialogTitled(title);
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Clicks the panel's send button and idles so the toast the click raises is recorded before
     * the caller reads it.
     */
    private static void tapSend(View panel) {
        findText(panel, Button.class, "\u25b7").performClick();
        idle();
    }

    /**
     * Every file and directory a full reset must remove, built from the same helpers the app uses;
     * the seeding loop treats names starting with a dot or ending in .zip as files and the rest as
     * directories.
     */
    private List<File> resetTrees() {
        File files = app.getFilesDir();
        return List.of(ChatStore.dir(app), ProotBootstrap.piHome(app), ProotBootstrap.workspaceDir(app),
                ToolchainManager.dir(app), new File(files, ".toolchain-sdk"), ProotBootstrap.ngitHome(app),
                RootfsInstall.rootfs(files), RootfsInstall.previous(files), new File(files, ".rootfs-version"),
                SigningManager.dir(app), SigningManager.exportFile(app), new File(files, CrashLog.DIR),
                ProotBootstrap.routstrHome(app));
    }

    @Test public void clearingRemovesChatsAndSessionsAndLeavesBothPanelsUsable() throws Exception {
        // Seeds one chat and one Pi session file, so the clear has something of each kind to
        // remove.
        String old = ChatStore.create(app, "m").id;
        File sessions = new File(ProotBootstrap.piHome(app), "sessions");
        assertTrue(sessions.mkdirs());
        File session = new File(sessions, "old.jsonl");
        Files.writeString(session.toPath(), "{}\n");
        // A draft Pi is writing for the PR composer gets its empty answer when the clear ends it.
        List<String> drafts = new java.util.ArrayList<>();
        // requestDraft's callback appends each answer to drafts, so the list later shows how many
        // answers arrived and what they held.
        activity.pi.requestDraft("Draft a pull request", drafts::add);
        idle();

        activity.clearChatsAndSessions();
        idle();
        // Confirms the prompt opened by clearChatsAndSessions; the dialog that follows reports the
        // removal count.
        dialogTitled("Clear chats and Pi sessions?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The panel's own chat from the start, the one above, and the Pi session.
        assertEquals("3 removed.", message(await("Chats and sessions cleared", 20_000)));
        assertEquals(List.of(""), drafts);

        assertNull(ChatStore.load(app, old));
        assertFalse(session.exists());
        List<Chat> left = ChatStore.list(app);
        // One chat remains after the clear: a new one whose id is what the UI prefs now store
        // under chat_id.
        assertEquals(1, left.size());
        assertEquals(left.get(0).id, activity.uiPrefs().getString("chat_id", null));
        // An empty send is answered with the type-first toast in both panels, which shows each
        // still handles input after the clear.
        tapSend(activity.chat.view());
        assertEquals("Type a question first.", ShadowToast.getTextOfLatestToast());
        // showTab(1) brings up the Pi panel, whose send button is tapped next.
        activity.showTab(1);
        tapSend(activity.pi.view());
        assertEquals("Enter a task for Pi first.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void resetIsRefusedWhileTheWalletHoldsSats() throws Exception {
        ensureDaemon();
        String token = mintTool("mint-token.js", "100");
        // Receives a 100-sat token minted by the test tool, so the wallet holds funds when the
        // reset checks them; the response body is the assert message on failure.
        HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/receive/cashu",
                new org.json.JSONObject().put("token", token).toString(), 5000, 30_000);
        assertEquals(r.body, 200, r.code);

        activity.fullReset();
        // Only the wallet blocks: every other source of the stand-in reads as clear.
        assertEquals(ResetReport.consequences() + "\n\nReset blocked. Clear these first:\n- "
                + ResetFunds.WALLET + ": 100 sats still present.", message(await("Reset blocked", 60_000)));
        // The refused reset leaves the chat store, the routstr home and the rootfs in place.
        for (File tree : List.of(ChatStore.dir(app), ProotBootstrap.routstrHome(app), RootfsInstall.rootfs(app.getFilesDir()))) {
            assertTrue(tree + " kept", tree.exists());
        }
    }

    @Test public void resetWithNoFundsDeletesEveryTreeAndStartsAfresh() throws Exception {
        ensureDaemon();
        // Makes every reset tree exist beforehand: dot names and .zip names become one-line files,
        // the rest directories holding a data file, so the later not-exists check proves deletion.
        for (File tree : resetTrees()) {
            if (tree.exists()) continue;
            if (tree.getName().startsWith(".") || tree.getName().endsWith(".zip")) {
                assertTrue(tree.getParentFile().isDirectory() || tree.getParentFile().mkdirs());
                Files.writeString(tree.toPath(), "x");
            } else {
                // The parent of tree/data is tree itself, so this creates the tree directory.
                assertTrue(new File(tree, "data").getParentFile().mkdirs());
                Files.writeString(new File(tree, "data").toPath(), "x");
            }
        }

        activity.fullReset();
        AlertDialog confirm = await("Reset the app?", 60_000);
        // With no funds the confirm message is the consequences text alone, with no blocked
        // section.
        assertEquals(ResetReport.consequences(), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = await("Reset complete", 60_000);

        for (File tree : resetTrees()) assertFalse(tree + " deleted", tree.exists());
        // The reset also drops the stored chat id and stops the daemon.
        assertNull(activity.uiPrefs().getString("chat_id", null));
        assertFalse(DaemonManager.isRunning());

        // Dismissing the completion dialog recreates the activity; the controller then returns a
        // new instance, which must still answer an empty send.
        MainActivity old = activity;
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity = controller.get();
        assertNotSame(old, activity);
        tapSend(activity.chat.view());
        assertEquals("Type a question first.", ShadowToast.getTextOfLatestToast());
    }
}
