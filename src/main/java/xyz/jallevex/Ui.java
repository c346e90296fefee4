/*
 * Builds the app's views in code: styled text views and buttons, hand-drawn Drawables, text-prompt
 * and multi-select dialogs, clipboard copy, and a bottom action sheet. The action sheet is the
 * only stateful part. A factory calls newActionSheet, which closes any sheet already registered
 * for the Activity and constructs an off-screen overlay; push then renders the first page and open
 * attaches the overlay, registers the sheet for back handling and slides it in. Later pushes stack
 * submenus, back() pops them or dismisses, and dismissThen slides the sheet out, detaches it and
 * only then runs a follow-up. The static tourHighlight is shared by every sheet and read each time
 * a page renders.
 */
package xyz.jallevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class Ui {

    /** Label prefix of the action-sheet row to tint as the active tour step; read at
     *  sheet render time. */
    private static volatile String tourHighlight;
    /**
     * Takes effect only on the next render(); rows already on screen keep their backgrounds.
     * Passing null turns the highlight off, because render checks for null before matching.
     */
    static void setTourHighlight(String key) { tourHighlight = key; }

    /** Latest shown ActionSheet per Activity, so the system back can close the
     *  sheet. */
    private static final WeakHashMap<Activity, WeakReference<ActionSheet>> ACTIVE_ACTION_SHEETS =
            new WeakHashMap<>();

    /** The sheet held weakly, since it references its Activity and would keep the key alive. */
    private static ActionSheet activeSheet(Activity activity) {
        WeakReference<ActionSheet> ref = ACTIVE_ACTION_SHEETS.get(activity);
        // A missing key and a cleared reference both give null, so callers treat a collected sheet
        // as no sheet at all.
        return ref == null ? null : ref.get();
    }

    /** Let the Activity's back handling step back in (or close) a visible sheet.
     *  Returns false when no sheet is showing. */
    static boolean handleActionSheetBack(Activity activity) {
        // On API 33 and up, open() also registers a back callback on the dispatcher, so this path
        // and that callback both end in ActionSheet.back().
        ActionSheet sheet = activeSheet(activity);
        if (sheet == null) return false;
        sheet.back();
        return true;
    }

    private Ui() {}

    /** A selectable, monospace text view(monospace keeps aligned columns lining up). */
    static TextView textView(Context ctx) {
        // Text size is in sp, while the 4 px vertical padding is raw pixels, unlike the dp-scaled
        // padding on the buttons below. The 1.15 multiplier adds 15% to each line's height.
        TextView tv = new TextView(ctx);
        tv.setTextSize(14);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextIsSelectable(true);
        tv.setPadding(0, 4, 0, 4);
        tv.setLineSpacing(0, 1.15f);
        return tv;
    }

    /** A selectable, proportional(default sans) text view for prose. */
    static TextView bodyText(Context ctx) {
        // Same layout as textView(); only the size (15 sp) and the proportional typeface differ.
        TextView tv = new TextView(ctx);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setTextIsSelectable(true);
        tv.setPadding(0, 4, 0, 4);
        tv.setLineSpacing(0, 1.15f);
        return tv;
    }

    /** Show the keyboard for an EditText once it is focused and its window has
     *  focus. */
    static void showKeyboardWhenFocused(EditText editText) {
        if (editText == null) return;
        // post defers the check to a later pass of the UI loop, after a focus request made just
        // before this call has settled. If the view is still unfocused, or its window lacks focus,
        // the runnable does nothing and does not retry.
        editText.post(() -> {
            if (!editText.isFocused() || !editText.hasWindowFocus()) return;
            // API 30 and up prefer the insets controller. A null controller (for example a view
            // not yet attached) and older releases fall back to InputMethodManager.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = editText.getWindowInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.ime());
                    return;
                }
            }
            InputMethodManager imm = (InputMethodManager)
                    editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /** Whether a TextView has a non-empty in-view selection. */
    static boolean hasSelectedText(TextView tv) {
        if (tv == null) return false;
        // Text that carries no selection spans reports -1 for both ends, so the method answers
        // false.
        int start = Selection.getSelectionStart(tv.getText());
        // A missing selection reports -1. A collapsed cursor has end equal to start, so neither
        // counts; a backward selection has end before start.
        int end = Selection.getSelectionEnd(tv.getText());
        return start >= 0 && end >= 0 && end != start;
    }

    /** A section sub-header label. */
    static TextView sectionLabel(Context ctx, String text) {
        // The top padding of 12 px against 2 px below separates the label from the content above
        // it and keeps it close to its own section.
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(17);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 12, 0, 2);
        return tv;
    }

    /** The Send arrow button: a plain white arrow, no background. */
    static Button arrowButton(Context ctx) {
        // The starting glyph matches sendState(b, false), but no content description is set until
        // sendState is first called.
        Button b = new Button(ctx);
        b.setText("▷");
        b.setAllCaps(false);
        b.setTextSize(24);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(null);
        b.setPadding(12, 0, 12, 0);
        b.setTypeface(null, Typeface.BOLD);
        return b;
    }

    /** Update Send to a stop square while a request is active. */
    static void sendState(Button b, boolean stop) {
        // Only the glyph and the accessibility label change; the click listener stays whatever the
        // caller installed.
        b.setText(stop ? "□" : "▷");
        b.setContentDescription(stop ? "Stop" : "Send");
    }

    /** A compact button with a thin white outline and no fill. */
    static Button outlinedButton(Context ctx, String label) {
        // The background is fieldBorder() with a white stroke, so it has no pressed-state change.
        // Min width and height go through both the TextView setters and the View setters because
        // they are separate limits and both apply at measure time; each is 44 dp.
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFEDE7DD);
        b.setBackground(fieldBorder(ctx, 0xFFFFFFFF));
        b.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));
        b.setMinWidth(dp(ctx, 44));
        b.setMinimumWidth(dp(ctx, 44));
        b.setMinHeight(dp(ctx, 44));
        b.setMinimumHeight(dp(ctx, 44));
        return b;
    }

    /** A plain button that runs an action on click. */
    static Button actionButton(Context ctx, String label, Runnable action) {
        // The lambda captures action and calls it on every click, so a null action fails only when
        // the button is tapped.
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** A borderless monospace control for the toolbar row. */
    static Button flatButton(Context ctx, String label) {
        // Same 44 dp minimums as outlinedButton(), but with 6 dp side padding and no background at
        // all.
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(0xFFEDE7DD);
        b.setTypeface(Typeface.MONOSPACE);
        b.setBackground(null);
        b.setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10));
        b.setMinWidth(dp(ctx, 44));
        b.setMinimumWidth(dp(ctx, 44));
        b.setMinHeight(dp(ctx, 44));
        b.setMinimumHeight(dp(ctx, 44));
        return b;
    }

    /** A compact circular toolbar control with no intrinsic padding. */
    static Button circleButton(Context ctx, String label) {
        // Every minimum is zeroed so the 40×40 dp LinearLayout params alone decide the size, with
        // no padding pushing the text out. No background is set here; circle() builds a matching
        // oval.
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)));
        return b;
    }

    static GradientDrawable circle(Context ctx, int fillColor, int strokeColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(fillColor);
        // A stroke color of 0 means no outline, so a fully transparent stroke can't be requested
        // separately. The width is one density-scaled pixel, at least 1 px: density 2.75 rounds to
        // a 3 px stroke.
        if (strokeColor != 0) {
            int strokeWidth = Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density));
            bg.setStroke(strokeWidth, strokeColor);
        }
        return bg;
    }

    static Drawable menuDots(Context ctx) {
        // Draws three white dots of radius 2 dp, 5 dp apart, centred horizontally. The intrinsic
        // 14 dp height fits them exactly: the outer edges span 2 × (5 + 2) = 14 dp. setAlpha and
        // setColorFilter are ignored, so the dots stay white whatever tint is applied.
        float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(0xFFFFFFFF);
                float radius = density * 2f;
                float spacing = density * 5f;
                float centerX = getBounds().exactCenterX();
                float centerY = getBounds().height() / 2f;
                canvas.drawCircle(centerX, centerY - spacing, radius, paint);
                canvas.drawCircle(centerX, centerY, radius, paint);
                canvas.drawCircle(centerX, centerY + spacing, radius, paint);
            }

            @Override public int getIntrinsicWidth() { return Math.round(density * 6f); }
            @Override public int getIntrinsicHeight() { return Math.round(density * 14f); }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    static int dp(Context ctx, int value) {
        // The result is rounded to the nearest whole pixel. For example, 44 dp at density 2.625 is
        // 115.5, which rounds to 116 px.
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /** A thin stroked folder glyph. */
    static Drawable folderIcon(Context ctx, int strokeColor) {
        // All geometry scales with the smaller side of the bounds. Traced at 24 px bounds: scale
        // 24, centre 12, sides at 1.92 and 22.08, the low shoulder at y 10.08, the raised part at
        // y 7.2 and the bottom at 19.2. The slant runs from x 8.64 up to 11.52, so the raised
        // section spans the right side.
        float density = ctx.getResources().getDisplayMetrics().density;
        int sizePx = dp(ctx, 24);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float scale = Math.min(bounds.width(), bounds.height());
                float cx = bounds.left + bounds.width() / 2f;
                float cy = bounds.top + bounds.height() / 2f;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is 1.6 dp but never thinner than 1 px, so the outline survives on
                // low-density screens.
                paint.setStrokeWidth(Math.max(1f, density * 1.6f));
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(strokeColor);

                float left = cx - scale * 0.42f;
                float right = cx + scale * 0.42f;
                float levelTop = cy - scale * 0.08f;
                float bottom = cy + scale * 0.30f;
                float peakY = levelTop - scale * 0.12f;
                Path p = new Path();
                p.moveTo(left, bottom);
                p.lineTo(left, levelTop);
                p.lineTo(cx - scale * 0.14f, levelTop);
                p.lineTo(cx - scale * 0.02f, peakY);
                p.lineTo(right, peakY);
                p.lineTo(right, bottom);
                p.close();
                canvas.drawPath(p, paint);
            }

            @Override public int getIntrinsicWidth() { return sizePx; }
            @Override public int getIntrinsicHeight() { return sizePx; }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** A folder-card outline with a slanted tab at the upper left or upper right. */
    static Drawable folderCardBorder(Context ctx, int strokeColor, boolean tabLeft) {
        // There is no intrinsic size override, so the drawable reports -1 and takes whatever
        // bounds its view gives it. Traced at density 2 on 600×300 bounds: the 2 px inset gives
        // left 2, right 598 and top 2; the knee sits at 26; the tab end is min(156, 298) = 156;
        // the slant reaches (178, 26) before the top edge runs on to 598.
        float density = ctx.getResources().getDisplayMetrics().density;
        int tabWidth = dp(ctx, 78);
        int slant = dp(ctx, 10);
        int knee = dp(ctx, 12);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // The path is inset by one stroke width so the stroke, which is centred on the
                // path, isn't clipped at the edges of the bounds.
                float inset = Math.max(1f, density);
                float left = bounds.left + inset;
                float right = bounds.right - inset;
                float top = bounds.top + inset;
                float bottom = bounds.bottom - inset;
                float kneeY = top + knee;
                // The tab is capped at half the inner width, so on a narrow card it shrinks
                // instead of overrunning the far edge.
                float tabEnd = Math.min(tabWidth, (right - left) * 0.5f);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, density));
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(strokeColor);

                Path p = new Path();
                if (tabLeft) {
                    p.moveTo(left, bottom);
                    p.lineTo(left, top);
                    p.lineTo(left + tabEnd, top);
                    p.lineTo(left + tabEnd + slant, kneeY);
                    p.lineTo(right, kneeY);
                    p.lineTo(right, bottom);
                } else {
                    p.moveTo(right, bottom);
                    p.lineTo(right, top);
                    p.lineTo(right - tabEnd, top);
                    p.lineTo(right - tabEnd - slant, kneeY);
                    p.lineTo(left, kneeY);
                    p.lineTo(left, bottom);
                }
                p.close();
                canvas.drawPath(p, paint);
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** A stroked file icon drawn on a 24-unit viewport, like folderIcon()'s
     *  stroke-path approach. */
    static Drawable fileIcon(Context ctx, int strokeColor) {
        int sizePx = dp(ctx, 22);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The units are shared by both paths. Because the 1.7 stroke width is set before
                // canvas.scale, it is scaled too: at 22 dp and density 3 the bounds are 66 px, s
                // is 2.75 and the stroke is about 4.7 px.
                float s = Math.min(b.width(), b.height()) / 24f;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.7f);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(strokeColor);
                // save/restore keep the translate and scale from leaking into anything else drawn
                // on the same canvas.
                canvas.save();
                canvas.translate(b.left, b.top);
                canvas.scale(s, s);
                Path body = new Path();          // file body with dog-eared corner
                body.moveTo(6, 3); body.lineTo(14, 3); body.lineTo(18, 7);
                body.lineTo(18, 21); body.lineTo(6, 21); body.close();
                canvas.drawPath(body, p);
                Path fold = new Path();          // the folded-corner crease
                fold.moveTo(14, 3); fold.lineTo(14, 7); fold.lineTo(18, 7);
                canvas.drawPath(fold, p);
                canvas.restore();
            }
            @Override public int getIntrinsicWidth() { return sizePx; }
            @Override public int getIntrinsicHeight() { return sizePx; }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Thin rounded-rect outline in the given color with a transparent fill(a field's
     *  idle frame). */
    static GradientDrawable fieldBorder(Context ctx, int color) {
        // The stroke is one density pixel (at least 1 px) and the corner radius is 8 dp, kept as a
        // float rather than rounded. outlinedButton() and pressZone() both reuse this drawable.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(0x00000000);
        gd.setStroke(Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density)), color);
        gd.setCornerRadius(8 * ctx.getResources().getDisplayMetrics().density);
        return gd;
    }

    /** Field border that gains a faint white fill while the finger is down; the plain
     *  border stays the default/non-pressed state. */
    static StateListDrawable pressZone(Context ctx, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(0x22FFFFFF);
        gd.setStroke(Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density)), color);
        gd.setCornerRadius(8 * ctx.getResources().getDisplayMetrics().density);
        // StateListDrawable picks the first entry whose state set matches, and the empty array
        // matches every state. That entry must therefore stay last, or the pressed fill would
        // never show.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gd);
        sld.addState(new int[]{}, fieldBorder(ctx, color));
        return sld;
    }

    /** One action sheet line: a section header, an info line, or a selectable
     *  action. */
    static final class ActionSheetItem {
        /**
         * The constructor is private, so only the three factories below create items. Only the
         * action factory sets the action, and render() treats an item as an action row when both
         * flags are false.
         */
        final String label;
        final boolean section;
        final boolean info;
        final Consumer<ActionSheet> action;
        private ActionSheetItem(String label, boolean section, boolean info, Consumer<ActionSheet> action) {
            this.label = label; this.section = section; this.info = info; this.action = action;
        }
    }

    /** A disabled header line for one action-sheet group. */
    static ActionSheetItem sheetSection(String label) {
        return new ActionSheetItem(label, true, false, null);
    }

    static ActionSheetItem sheetInfo(String label) {
        // Rendered at 13 sp with a 34 dp minimum height and no click listener.
        return new ActionSheetItem(label, false, true, null);
    }

    /** An action sheet line. Selection runs while the current sheet is visible; call
     *  {@link ActionSheet#dismissThen(Runnable)} only when a follow-up UI should
     *  appear after the sheet is removed. */
    static ActionSheetItem sheetAction(String label, Consumer<ActionSheet> action) {
        // render() calls action.accept without a null check, so the action must be non-null. It
        // receives the sheet it was clicked in, which lets it push, go back or dismiss.
        return new ActionSheetItem(label, false, false, action);
    }

    /** A one-level action sheet: selecting an item dismisses the sheet, then reports
     *  the selected index. */
    static void actionSheet(Context ctx, String title, String[] items,
                            IntConsumer onSelected) {
        // onSelected runs in the slide-out's end action, after the overlay is removed, so a dialog
        // it opens appears once the sheet is gone. With a non-Activity context no sheet is built
        // and onSelected never fires.
        actionSheet(ctx, title, items, false, (sheet, index) -> sheet.dismissThen(() -> onSelected.accept(index)));
    }

    /** IME-safe variant: the sheet is shown in a non-focusable window that does not
     *  need the input method, so the keyboard session is kept. */
    static void actionSheetOverIme(Context ctx, String title, String[] items,
                                   IntConsumer onSelected) {
        // Same as actionSheet(), but the sheet is built with overIme set, so it shows in the
        // non-focusable popup.
        actionSheet(ctx, title, items, true, (sheet, index) -> sheet.dismissThen(() -> onSelected.accept(index)));
    }

    /** A callback for a selection in the small item-index contract. The sheet is
     *  intentionally still visible, so callers can leave it open to ask for a value,
     *  replace it with {@link ActionSheet#push(String, String[], ActionSheetHandler)},
     *  or dismiss it explicitly. */
    interface ActionSheetHandler { void onSelect(ActionSheet sheet, int index); }

    /** Small selection helper. Selecting an item runs inside the sheet context; the
     *  sheet stays open after the handler returns. Return deliberately without
     *  dismissing when a prompt or submenu continues the interaction. */
    static ActionSheet actionSheet(Context ctx, String title, String[] items, ActionSheetHandler handler) {
        // Returns null when the context isn't an Activity or has no content view.
        return actionSheet(ctx, title, items, false, handler);
    }

    /** Show a reusable, stacked action sheet. The returned sheet can push submenus,
     *  go back to its parent, or dismiss itself from an item callback. */
    static ActionSheet actionSheet(Context ctx, String title, ActionSheetItem... items) {
        // push comes before open so the first page's rows exist before the overlay is attached and
        // animated. An empty items array makes push a no-op, and the sheet still opens with no
        // heading and no rows.
        ActionSheet sheet = newActionSheet(ctx, false);
        if (sheet != null) {
            sheet.push(title, items);
            sheet.open();
        }
        return sheet;
    }

    /** Show a stacked action sheet over an exposed IME edit surface without a
     *  focusable PopupWindow. Callers should commit or dismiss via the returned
     *  sheet rather than from outside-touch. */
    static ActionSheet actionSheetOverIme(Context ctx, String title, ActionSheetItem... items) {
        // The popup is created non-focusable with outside touches off, so only the scrim or the
        // sheet's own controls can close it.
        ActionSheet sheet = newActionSheet(ctx, true);
        if (sheet != null) {
            sheet.push(title, items);
            sheet.open();
        }
        return sheet;
    }

    private static ActionSheet actionSheet(Context ctx, String title, String[] items,
                                           boolean overIme, ActionSheetHandler handler) {
        // The string overload of push wraps each label in an action item that reports its position
        // to the handler.
        ActionSheet sheet = newActionSheet(ctx, overIme);
        if (sheet != null) {
            sheet.push(title, items, handler);
            sheet.open();
        }
        return sheet;
    }

    private static ActionSheet newActionSheet(Context ctx, boolean overIme) {
        // Non-Activity contexts get null, and every public factory passes that null back to its
        // caller.
        if (!(ctx instanceof Activity)) return null;
        Activity act = (Activity) ctx;
        FrameLayout host = act.findViewById(android.R.id.content);
        if (host == null) return null;
        // Only one sheet per Activity: the earlier one is removed at once, with no slide-out, and
        // any follow-up it had pending through dismissThen is not run by this call.
        ActionSheet old = activeSheet(act);
        if (old != null) old.dismissNow();
        return new ActionSheet(ctx, act, host, overIme);
    }

    /** A monospace hint text. */
    static TextView textHint(Context ctx, String text) {
        TextView tv = textView(ctx);
        tv.setText(text);
        return tv;
    }

    /** Show a dialog holding a text field, focusing it and raising the keyboard once
     *  the dialog is shown. */
    static void showTextDialog(AlertDialog dialog, EditText input) {
        // The mode is set before show(). STATE_ALWAYS_VISIBLE asks for the keyboard when the
        // window gains focus, and ADJUST_RESIZE shrinks the dialog to fit above it.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.setOnShowListener(d -> {
            // The first focus request and cursor move happen as soon as the dialog is shown. The
            // posted runnable repeats requestFocus and asks for the keyboard on a later pass, once
            // the dialog window has had a chance to take focus.
            input.requestFocus();
            input.setSelection(input.getText().length());
            InputMethodManager imm = (InputMethodManager)
                    input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.post(() -> {
                input.requestFocus();
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });
        dialog.show();
    }

    /** Ask for a string; a blank (trimmed) answer is ignored. */
    static void promptString(Context ctx, String title, String hint, boolean multiLine,
                             Consumer<String> onValue) {
        // onValue gets the trimmed text. Whitespace-only input closes the dialog without a
        // callback, the same as Cancel.
        EditText input = new EditText(ctx);
        input.setHint(hint);
        // Single-line unless multiLine is requested.
        input.setSingleLine(!multiLine);
        showTextDialog(new AlertDialog.Builder(ctx).setTitle(title).setView(input)
                .setPositiveButton("OK", (d, which) -> {
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) onValue.accept(value);
                }).setNegativeButton("Cancel", null).create(), input);
    }

    /** Ask for a single-line string prefilled with a default; a blank (trimmed)
     *  answer is ignored. */
    static void promptStringDefault(Context ctx, String title, String initial,
                                    Consumer<String> onValue) {
        EditText input = new EditText(ctx);
        input.setText(initial);
        // Puts the cursor after the prefilled text. showTextDialog repeats this when the dialog
        // shows.
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        showTextDialog(new AlertDialog.Builder(ctx).setTitle(title).setView(input)
                .setPositiveButton("OK", (d, which) -> {
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) onValue.accept(value);
                }).setNegativeButton("Cancel", null).create(), input);
    }

    /** A multi-choice delete dialog. "Delete selected" reports the checked indices,
     *  or runs onNoneSelected when nothing is checked; "Delete all" reports every
     *  index. */
    static void multiSelect(Context ctx, String title, String[] items,
                            Consumer<List<Integer>> onSelected, Runnable onNoneSelected) {
        // The same array is the dialog's initial state (all unchecked) and the record the listener
        // updates, which the positive button then reads. With 3 items and only the last one
        // ticked, Delete selected reports [2]. With no items, Delete selected calls
        // onNoneSelected, while Delete all reports an empty list through onSelected.
        boolean[] checked = new boolean[items.length];
        new AlertDialog.Builder(ctx).setTitle(title)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Delete selected", (d, which) -> {
                    List<Integer> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) selected.add(i);
                    }
                    if (selected.isEmpty()) {
                        onNoneSelected.run();
                        return;
                    }
                    onSelected.accept(selected);
                }).setNeutralButton("Delete all", (d, which) -> {
                    List<Integer> all = new ArrayList<>();
                    // Ignores the check marks: with 3 items this reports [0, 1, 2].
                    for (int i = 0; i < items.length; i++) {
                        all.add(i);
                    }
                    onSelected.accept(all);
                }).setNegativeButton("Cancel", null).show();
    }

    /** Put plain text on the clipboard and confirm with a toast. */
    static void copy(Context ctx, String label, String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, text));
        // label becomes the ClipData description; only text is the content that gets pasted. The
        // toast text is fixed.
        Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Owns one overlay made of a scrim and a bottom panel. Each instance is single-use: once
     * closing is set it never resets, so a closed sheet is not shown again.
     */
    static final class ActionSheet {
        private final Context context;
        private final Activity activity;
        private final FrameLayout host;
        private final FrameLayout overlay;
        private final View scrim;
        private final LinearLayout sheet;
        private final TextView heading;
        private final TextView back;
        private final LinearLayout rows;
        /**
         * Pages in push order; the last one is the page on screen. back() pops until one page
         * remains, then dismisses.
         */
        private final ArrayDeque<Page> stack = new ArrayDeque<>();
        /**
         * Set by dismissThen and dismissNow. It stops back() and a second dismiss from restarting
         * the slide-out.
         */
        private boolean closing;
        private final boolean overIme;
        /**
         * Non-null only from open() until removeOverlay() for overIme sheets; removeOverlay uses
         * it to choose between dismissing the popup and detaching the overlay from host.
         */
        private PopupWindow imePopup;
        /**
         * Assigned in open() only on API 33 and up, and unregistered in both dismiss paths.
         */
        private OnBackInvokedCallback backCallback;

        private static final class Page {
            final String title;
            final ActionSheetItem[] items;
            Page(String title, ActionSheetItem[] items) { this.title = title; this.items = items; }
        }

        ActionSheet(Context ctx, Activity act, FrameLayout host, boolean overIme) {
            this.context = ctx;
            this.activity = act;
            this.host = host;
            this.overIme = overIme;

            overlay = new FrameLayout(ctx);
            scrim = new View(ctx);
            scrim.setBackgroundColor(0x99000000);
            // The scrim starts fully transparent; open() fades it in.
            scrim.setAlpha(0f);
            overlay.addView(scrim, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            sheet = new LinearLayout(ctx);
            sheet.setOrientation(LinearLayout.VERTICAL);
            // Being clickable lets the panel consume taps, so they don't fall through to the scrim
            // and dismiss the sheet.
            sheet.setClickable(true);
            // Starts one screen height below its resting place; open() animates it back to 0.
            sheet.setTranslationY(ctx.getResources().getDisplayMetrics().heightPixels);
            GradientDrawable border = new GradientDrawable();
            border.setShape(GradientDrawable.RECTANGLE);
            border.setColor(0xFF000000);
            int borderPx = Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density));
            border.setStroke(borderPx, 0xFFEDE7DD);
            float upperRadiusPx = dp(ctx, 14);
            // Corner radii come in x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two upper corners are rounded, at 14 dp.
            border.setCornerRadii(new float[] {
                    upperRadiusPx, upperRadiusPx, upperRadiusPx, upperRadiusPx,
                    0f, 0f, 0f, 0f
            });
            sheet.setBackground(border);

            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            back = new TextView(ctx);
            back.setText("‹");
            back.setTextSize(26);
            back.setTextColor(0xFFEDE7DD);
            back.setTypeface(Typeface.DEFAULT);
            back.setGravity(Gravity.CENTER);
            back.setContentDescription("Back");
            back.setClickable(true);
            back.setFocusable(false);
            back.setMinWidth(dp(ctx, 48));
            back.setMinHeight(dp(ctx, 48));
            back.setOnClickListener(v -> back());
            header.addView(back, new LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)));

            heading = new TextView(ctx);
            heading.setTextSize(15);
            heading.setTextColor(0xFFA79C8E);
            heading.setTypeface(Typeface.DEFAULT);
            heading.setSingleLine(true);
            // Long titles keep both their start and end, with the middle replaced by an ellipsis.
            heading.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setMinHeight(dp(ctx, 48));
            // Zero width with weight 1 gives the heading all the width left beside the 48 dp back
            // control.
            header.addView(heading, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            sheet.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View rule = new View(ctx);
            rule.setBackgroundColor(0x55EDE7DD);
            sheet.addView(rule, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, borderPx));

            int topInset = 0;
            int bottomInset = 0;
            // Insets are read once, at construction. A null result (no insets available yet)
            // leaves both at 0.
            WindowInsets insets = act.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    android.graphics.Insets bars = insets.getInsets(
                            WindowInsets.Type.systemBars());
                    android.graphics.Insets ime = insets.getInsets(
                            WindowInsets.Type.ime());
                    topInset = bars.top;
                    // A normal sheet clears the larger of the navigation bar and the keyboard. An
                    // overIme sheet leaves the keyboard out, so it sits over the keyboard,
                    // clearing only the system bars.
                    bottomInset = overIme ? bars.bottom : Math.max(bars.bottom, ime.bottom);
                } else {
                    topInset = insets.getSystemWindowInsetTop();
                    bottomInset = insets.getSystemWindowInsetBottom();
                }
            }
            int usable = host.getHeight() > 0 ? host.getHeight()
                    : ctx.getResources().getDisplayMetrics().heightPixels;
            // Worked through with host height 2000, insets 100 and 150, at density 2.5: available
            // is max(600, 1750) = 1750, and scrollMax is max(400, 1750 − 170) = 1580. The 68 dp is
            // left for the header, rule and bottom padding, and the dp floors keep the list usable
            // on very short screens.
            int available = Math.max(dp(ctx, 240), usable - topInset - bottomInset);
            int scrollMax = Math.max(dp(ctx, 160), available - dp(ctx, 68));

            ScrollView scroll = new ScrollView(ctx) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The height spec from the parent is replaced with AT_MOST scrollMax, so short
                    // pages wrap their rows and long pages scroll inside the cap.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scrollMax, MeasureSpec.AT_MOST));
                }
            };
            scroll.setFillViewport(false);
            rows = new LinearLayout(ctx);
            rows.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams rowsLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scroll.addView(rows, rowsLayout);
            sheet.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sheet.setPadding(0, 0, 0, dp(ctx, 8));

            // Bottom gravity anchors the panel to the overlay's bottom. The margin lifts it by the
            // inset computed above, and 8 dp side margins keep its outline off the screen edges.
            FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            sheetParams.leftMargin = dp(ctx, 8);
            sheetParams.rightMargin = dp(ctx, 8);
            sheetParams.bottomMargin = bottomInset;
            overlay.addView(sheet, sheetParams);

            // Tapping outside the sheet dismisses it.
            scrim.setOnClickListener(v -> dismiss());
        }

        void open() {
            if (overIme) {
                // A non-focusable popup that does not need the IME, so the keyboard
                // and the edit surface under it stay as they are.
                imePopup = new PopupWindow(overlay,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                imePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
                imePopup.setTouchable(true);
                imePopup.setOutsideTouchable(false);
                // Clipping off lets the full-size popup cover the whole decor view, including
                // areas under the system bars.
                imePopup.setClippingEnabled(false);
                imePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                imePopup.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                // Style 0 turns off the window animation, so only the view animations below play.
                imePopup.setAnimationStyle(0);
                imePopup.setElevation(0f);
                imePopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            } else {
                // Added as the last child of the content FrameLayout, so it draws over and
                // intercepts everything under it.
                host.addView(overlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Replaces any earlier entry for this Activity, making this the sheet that
            // handleActionSheetBack and newActionSheet will find.
            ACTIVE_ACTION_SHEETS.put(activity, new WeakReference<>(this));
            if (Build.VERSION.SDK_INT >= 33) {
                backCallback = this::back;
                // PRIORITY_OVERLAY puts this ahead of default-priority callbacks, so system back
                // reaches back() before the Activity's own handling.
                activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallback);
            }
            // Posting waits until the panel has been attached and laid out. The scrim then fades
            // in over 150 ms while the panel decelerates up over 190 ms.
            sheet.post(() -> {
                scrim.animate().alpha(1f).setDuration(150).start();
                sheet.animate().translationY(0f).setDuration(190)
                        .setInterpolator(new DecelerateInterpolator()).start();
            });
        }

        void push(String title, String[] items, ActionSheetHandler handler) {
            if (items == null || items.length == 0) return;
            // Each row captures its own index: for items {"A", "B"}, tapping B calls
            // handler.onSelect(sheet, 1) while the sheet is still open.
            ActionSheetItem[] rows = new ActionSheetItem[items.length];
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                rows[i] = sheetAction(items[i], dialog -> handler.onSelect(dialog, index));
            }
            push(title, rows);
        }

        void push(String title, ActionSheetItem... items) {
            // A null or empty page is ignored, so the stack and the rows on screen stay unchanged.
            if (items == null || items.length == 0) return;
            stack.addLast(new Page(title, items));
            render(stack.peekLast());
        }

        void back() {
            // Ignored while the sheet is closing, so a back press during the slide-out neither
            // pops nor restarts the animation.
            if (closing) return;
            // A submenu pops back to its parent page and re-renders it; the root page closes the
            // whole sheet.
            if (stack.size() > 1) {
                stack.removeLast();
                render(stack.peekLast());
            } else {
                dismiss();
            }
        }

        void dismiss() { dismissThen(null); }

        void dismissThen(Runnable afterDismiss) {
            if (closing) return;
            closing = true;
            // Only removes the map entry if it still points here, so a newer sheet already
            // registered for the Activity stays findable.
            if (activeSheet(activity) == this) ACTIVE_ACTION_SHEETS.remove(activity);
            if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            }
            // Slides out by the panel's measured height, or by the screen height if it hasn't been
            // laid out yet.
            float hiddenY = sheet.getHeight() > 0 ? sheet.getHeight()
                    : context.getResources().getDisplayMetrics().heightPixels;
            scrim.animate().alpha(0f).setDuration(150).start();
            sheet.animate().translationY(hiddenY).setDuration(170)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        // The overlay goes before afterDismiss runs, so a follow-up such as a new
                        // sheet or a dialog never shares the screen with this one.
                        removeOverlay();
                        if (afterDismiss != null) afterDismiss.run();
                    }).start();
        }

        void dismissNow() {
            // Skips the animation and never runs a follow-up; newActionSheet uses it to replace a
            // visible sheet at once.
            closing = true;
            if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            }
            removeOverlay();
            if (activeSheet(activity) == this) ACTIVE_ACTION_SHEETS.remove(activity);
        }

        private void removeOverlay() {
            PopupWindow popup = imePopup;
            if (popup != null) {
                // Returns early, so host.removeView only runs for sheets that were added to the
                // content view.
                popup.dismiss();
                imePopup = null;
                return;
            }
            host.removeView(overlay);
        }

        // The tour's spotlight cue: a translucent green band with a solid green frame.
        private GradientDrawable tourBand() {
            GradientDrawable d = new GradientDrawable();
            d.setColor(0x33448050);
            d.setStroke(Math.max(1, dp(context, 1)), 0xFF448050);
            d.setCornerRadius(dp(context, 8));
            return d;
        }

        private void render(Page page) {
            // With more than one page, the back arrow shows and the heading's left padding drops
            // to 4 dp beside it. On the root page the padding is 20 dp, lining the heading up with
            // the rows' 20 dp padding.
            boolean child = stack.size() > 1;
            back.setVisibility(child ? View.VISIBLE : View.GONE);
            heading.setText(page.title);
            heading.setPadding(child ? dp(context, 4) : dp(context, 20),
                    dp(context, 14), dp(context, 20), dp(context, 10));
            // Cancelling first stops a half-finished fade from a previous render from overriding
            // the dim. The rows then jump to 35% alpha and fade to full over 100 ms, after the
            // previous page's views are cleared.
            rows.animate().cancel();
            rows.setAlpha(0.35f);
            rows.removeAllViews();

            TypedValue pressed = new TypedValue();
            // The theme's selectable background is resolved once per render. If it doesn't resolve
            // to a resource, action rows get no pressed feedback.
            boolean hasRipple = context.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, pressed, true);
            for (ActionSheetItem item : page.items) {
                // Section headers get 12 sp muted text, bottom-aligned within a 36 dp height so
                // the label sits just above the group it introduces.
                if (item.section) {
                    TextView tv = new TextView(context);
                    tv.setText(item.label);
                    tv.setTextSize(12);
                    tv.setTextColor(0xFF7B7266);
                    tv.setTypeface(Typeface.DEFAULT);
                    tv.setGravity(Gravity.BOTTOM);
                    tv.setMinHeight(dp(context, 36));
                    tv.setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 4));
                    rows.addView(tv, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    continue;
                }
                if (item.info) {
                    TextView tv = new TextView(context);
                    tv.setText(item.label);
                    tv.setTextSize(13);
                    tv.setTextColor(0xFFEDE7DD);
                    tv.setTypeface(Typeface.DEFAULT);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setMinHeight(dp(context, 34));
                    tv.setPadding(dp(context, 20), dp(context, 4), dp(context, 20), dp(context, 4));
                    rows.addView(tv, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    continue;
                }
                TextView tv = new TextView(context);
                tv.setText(item.label);
                tv.setTextSize(15);
                tv.setTextColor(0xFFEDE7DD);
                tv.setTypeface(Typeface.DEFAULT);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setMinHeight(dp(context, 52));
                tv.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 10));
                tv.setClickable(true);
                tv.setFocusable(false);
                // Prefix match on the label: every action row starting with the key gets its own
                // band drawable, which replaces the press background. Section and info rows are
                // never highlighted.
                if (tourHighlight != null && item.label.startsWith(tourHighlight)) {
                    tv.setBackground(tourBand());
                } else if (hasRipple && pressed.resourceId != 0) {
                    tv.setBackgroundResource(pressed.resourceId);
                }
                // The action runs with this sheet still on screen; it decides whether to push, go
                // back or dismiss.
                tv.setOnClickListener(v -> item.action.accept(this));
                rows.addView(tv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            rows.animate().alpha(1f).setDuration(100).start();
        }
    }

}
