/*
 * Drives the main activity end to end against a running daemon: chat and Pi turns and their menus,
 * the attestation strip, a failed runtime bring-up, the wallet balance, the model catalogue, the
 * attestation log watcher and the bound inference service. Tests that need paid replies first fund
 * the wallet through the base class. They then act through views found by their text and wait on
 * the main looper for results. Chats and sessions are checked both on screen and in the stores or
 * files behind them.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the main activity, each through the panels as the activity joins them. */
public class AppTest extends AppTestBase {

    /**
     * Searches the composer's parent for the button whose label contains this glyph, so the
     * composer and its send button must share a parent.
     */
    private void send(EditText composer, String prompt) {
        composer.setText(prompt);
        findText((android.view.View) composer.getParent(), Button.class, "\u25b7").performClick();
    }

    @Test public void chatTurnIsAnsweredByTheDaemon() throws Exception {
        fund(300);
        // A second tap before the balance check ends sends nothing more.
        send(activity.chat.composer(), "What is 6 * 7?");
        send(activity.chat.composer(), "What is 6 * 7?");
        waitFor("the chat reply", 60_000, () -> activity.chat.logView().getText().toString().contains("42")
                && !activity.chat.isBusy());
        String chat = activity.uiPrefs().getString("chat_id", null);
        // Only two messages are stored for the current chat, so the repeated tap added no second
        // turn.
        assertEquals(2, ChatStore.load(app, chat).messages.size());

        // The chat menu opens from the ☰ menu; a new name shows in its title.
        menu("Chat\u2026");
        // Before any rename, the title carries the first prompt's text as the chat's name.
        assertNotNull(shown("Chat \u00b7 What is 6 * 7?"));
        for (String row : new String[]{"New chat", "Switch chat", "Rename chat", "Delete chat", "Save to file"}) {
            assertNotNull(row, shown(row + "\u2026"));
        }
        tap("Rename chat\u2026");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // Any text contains the empty string, so this picks the first EditText in the rename
        // dialog.
        findText(rename.getWindow().getDecorView(), EditText.class, "").setText("Sums");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        menu("Chat\u2026");
        assertNotNull(shown("Chat \u00b7 Sums"));
    }

    @Test public void piTaskIsAnsweredByPiInTheSandbox() throws Exception {
        fund(300);
        activity.showTab(1);
        send(activity.pi.composer(), "What is 2 + 3?");
        // Pi's reply gets up to 120 s, twice the chat wait.
        waitFor("Pi's reply", 120_000, () -> activity.pi.logView().getText().toString().contains("= 5"));
        // Pi's context names its request file.
        assertTrue(sessionFile(activity.uiPrefs().getString("pi_session", null)).contains(".ngit/pi-request.json"));

        // Pi's session menu opens from the ☰ menu on the Pi tab.
        menu("Sessions\u2026");
        tap("New session\u2026");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the new-session dialog leaves the Pi log empty.
        assertEquals("", activity.pi.logView().getText().toString());

        // Pi stops in the background with the activity; a private turn's slot goes with it.
        send(activity.pi.composer(), "What is 1 + 1?");
        // The second Pi turn is still in flight when the activity is paused, stopped and
        // destroyed.
        controller.pause().stop().destroy();
        assertFalse(AttestationSlot.heldByOther("chat"));
    }

    /** A private turn's strip never reads ready; a failed bring-up shows one report at a time. */
    @Test public void privateTurnKeepsItsStripAndAFailedStartShowsOneReport() throws Exception {
        fund(300);
        send(activity.chat.composer(), "Say hello");
        // untilNow steps one task at a time so that the moment the stop button appears is not
        // missed, as it could be with waitFor's 100 ms ticks.
        untilNow(() -> findText(activity.chat.view(), Button.class, "\u25a1") != null);
        // A stage reported while the turn runs must not switch that turn's strip to the ready
        // text.
        activity.onAttestationStage("attested", MainActivity.DEFAULT_MODEL, System.currentTimeMillis());
        assertNull(findText(activity.chat.modelBar(), TextView.class, "attested \u00b7 ready"));
        waitFor("the reply", 60_000, () -> !activity.chat.isBusy());
        // The turn kept its stage, but the next idle strip shows that attestation is ready.
        menu("Models\u2026");
        // Tapping the current model's row redraws the idle strip, which now takes the latest
        // stage.
        tap("\u25cf " + MainActivity.DEFAULT_MODEL);
        assertNotNull(findText(activity.chat.modelBar(), TextView.class, "attested \u00b7 ready"));

        // Every caller of a failed bring-up reports it; one report shows, and again once closed.
        DaemonManager.stop(app, null);
        // Deleting the proot library makes the next bring-up fail. Stopping first leaves no daemon
        // running that would satisfy the callers.
        assertTrue(new java.io.File(app.getApplicationInfo().nativeLibraryDir, "libproot.so").delete());
        for (int round = 0; round < 2; round++) {
            List<Thread> callers = new ArrayList<>();
            // Three threads call ensureDaemon at once in each round. Their exceptions are
            // expected, and each thread is joined with a 120 s cap.
            for (int i = 0; i < 3; i++) {
                callers.add(new Thread(() -> {
                    try { activity.ensureDaemon(); } catch (Exception expected) { }
                }));
                callers.get(i).start();
            }
            for (Thread caller : callers) caller.join(120_000);
            idle();
            // Exactly one failure report is showing, although three callers failed.
            assertEquals(1, bootReports().size());
            bootReports().get(0).dismiss();
        }
    }

