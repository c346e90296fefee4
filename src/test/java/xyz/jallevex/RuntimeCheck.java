package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * End-to-end check of the runtime on this host (slow; run by hand with -Dtest=RuntimeCheck after
 * `bash stubs/runtime/build.sh`): install, run guest tools, wire Pi and let it list the models.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeCheck {
    @Test public void installsAndRuns() throws Exception {
        assumeTrue(new File("build/assets/runtime.tar.gz").isFile());
        Application app = RuntimeEnvironment.getApplication();
        RuntimeHost.install(app);
        Context activity = Robolectric.buildActivity(WalletBackupActivity.class).get();
        assertSame(app.getApplicationInfo(), activity.getApplicationInfo());
        byte[] sealed = CryptoStore.get(app).encrypt("secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret", new String(CryptoStore.get(app).decrypt(sealed), StandardCharsets.UTF_8));

        StringBuilder out = new StringBuilder();
        DiagnosticLogger log = line -> {
            System.out.println(line);
            synchronized (out) { out.append(line).append('\n'); }
        };
        ProotBootstrap.setup(app, log, BootstrapProgress.NONE);
        assertEquals(0, ProotRunner.run(app,
                "git --version; node --version; cat /home/pi/.gitconfig; git config user.name",
                60_000, log));
        assertTrue(out.toString(), out.toString().contains("git version"));
        assertTrue(out.toString(), out.toString().contains("\nPi\n"));

        app.getSharedPreferences("routstr_ui", Context.MODE_PRIVATE).edit()
                .putString("model_catalog", "[\"gpt-test\",\"qwen-test\"]").commit();
        PiClientWiring.ensure(app);
        System.out.println(new String(java.nio.file.Files.readAllBytes(
                new File(ProotBootstrap.piHome(app), "agent/models.json").toPath()),
                StandardCharsets.UTF_8));
        PiProbeVerdict v = PiRpcProbe.probe(app, log);
        assertTrue(v.summary(), v.ready());
        assertEquals(2, v.modelCount());
        // A caller's own /root does not hide Pi's config.
        v = PiRpcProbe.probeWithHome(app, new File(app.getCacheDir(), "probe-home"), log);
        assertEquals(v.summary(), 2, v.modelCount());

        // Second start: the marker matches, nothing is extracted again.
        long before = RootfsInstall.rootfs(app.getFilesDir()).lastModified();
        ProotBootstrap.setup(app, log, BootstrapProgress.NONE);
        assertEquals(before, RootfsInstall.rootfs(app.getFilesDir()).lastModified());
        assertEquals(12, ProotBootstrap.shortHash(app).length());
    }
}
