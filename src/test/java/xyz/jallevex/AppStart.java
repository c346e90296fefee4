/*
 * Boots the app under Robolectric with native graphics on a 400x800 dp xhdpi screen and starts the
 * daemon on a worker thread while the main looper keeps running. It then refreshes the wallet,
 * lets the UI settle, prints the visible text, saves a PNG of the decor view and stops the daemon.
 */
package xyz.jallevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (`mvn test -Dtest=AppStart`): starts the app under Robolectric with
 * the host's part of the runtime, waits for the daemon, prints the text on the screen and saves a
 * screenshot to target/screenshot.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeHost.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper advances in 200 ms steps until this thread ends, so work that the
        // bring-up posts to the main thread can run. A failure is printed rather than thrown, so
        // the screen is still printed and saved.
        Thread boot = new Thread(() -> {
            try { activity.ensureDaemon(); } catch (Exception e) { System.out.println("start failed: " + e); }
        });
        boot.start();
        while (boot.isAlive()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.wallet.refresh();
        // Thirty rounds give 6 s on the looper clock and about 3 s of wall time for the refresh's
        // replies and redraws.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        printText(root);
        // The bitmap takes the decor view's laid-out size, which at xhdpi is 800x1600 px for the
        // configured 400x800 dp.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/screenshot.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        DaemonManager.stop(app, null);
    }

    private static void printText(View v) {
        // An invisible or gone view is skipped along with its whole subtree. Multi-line text gets
        // the "| " prefix on every line.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString().trim();
            if (!text.isEmpty()) System.out.println("| " + text.replace("\n", "\n| "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printText(((ViewGroup) v).getChildAt(i));
        }
    }
}
