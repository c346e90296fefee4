package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the main activity, each through the panels as the activity joins them. */
public class AppTest extends AppTestBase {

    private void send(EditText composer, String prompt) {
        composer.setText(prompt);
        findText((android.view.View) composer.getParent(), Button.class, "\u25b7").performClick();
    }

    @Test public void chatTurnIsAnsweredByTheDaemon() throws Exception {
        fund(300);
        send(activity.chat.composer(), "What is 6 * 7?");
        waitFor("the chat reply", 60_000, () -> activity.chat.logView().getText().toString().contains("42"));
    }

    @Test public void piTaskIsAnsweredByPiInTheSandbox() throws Exception {
        fund(300);
        activity.showTab(1);
        send(activity.pi.composer(), "What is 2 + 3?");
        waitFor("Pi's reply", 120_000, () -> activity.pi.logView().getText().toString().contains("= 5"));
    }

    @Test public void walletShowsTheBalanceAfterAToken() throws Exception {
        fund(150);
        activity.showTab(2);
        waitFor("the balance", 30_000, () -> activity.wallet.totalSats() == 150
                && findText(activity.wallet.balanceTileView(), TextView.class, "150") != null);
    }

    @Test public void catalogueUpdateListsTheDaemonsModels() throws Exception {
        activity.updateCatalog();
        waitFor("the update", 60_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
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
    }

    @Test public void boundClientsChatCompletionIsAnswered() throws Exception {
        fund(300);
        LocalInferenceService service = Robolectric.buildService(LocalInferenceService.class).create().get();
        Messenger server = new Messenger(service.onBind(new Intent(app, LocalInferenceService.class)));
        HandlerThread client = new HandlerThread("client");
        client.start();
        CountDownLatch done = new CountDownLatch(1);
        StringBuilder reply = new StringBuilder();
        Messenger replyTo = new Messenger(new Handler(client.getLooper(), m -> {
            if (m.what == 3) reply.append(m.getData().getString("body"));
            if (m.what == 6) reply.append("error ").append(m.getData().getString("code"));
            if (m.what == 5 || m.what == 6) done.countDown();
            return true;
        }));
        Message request = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString("op", "chatCompletion");
        data.putString("body", "{\"model\":\"qwen3-coder-30b\",\"messages\":[{\"role\":\"user\",\"content\":\"What is 9 + 1?\"}]}");
        request.setData(data);
        request.replyTo = replyTo;
        request.sendingUid = Process.myUid(); // the binder stamps the caller's uid
        server.send(request);
        for (int i = 0; i < 600 && done.getCount() > 0; i++) { tick(); done.await(100, TimeUnit.MILLISECONDS); }
        client.quit();
        assertTrue(reply.toString(), reply.toString().contains("= 10"));
        assertEquals(0, done.getCount());
    }
}