    /** Runs the main looper one task at a time until the condition holds, for states that last a moment. */
    private static void untilNow(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls with a 1 ms sleep and a 120 s cap, running just the next queued main-looper task
        // each time.
        for (long end = System.currentTimeMillis() + 120_000; !condition.getAsBoolean(); Thread.sleep(1)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
    }

    private static java.util.List<android.app.Dialog> bootReports() {
        // Only dialogs that are still showing count, so the first round's dismissed report does
        // not count in the second round.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && "The runtime did not start".contentEquals(shadowOf((AlertDialog) d).getTitle())).toList();
    }

    /** Fork and Clone move the panel to the new session; Stop and Check Pi report only this turn's answer. */
    @Test public void piFollowsForkAndCloneAndReportsOnlyItsOwnAnswers() throws Exception {
        ensureDaemon();
        // Check Pi runs before any funding, so the log must show both that Pi gave no answer and
        // the daemon's 402 insufficient-balance error.
        menu("Check Pi");
        waitFor("the Pi check", 120_000, () -> LogBus.get().snapshot().contains("Pi gave no answer"));
        assertTrue(LogBus.get().snapshot(), LogBus.get().snapshot().contains("error: 402: {\"message\":\"Insufficient balance"));

        fund(300);
        activity.showTab(1);
        send(activity.pi.composer(), "What is 2 + 3?");
        waitFor("Pi's reply", 120_000, () -> piText().contains("= 5") && !activity.pi.isBusy());
        String main = activity.uiPrefs().getString("pi_session", null);
        menu("Sessions\u2026");
        tap("Fork from message\u2026");
        waitFor("the fork points", 30_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The fork points come as an alert list, and item 0 is the first offered message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Defaulting to main keeps the condition false until pi_session holds a different id.
        waitFor("the fork", 30_000, () -> !main.equals(activity.uiPrefs().getString("pi_session", main)));
        String fork = activity.uiPrefs().getString("pi_session", null);
        send(activity.pi.composer(), "What is 3 + 4?");
        waitFor("Pi's reply in the fork", 120_000, () -> piText().contains("= 7") && !activity.pi.isBusy());
        // The fork's file holds the new turn and the parent's file does not, so the fork writes to
        // a separate session file.
        assertTrue(sessionFile(fork).contains("3 + 4"));
        assertFalse(sessionFile(main).contains("3 + 4"));

        menu("Sessions\u2026");
        tap("Clone session");
        waitFor("the clone", 30_000, () -> !fork.equals(activity.uiPrefs().getString("pi_session", fork)));
        // The clone carries the fork's history, including its 3 + 4 turn.
        assertTrue(sessionFile(activity.uiPrefs().getString("pi_session", null)).contains("3 + 4"));

        // Stopped before any text: the last turn's answer is not shown again, and the strip keeps "stopped".
        send(activity.pi.composer(), "What is 8 + 8?");
        // Waiting for busy at once means the stop button is pressed before any reply text arrives.
        untilNow(() -> activity.pi.isBusy());
        idle();
        findText(activity.pi.view(), Button.class, "\u25a1").performClick();
        waitFor("the stop", 60_000, () -> !activity.pi.isBusy() && shown("stopped") != null);
        // Everything after the last prompt must hold no "= ", so the previous turn's answer was
        // not replayed.
        String stopped = piText().substring(piText().lastIndexOf("8 + 8"));
        assertFalse(stopped, stopped.contains("= "));
        // A stage reported after the stop must leave the stopped strip, with its retry action, in
        // place.
        activity.onAttestationStage("attested", activity.pi.model(), System.currentTimeMillis());
        assertNotNull(shown("stopped \u00b7 \u25b7 retry"));
    }

    private String piText() {
        return activity.pi.logView().getText().toString();
    }

    /** The text of Pi's session file with this id. */
    private String sessionFile(String id) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(
                new java.io.File(ProotBootstrap.piHome(app), "sessions").toPath())) {
            // Files.walk searches sessions' subfolders too. The first file whose name ends in the
            // id plus .jsonl is used, and finding none fails the test.
            java.nio.file.Path file = files.filter(f -> f.getFileName().toString().endsWith(id + ".jsonl"))
                    .findFirst().orElseThrow(() -> new AssertionError("no session file " + id));
            return java.nio.file.Files.readString(file);
        }
    }

