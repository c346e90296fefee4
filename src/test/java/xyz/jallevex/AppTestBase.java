package xyz.jallevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, with the host's part of the runtime in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DaemonManager.resumeAfterReset();
        RuntimeHost.install(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stopRuntime() {
        // Waits for a bootstrap in flight and refuses later ones (the app's background starts),
        // then stops the daemon this test started.
        DaemonManager.suspendForReset();
        DaemonManager.stop(app, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 100 ms pass on the main looper's clock too, so animations and delayed posts run. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    void ensureDaemon() throws Exception {
        activity.ensureDaemon();
        idle();
    }

    /** Runs a stand-in mint tool on the host against this app's daemon state. */
    String mintTool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "node";
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[1] = new File("stubs/routstrd", args[0]).getAbsolutePath();
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ROUTSTRD_HOME", ProotBootstrap.routstrHome(app).getAbsolutePath());
        Process p = pb.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        }
        if (p.waitFor() != 0) fail(String.join(" ", args) + " failed: " + out);
        return out.toString().trim();
    }

    /** Wallet funds from a stand-in mint token, received straight by the daemon. */
    void fund(int sats) throws Exception {
        ensureDaemon();
        String token = mintTool("mint-token.js", Integer.toString(sats));
        HttpProbe.Result r = HttpProbe.postJson(DaemonManager.BASE_URL + "/wallet/receive/cashu",
                new org.json.JSONObject().put("token", token).toString(), 5000, 30_000);
        if (r.code != 200) fail("token not received: " + r.body);
    }

    /** Taps a visible text (an action-sheet row, a tab, a button) anywhere on the screen. */
    void tap(String text) {
        TextView v = shown(text);
        if (v == null) fail("no view shows " + text);
        v.performClick();
        tick();
    }

    /** The view that shows a text on the screen or on a sheet over the keyboard, or null. */
    TextView shown(String text) {
        TextView v = findText(activity.getWindow().getDecorView(), TextView.class, text);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return v != null || popup == null || !popup.isShowing() ? v : findText(popup.getContentView(), TextView.class, text);
    }

    /** Opens the ☰ menu and taps one of its rows. */
    void menu(String row) {
        activity.menuButton.performClick();
        tick();
        tap(row);
    }

    /** The first view under root whose text contains the given text, or null. */
    static <T extends TextView> T findText(View root, Class<T> type, String text) {
        if (type.isInstance(root) && ((TextView) root).getText().toString().contains(text)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findText(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
