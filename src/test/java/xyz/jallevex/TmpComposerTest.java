package xyz.jallevex;

import static org.junit.Assert.assertTrue;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TmpComposerTest extends AppTestBase {
    static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = firstEdit(((ViewGroup) v).getChildAt(i)); if (e != null) return e; }
        return null;
    }
    @Test public void composer() throws Exception {
        ensureDaemon();
        StringBuilder out = new StringBuilder();
        ProotRunner.run(app, "ngit account create >/dev/null && mkdir -p /workspace/demo && cd /workspace/demo && git init -q -b main && echo one > a.txt && git add -A && git commit -qm one && ngit init >/dev/null && git checkout -qb feat && echo x > new.txt", 120000, l -> out.append(l));
        findText(activity.getWindow().getDecorView(), Button.class, "Workspace").performClick();
        View root = activity.workspace.view();
        waitFor("card", 60000, () -> findText(root, TextView.class, "New PR") != null);
        System.err.println("STATUS " + findText(root, TextView.class, "feat").getText());
        findText(root, TextView.class, "New PR").performClick();
        waitFor("dialog", 60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText title = firstEdit(d.getWindow().getDecorView());
        System.err.println("PREVIEW " + findText(d.getWindow().getDecorView(), TextView.class, "diff").getText());
        title.setText("Add new.txt");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(8000); idle();
        StringBuilder list = new StringBuilder();
        ProotRunner.run(app, "cd /workspace/demo && ngit pr list && git log --oneline", 120000, l -> list.append(l).append('\n'));
        System.err.println("LIST " + list);
        waitFor("review", 60000, () -> findText(root, TextView.class, "Review PR") != null);
        findText(root, TextView.class, "Review PR").performClick();
        Thread.sleep(5000); idle();
        System.err.println("SHEET " + (findText(activity.getWindow().getDecorView(), TextView.class, "Add new.txt") != null));
        findText(activity.getWindow().getDecorView(), TextView.class, "Add new.txt").performClick();
        for (int i = 0; i < 30; i++) { idle(); Thread.sleep(300); }
        System.err.println("PI visible=" + (activity.pi.view().getVisibility() == View.VISIBLE) + " dlg=" + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " log=" + LogBus.get().snapshot().replaceAll("(?s).*(.{1500})$", "$1"));
    }
}