    @Test public void walletShowsTheBalanceAfterAToken() throws Exception {
        fund(150);
        activity.showTab(2);
        // Both the wallet's total and the balance tile's text must reach 150.
        waitFor("the balance", 30_000, () -> activity.wallet.totalSats() == 150
                && findText(activity.wallet.balanceTileView(), TextView.class, "150") != null);

        // The wallet menu opens from the ☰ menu on the Wallet tab.
        menu("Wallet\u2026");
        tap("Back up recovery phrase");
        // Robolectric records the started intent instead of launching it, so the test reads its
        // target class.
        assertEquals(WalletBackupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void catalogueUpdateListsTheDaemonsModels() throws Exception {
        activity.updateCatalog();
        waitFor("the update", 60_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The catalogue now lists a model id served by the daemon, and the result dialog reports
        // the models available.
        assertTrue(activity.catalog.ids().contains("qwen3-coder-30b"));
        assertNotNull(findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                TextView.class, "models available"));
    }

    @Test public void aTinfoilReplyLeavesAnAttestationRecord() throws Exception {
        fund(300);
        send(activity.chat.composer(), "Say hello");
        waitFor("the attestation record", 60_000, () -> {
            String json = activity.watcher.lastRequestJson();
            return json != null && json.contains(MainActivity.DEFAULT_MODEL);
        });
        // A line the daemon has only half written counts once it is whole.
        java.io.File log = new java.io.File(ProotBootstrap.routstrHome(app), "logs/" + java.time.LocalDate.now(java.time.ZoneOffset.UTC) + ".log");
        // The first append ends mid-object with no newline and is polled once. After 1.5 s, the
        // rest of the object and its newline are appended. The file is the UTC-dated log in the
        // daemon home's logs folder.
        java.nio.file.Files.writeString(log.toPath(), "{\"time\":" + System.currentTimeMillis() + ",\"msg\":\"attested\",",
                java.nio.file.StandardOpenOption.APPEND);
        activity.watcher.pollNow();
        Thread.sleep(1500);
        java.nio.file.Files.writeString(log.toPath(), "\"model\":\"tinfoil-deepseek-r1-70b\",\"enclave\":\"e\",\"codeFingerprint\":\"f\"}\n",
                java.nio.file.StandardOpenOption.APPEND);
        activity.watcher.pollNow();
        // The watcher's latest record must be the completed line, with its model.
        waitFor("the whole line", 10_000, () -> activity.watcher.lastRequestJson().contains("tinfoil-deepseek-r1-70b"));
    }

    @Test public void boundClientsChatCompletionIsAnswered() throws Exception {
        fund(300);
        LocalInferenceService service = Robolectric.buildService(LocalInferenceService.class).create().get();
        Messenger server = new Messenger(service.onBind(new Intent(app, LocalInferenceService.class)));
        HandlerThread client = new HandlerThread("client");
        client.start();
        CountDownLatch done = new CountDownLatch(1);
        StringBuilder reply = new StringBuilder();
        // Replies are handled on their own HandlerThread. A message with what 3 appends its body,
        // 6 appends "error" and its code, and either 5 or 6 releases the latch.
        Messenger replyTo = new Messenger(new Handler(client.getLooper(), m -> {
            if (m.what == 3) reply.append(m.getData().getString("body"));
            if (m.what == 6) reply.append("error ").append(m.getData().getString("code"));
            if (m.what == 5 || m.what == 6) done.countDown();
            return true;
        }));
        // A message with what 1 carries an op and a JSON chat body in its bundle. replyTo is where
        // the service answers.
        Message request = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString("op", "chatCompletion");
        data.putString("body", "{\"model\":\"qwen3-coder-30b\",\"messages\":[{\"role\":\"user\",\"content\":\"What is 9 + 1?\"}]}");
        request.setData(data);
        request.replyTo = replyTo;
        request.sendingUid = Process.myUid(); // the binder stamps the caller's uid
        server.send(request);
        // Runs up to 600 rounds of a 100 ms looper tick and a 100 ms await, so the service's
        // main-thread work can run while the test waits.
        for (int i = 0; i < 600 && done.getCount() > 0; i++) { tick(); done.await(100, TimeUnit.MILLISECONDS); }
        client.quit();
        assertTrue(reply.toString(), reply.toString().contains("= 10"));
        // A zero count shows that a closing message arrived, not only partial bodies.
        assertEquals(0, done.getCount());
    }
}
