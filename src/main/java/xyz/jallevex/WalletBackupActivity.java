/*
 * Reads the recovery phrase from the wallet's config.json under the routstr home and shows its
 * words, numbered, in a monospace block inside a secure window. When the user ticks the box and
 * presses Done, it stores one confirmation flag in private preferences. readPhrase feeds onCreate;
 * a missing, unreadable or empty phrase switches the screen to a short note with a Close button.
 * isConfirmed is static, so other screens can read the same flag without opening this activity.
 */
package xyz.jallevex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows the wallet's recovery phrase (written by {@code routstrd onboard} into
 * wallet/config.json under the routstr home) and records that the user wrote it down. The window
 * is secure: no screenshots, no recents thumbnail.
 */
public class WalletBackupActivity extends Activity {
    private static final String PREFS = "wallet_security";
    private static final String KEY_CONFIRMED = "phrase_backed_up";

    /** True once the user confirmed writing the phrase down. */
    static boolean isConfirmed(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONFIRMED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content exists, so the phrase never appears in a screenshot or recents
        // capture.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.sectionLabel(this, "Recovery phrase"));

        String[] words = readPhrase();
        if (words == null) {
            col.addView(text("No wallet yet. It is created the first time the runtime starts; "
                    + "come back here after that."));
            col.addView(Ui.actionButton(this, "Close", this::finish));
        } else {
            col.addView(text("These " + words.length + " words restore your wallet and its funds. "
                    + "Write them down in order and keep them offline. Anyone who has them can "
                    + "spend your sats."));
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                // Numbers are right-aligned in two columns, so word 1 gives " 1. word" and word 12
                // gives "12. word". Locale.ROOT keeps the digits ASCII whatever the device locale.
                list.append(String.format(Locale.ROOT, "%2d. %s%n", i + 1, words[i]));
            }
            // The trim drops the line separator after the last word, and also the leading space of
            // " 1." on the first line.
            TextView phrase = text(list.toString().trim());
            phrase.setTypeface(Typeface.MONOSPACE);
            phrase.setTextSize(18);
            phrase.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
            col.addView(phrase);

            CheckBox wrote = new CheckBox(this);
            wrote.setText("I wrote it down");
            wrote.setTextColor(0xFFEDE7DD);
            // Starts ticked when the flag is already set, so reopening the screen shows the
            // earlier answer.
            wrote.setChecked(isConfirmed(this));
            col.addView(wrote);
            Button done = Ui.outlinedButton(this, "Done");
            done.setOnClickListener(v -> {
                // An unticked box only closes the screen; nothing here ever sets the flag back to
                // false.
                if (wrote.isChecked()) {
                    // commit writes synchronously, so the flag is stored before finish runs.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putBoolean(KEY_CONFIRMED, true).commit();
                }
                finish();
            });
            col.addView(done);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF000000);
        scroll.addView(col);
        setContentView(scroll);
    }

    /** A non-selectable prose line, so the phrase never reaches the clipboard. */
    private TextView text(String s) {
        TextView tv = Ui.bodyText(this);
        tv.setTextIsSelectable(false);
        tv.setTextColor(0xFFEDE7DD);
        tv.setText(s);
        return tv;
    }

    /** The phrase's words, or null when there is no readable wallet. */
    private String[] readPhrase() {
        File cfg = new File(ProotBootstrap.routstrHome(this), "wallet/config.json");
        if (!cfg.isFile()) return null;
        try {
            // optString yields empty for a missing key, so a config without a mnemonic returns
            // null like a missing file; any read or JSON error is also folded into null.
            String mnemonic = new JSONObject(new String(Files.readAllBytes(cfg.toPath()),
                    StandardCharsets.UTF_8)).optString("mnemonic").trim();
            // Splitting on whitespace runs tolerates double spaces or line breaks between words.
            return mnemonic.isEmpty() ? null : mnemonic.split("\\s+");
        } catch (Exception e) {
            return null;
        }
    }
}
