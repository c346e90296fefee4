package xyz.jallevex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A guided-tour overlay: draws a ring around one live control and shows a callout card
 * (progress, title, body, hint) with Skip/Next buttons. Touches outside the card are not
 * consumed, so the ringed control stays usable. */
final class TourOverlay extends FrameLayout {

    interface Listener {
        void onNext();
        void onSkip();
    }

    private final LinearLayout callout;
    // Top edge of the callout, as a fraction of the overlay height.
    private static final float CALLOUT_TOP = 0.5f;
    private final Paint ring = new Paint();
    private final float density;
    private final TextView headline;
    private final TextView body;
    private final TextView hint;
    private final TextView progress;
    private final Button skip;
    private final Button primary;

    private Rect hole;

    /** Anchor view handed over with the current step. */
    private View bottomAnchor;

    /**
     * Starts hidden; show() makes it visible and places the ring and callout once layout has run.
     */
    TourOverlay(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // Ignore touches delivered while another window obscures this one.
        setFilterTouchesWhenObscured(true);
        // Draw above sibling views.
        setElevation(dp(30));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        ring.setColor(0xFF448050);
        ring.setAntiAlias(true);

        callout = new LinearLayout(context);
        callout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(dp(14));
        callout.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xF0111111);
        // Rounded to whole pixels but kept at least one, so the rim stays visible at low
        // densities.
        cardBg.setStroke(Math.max(1, Math.round(dp(1))), 0x55EDE7DD);  // thin rim
        cardBg.setCornerRadius(dp(12));
        callout.setBackground(cardBg);
        // The card takes its own touches, so a tap on its text never reaches the controls below.
        callout.setClickable(true);

        // Step counter, title, body and an optional hint.
        progress = Ui.bodyText(context);
        progress.setTextColor(0xFFA79C8E);
        progress.setTextSize(12);
        callout.addView(progress);
        headline = Ui.sectionLabel(context, "");
        headline.setTextColor(0xFFEDE7DD);
        callout.addView(headline);
        body = Ui.bodyText(context);
        body.setTextColor(0xFFEDE7DD);
        callout.addView(body);
        hint = Ui.bodyText(context);
        hint.setTextColor(0xFFA79C8E);
        hint.setTextSize(13);
        callout.addView(hint);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        skip = Ui.flatButton(context, "Skip tour");
        primary = Ui.outlinedButton(context, "Next");
        actions.addView(skip);
        actions.addView(primary);
        callout.addView(actions);

        addView(callout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /**
     * Fills the callout for one step. Each call replaces the previous step's click handlers, so
     * only the latest listener is called. A null or empty hint hides the hint row.
     */
    void show(View target, String step, String title, String bodyText, String hintText,
              String primaryLabel, boolean primaryEnabled, View coveredAnchor,
              Listener listener) {
        this.bottomAnchor = coveredAnchor;
        progress.setText(step);
        headline.setText(title);
        body.setText(bodyText);
        boolean hasHint = hintText != null && !hintText.isEmpty();
        hint.setText(hasHint ? hintText : "");
        hint.setVisibility(hasHint ? VISIBLE : GONE);
        primary.setText(primaryLabel);
        primary.setEnabled(primaryEnabled);
        primary.setOnClickListener(v -> listener.onNext());
        skip.setOnClickListener(v -> listener.onSkip());
        // A GONE view is not laid out, so it must become visible before the posted measurement
        // reads its size.
        setVisibility(VISIBLE);
        // Measure after the pending layout pass so the target and this overlay have their sizes.
        post(() -> { bringToFront(); measureHole(target); layoutCallout(); invalidate(); });
    }

    void hide() {
        setVisibility(GONE);
        // Cleared so a later show() draws no stale ring before its posted measurement replaces it.
        hole = null;
    }

    /**
     * Converts the target's screen position into this overlay's coordinates, grows it by 6dp on
     * every side and clamps it to the overlay. Example at density 2: a target at screen x 100
     * under an overlay at x 40 gives left 100 - 40 - 12 = 48.
     */
    private void measureHole(View target) {
        if (target == null || target.getWidth() == 0) {
            // No laid-out target: no ring.
            hole = null;
            return;
        }
        int pad = Math.round(dp(6));
        int[] t = new int[2];
        target.getLocationOnScreen(t);
        int[] mine = new int[2];
        getLocationOnScreen(mine);
        int left = Math.max(0, t[0] - mine[0] - pad);
        int top = Math.max(0, t[1] - mine[1] - pad);
        int right = Math.min(getWidth(), t[0] - mine[0] + target.getWidth() + pad);
        int bottom = Math.min(getHeight(), t[1] - mine[1] + target.getHeight() + pad);
        hole = new Rect(left, top, right, bottom);
    }

    private void layoutCallout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        int margin = Math.round(dp(16));
        // The callout's top sits at CALLOUT_TOP of the overlay height, e.g. 800px down on a 1600px
        // overlay, or at the top when the ring lies in the lower half, so the card does not cover
        // the target; this needs getHeight(), so it runs from the posted task.
        int top = Math.round(getHeight() * CALLOUT_TOP);
        lp.setMargins(margin, hole != null && hole.centerY() > top ? margin : top, margin, margin);
        callout.setLayoutParams(lp);
        callout.requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The ring is drawn before the children, so the callout card covers it where they overlap.
        if (hole != null) {
            RectF rf = new RectF(hole);
            float radius = dp(12);
            canvas.drawRoundRect(rf, radius, radius, ring);
        }
        super.dispatchDraw(canvas);
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the callout are not consumed, so they reach the views below.
        return false;
    }
}
