/*
 * Exercises the Workspace tab and Pi's request files against the running runtime, with setup
 * scripts run inside the proot sandbox by sh(), which fails the test on a non-zero exit. Two tests
 * push to the demo project's nostr remote from a clone so the workspace copy is one commit behind,
 * then tap Update and expect either a fast-forward or a failure mark that clears once the
 * histories are joined by hand. The others write a request JSON where PiRequestFile expects it,
 * call pollPiRequest and read the resulting dialog. A confirmed comment is posted and its file
 * deleted, while merge actions are refused without ownership or sign-in.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Workspace tab and Pi's request file, against the runtime with the ngit stand-in. */
public class WorkspaceTest extends AppTestBase {
    /** A published project /workspace/demo owned by a fresh ngit identity. */
    private static final String DEMO = "ngit account create >/dev/null && mkdir -p /workspace/demo && cd /workspace/demo"
            + " && git init -q -b main && echo one > a.txt && git add -A && git commit -qm one && ngit init >/dev/null";

    @Test public void projectBehindItsNostrRemoteOffersAnUpdateThatFastForwards() throws Exception {
        ensureDaemon();
        // A clone under /tmp commits a change and pushes it, so the workspace copy is exactly one
        // commit behind the remote.
        sh(DEMO + " && git clone -q \"nostr://$(ngit account whoami)/demo\" /tmp/other && cd /tmp/other"
                + " && echo two > a.txt && git commit -qam two && git push -q origin main");
        View root = updateOnTheWorkspaceTab();
        waitFor("the update", 60_000, () -> findText(root, TextView.class, "main · ✓ on Nostr — up to date") != null);
        // The host-side workspace file now holds the pushed line, showing the update reached the
        // working tree.
        assertEquals("two\n", Files.readString(new File(ProotBootstrap.workspaceDir(app), "demo/a.txt").toPath()));
    }

    @Test public void failedUpdateMarkGoesOnceTheProjectIsInStepAgain() throws Exception {
        ensureDaemon();
        // The remote gains b.txt while the local copy commits c.txt, so the histories diverge and
        // the offered fast-forward cannot succeed.
        sh(DEMO + " && git clone -q \"nostr://$(ngit account whoami)/demo\" /tmp/other && cd /tmp/other"
                + " && echo two > b.txt && git add b.txt && git commit -qm two && git push -q origin main"
                + " && cd /workspace/demo && echo three > c.txt && git add c.txt && git commit -qm three");
        View root = updateOnTheWorkspaceTab();
        waitFor("the failed update", 60_000, () -> findText(root, TextView.class, "last sync failed") != null);
        // Merged and pushed by hand: the next probe shows the project's real status.
        sh("cd /workspace/demo && NR=$(git remote) && git pull -q --no-rebase --no-edit \"$NR\" main"
                + " && git push -q \"$NR\" main");
        // refresh starts a new probe without any tap on the tab.
        activity.workspace.refresh();
        waitFor("the status in step", 60_000, () -> findText(root, TextView.class, "main · ✓ on Nostr — up to date") != null);
    }

    @Test public void commentRequestRunsAfterConfirmationAndItsFileIsDiscarded() throws Exception {
        ensureDaemon();
        // Creates a PR from a feature branch and reads the list as JSON; the first entry's id is
        // the one the comment request names.
        String prs = sh(DEMO + " && git checkout -qb feature && echo two >> a.txt && git commit -qam two"
                + " && ngit send --title Two >/dev/null && ngit pr list --json");
        File request = writeRequest("demo", new JSONObject().put("action", "comment")
                .put("id", new JSONArray(prs).getJSONObject(0).getString("id")).put("body", "Looks good."));
        activity.pollPiRequest();
        waitFor("Pi's request", 60_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // While the request is pending, git status lists nothing under .ngit, so the request does
        // not appear as a change in the project.
        assertFalse(sh("cd /workspace/demo && git status --porcelain").contains(".ngit"));
        // The positive button's label names the action; after the click the request file must
        // disappear and the comment body must show in the PR list.
        Button post = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Post comment", post.getText().toString());
        post.performClick();
        waitFor("the request file to be discarded", 60_000, () -> !request.exists());
        assertTrue(sh("cd /workspace/demo && ngit pr list --json").contains("\"body\":\"Looks good.\""));
    }

    @Test public void mergeRequestOnARepoTheUserDoesNotOwnIsRefused() throws Exception {
        ensureDaemon();
        // A second account create makes a new ngit identity, so demo is no longer owned by the
        // signed-in user.
        sh(DEMO + " && ngit account create >/dev/null");
        assertTrue(refusal("demo", "merge_push").contains("needs a repository you own"));
    }

    @Test public void signedRequestWhileSignedOutAsksToSignInEvenInTheUsersOwnRepo() throws Exception {
        ensureDaemon();
        // notes is copied before the identity file is removed, so both projects exist while no one
        // is signed in.
        sh(DEMO + " && cp -r /workspace/demo /workspace/notes && rm /root/.ngit/identity.json");
        assertEquals("MERGE & PUSH is signed: sign in to ngit first.", refusal("demo", "merge_push"));
        // A local merge is not signed, but it needs a repository the user owns.
        assertEquals("MERGE (LOCAL) needs a repository you own: sign in to ngit first.", refusal("notes", "merge_local"));
    }

    /** Pi asks for an action on a PR of a /workspace project; the refusal's text. */
    private String refusal(String project, String action) throws Exception {
        // Keeps the current dialog so the wait ends only when a different one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        writeRequest(project, new JSONObject().put("action", action).put("id", "0123abcd"));
        activity.pollPiRequest();
        waitFor("the refusal", 60_000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the Workspace tab and taps Update on the project that is one commit behind. */
    private View updateOnTheWorkspaceTab() throws InterruptedException {
        // Opens the tab by its button in the decor view, then waits for the behind count before
        // tapping Update.
        findText(activity.getWindow().getDecorView(), Button.class, "Workspace").performClick();
        View root = activity.workspace.view();
        waitFor("the update offer", 60_000, () -> findText(root, TextView.class, "1 behind — update available") != null);
        findText(root, TextView.class, "Update").performClick();
        return root;
    }

    private File writeRequest(String project, JSONObject json) throws Exception {
        // PiRequestFile decides where the request lives inside the project; the parent directory
        // must not exist yet, since mkdirs returns false for an existing one.
        File file = PiRequestFile.fileFor(new File(ProotBootstrap.workspaceDir(app), project));
        assertTrue(file.getParentFile().mkdirs());
        Files.writeString(file.toPath(), json.toString());
        return file;
    }

    /** Runs a setup command in the sandbox; it must succeed. */
    private String sh(String cmd) throws Exception {
        StringBuilder out = new StringBuilder();
        // Collects each output line; the output is also the assert message, so a failing setup
        // shows what the sandbox printed.
        int code = ProotRunner.run(app, cmd, 120_000, line -> out.append(line).append('\n'));
        assertEquals(out.toString(), 0, code);
        return out.toString();
    }
}
