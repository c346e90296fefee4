package xyz.jallevex;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * The bottom strip: a model line ("{model} · private / not private") that
 * runs {@code onModelTap} when tapped, and an optional tail line showing
 * attestation/routing progress, which runs {@code onTailTap} when tapped
 * while the model is attested.
 */
final class PrivacyStrip {

    private final TextView view;       // model strip
    private final TextView tail;       // attestation tail (may be null)
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable onModelTap;
    private final Runnable onTailTap;

    private String model = "";
    private String stage = "";
    private int dots = 0;

    // last render inputs, so the dots tick can repaint both pieces
    private boolean verified = false;

    /**
     * startDots resets this when a stage begins; stopDots leaves it.
     */
    private int tick = 0;          // counts dot ticks; picks the attested tail text
    private boolean animating = false;

    private final Runnable dotsTask = new Runnable() {
        @Override public void run() {
            if (!animating) return;
            // Cycles 1, 2, 3, 1…; starting from 0, the first tick shows one dot.
            dots = dots % 3 + 1;
            tick++;
            paint();
            // Re-posts every 420 ms on the main looper until stopDots clears animating.
            handler.postDelayed(this, 420);
        }
    };

    private String animStage;

    PrivacyStrip(TextView view, TextView tail, Runnable onModelTap, Runnable onTailTap) {
        this.view = view;
        this.tail = tail;
        this.onModelTap = onModelTap;
        this.onTailTap = onTailTap;
        // Without LinkMovementMethod the ClickableSpan gets no taps; the transparent highlight
        // hides the press tint.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
        if (tail != null) {
            tail.setSingleLine(true);
            tail.setEllipsize(TextUtils.TruncateAt.END);
            if (onTailTap != null) tail.setOnClickListener(v -> onTailTap.run());
        }
    }

    /** @param stage routing | attesting | attested | unconfirmed | unavailable
     *               | incomplete | error | done | stopped | ready */
    void render(String model, String stage, boolean verified) {
        this.model = model == null ? "" : model;
        this.stage = stage == null ? "" : stage;
        this.verified = verified;
        if (tail != null) {
            // The tail is tappable only while the model is attested, whatever the stage, and this
            // is re-evaluated on every render.
            final boolean tappableProof = Format.isAttested(this.model)
                    && onTailTap != null;
            tail.setOnClickListener(tappableProof ? v -> onTailTap.run() : null);
            tail.setClickable(tappableProof);
        }

        if ("routing".equals(this.stage) || "attested".equals(this.stage)) {
            // animated dots while routing or attested
            startDots(this.stage);
        } else {
            stopDots();
        }
        paint();
    }

    /** Whether the strip shows the idle stage, with no turn's stage on it. */
    boolean idle() {
        return "idle".equals(stage);
    }

    private void paint() {
        boolean attested = Format.isAttested(model);
        String badge = attested ? "  \u00b7 private" : "  \u00b7 not private";
        String full = model + badge;

        SpannableString styled = new SpannableString(full);
        if (onModelTap != null) {
            // The whole line, badge included, runs onModelTap.
            styled.setSpan(clickable(onModelTap), 0, full.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The badge tells its own story in color.
        int badgeColor = attested ? 0xFF448050 : 0xFFC98A2F;
        // The color covers only the badge, starting right after the model name.
        styled.setSpan(new ForegroundColorSpan(badgeColor),
                model.length(), full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(styled);
        // Primary: the model is the subject, in white.
        view.setTextColor(0xFFFFFFFF);

        if (tail != null) {
            tail.setText(tailText(verified, stage, dots, tick));
            tail.setTextColor(tailColor(verified, stage));
        }
    }

    private static int tailColor(boolean verified, String stage) {
        return switch (stage == null ? "" : stage) {
            case "attested" -> verified ? 0xFF448050 : 0xFFFFFFFF;
            case "ready" -> 0xFF448050;
            case "error" -> 0xFFFF6B6B;
            case "unavailable", "unconfirmed", "incomplete" -> 0xFFC98A2F;
            case "done" -> verified ? 0xFF448050 : 0xFFFFFFFF;
            default -> 0xFFFFFFFF;
        };
    }

    private void startDots(String nextStage) {
        // Re-rendering the same animated stage keeps the running cycle instead of restarting it.
        if (animating && nextStage.equals(animStage)) return;
        stopDots();
        animStage = nextStage;
        animating = true;
        dots = 0;
        tick = 0;  // a new stage starts its attested text over
        // post rather than postDelayed, so the first dot shows at once.
        handler.post(dotsTask);
    }

    private void stopDots() {
        handler.removeCallbacks(dotsTask);
        animating = false;
        dots = 0;
    }

    // ── copy ─────────────────────────────────────────────────────────────

    private static String dotted(String base, int dots) {
        // pad to three columns so the tail never changes width as dots grow
        StringBuilder sb = new StringBuilder(base);
        // dots 0 still shows one dot. For example, dots 2 gives ".." plus one non-breaking space.
        int on = Math.max(1, Math.min(3, dots));
        for (int i = 0; i < 3; i++) sb.append(i < on ? '.' : '\u00A0');
        return sb.toString();
    }

    private static String tailText(boolean verified, String stage, int dots, int tick) {
        return switch (stage == null ? "" : stage) {
            case "routing" -> dotted(verified ? "E2EE routing" : "routing", dots);
            case "attesting" -> dotted("attesting", dots);
            // the first ticks show the attestation, later ones its E2EE meaning
            case "attested" -> dotted(tick < 4 ? "\u2713 attested" : "E2EE routing", dots);
            case "ready" -> "\u2713 attested \u00b7 ready";
            case "unconfirmed" -> "unconfirmed";
            case "unavailable" -> "no provider";
            case "done" -> verified ? "\u2713 TEE response" : "response";
            case "incomplete" -> "no answer";
            case "stopped" -> "stopped \u00b7 \u25B7 retry";
            case "error" -> "error";
            default -> "";
        };
    }

    private static ClickableSpan clickable(Runnable action) {
        return new ClickableSpan() {
            @Override public void onClick(View widget) { action.run(); }
            @Override public void updateDrawState(TextPaint ds) { ds.setUnderlineText(false); }
        };
    }
}
