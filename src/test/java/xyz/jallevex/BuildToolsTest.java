/*
 * Exercises the main activity's build-related menus. It turns on on-device builds and then checks
 * inside the sandbox that the toolchain and Pi's template commands are present. It exports the
 * signing key through a document picker into a zip, and it saves Blossom server addresses in
 * normalized form for the sandbox.
 */
package xyz.jallevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** On-device builds, Pi's templates, the signing-key export and the Blossom servers. */
public class BuildToolsTest extends AppTestBase {

    @Test public void onDeviceBuildsOfferBuildApkAndTheSandboxSeesToolchainAndTemplates() throws Exception {
        activity.onDeviceBuilds();
        // The toolchain installs in the background. Once it has, the Sessions menu offers Build
        // APK and no longer offers the enable row.
        waitFor("the toolchain", 30_000, () -> ToolchainManager.isInstalled(app));
        activity.showTab(1);
        menu("Sessions\u2026");
        assertNotNull(shown("Build APK"));
        assertNull(shown("Enable on-device builds"));

        ensureDaemon();
        activity.ensurePiTemplate();
        StringBuilder out = new StringBuilder();
        // A single sandbox shell checks that apksigner exists, prints the README's first line, and
        // sends Pi in RPC mode a get_commands request. The sleep 8 keeps stdin open so Pi can
        // answer before timeout 30 ends it.
        int code = ProotRunner.run(app, "ls /opt/toolchain/bin/apksigner && head -1 /opt/toolchain/README"
                + " && (echo '{\"type\":\"get_commands\"}'; sleep 8) | timeout 30 pi --mode rpc --no-session",
                60_000, line -> out.append(line).append('\n'));
        assertEquals(out.toString(), 0, code);
        assertTrue(out.toString(), out.toString().contains("STAND-IN build toolchain"));
        assertTrue(out.toString(), out.toString().contains("\"name\":\"new-project\""));
        assertTrue(out.toString(), out.toString().contains("\"name\":\"build-apk\""));
    }

    @Test public void exportHoldsTheKeyItsPasswordAndTheReadme() throws Exception {
        idle();
        menu("Export signing key");
        // With no key files yet, export shows a dialog saying so instead of asking for a
        // destination.
        assertNotNull(findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                TextView.class, "No signing key yet"));

        File dir = SigningManager.dir(app);
        // mkdirs must create the folder here, so it must not exist before the test.
        assertTrue(dir.mkdirs());
        byte[] keystore = {1, 2, 3, 4};
        Files.write(new File(dir, "release.jks").toPath(), keystore);
        Files.write(new File(dir, "release.pass").toPath(), "secret\n".getBytes(StandardCharsets.UTF_8));
        menu("Export signing key");
        // Export asks for a destination with ACTION_CREATE_DOCUMENT. The test answers with a
        // content URI whose output stream is captured in memory.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        Uri uri = Uri.parse("content://documents/signing-key.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), zip.readAllBytes());
        }
        // The zip must hold exactly three entries: the keystore bytes, the password file unchanged
        // with its newline, and the README text.
        assertEquals(3, entries.size());
        assertArrayEquals(keystore, entries.get("release.jks"));
        assertEquals("secret\n", new String(entries.get("release.pass"), StandardCharsets.UTF_8));
        assertEquals(KeystoreExport.README, new String(entries.get("README.txt"), StandardCharsets.UTF_8));
        // A finished export records exported_at and leaves no export file behind.
        assertTrue(app.getSharedPreferences("signing_key_backup", 0).contains("exported_at"));
        assertFalse(SigningManager.exportFile(app).exists());
    }

    @Test public void blossomServersAreNormalizedForTheSandbox() throws Exception {
        idle();
        menu("Blossom servers");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt opens with a default server already filled in.
        assertNotNull(findText(prompt.getWindow().getDecorView(), EditText.class, "https://blossom.ditto.pub"));
        findText(prompt.getWindow().getDecorView(), EditText.class, "https://")
                .setText("cdn.example.org/, https://cdn.example.org  ftp:// https://b.example.net");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://cdn.example.org\nhttps://b.example.net\n", new String(Files.readAllBytes(
                new File(ProotBootstrap.piHome(app), "blossom-servers").toPath()), StandardCharsets.UTF_8));
    }
}
