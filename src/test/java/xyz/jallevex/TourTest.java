/*
 * Checks the first-start tour overlay added to MainActivity's content frame. It walks five cards
 * in order, each showing its step counter and title while the matching panel is visible, and hides
 * after Done. Skipping hides it, and an activity built later adds no overlay at all; overlay()
 * finds the TourOverlay among the frame's children, or null when none was added.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The guided tour shown on first start. */
public class TourTest extends AppTestBase {

    @Test public void walksItsStepsInOrder() {
        idle();
        TourOverlay tour = overlay(activity);
        // titles and tabs are parallel arrays: the panel at each index must be visible while that
        // step's card shows.
        String[] titles = {"Model", "Composer", "Pi", "Wallet", "Menu"};
        View[] tabs = {activity.chat.view(), activity.chat.view(), activity.pi.view(),
                activity.wallet.view(), activity.chat.view()};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(View.VISIBLE, tour.getVisibility());
            assertNotNull(titles[i], findText(tour, TextView.class, "Step " + (i + 1) + " of 5"));
            assertNotNull(titles[i], findText(tour, TextView.class, titles[i]));
            assertEquals(titles[i], View.VISIBLE, tabs[i].getVisibility());
            // A tap on the card's text stays on the card.
            View card = (View) findText(tour, TextView.class, titles[i]).getParent();
            // Touches the card at its horizontal middle, 2 px below its top; dispatchTouchEvent
            // returning true means the overlay consumed the touch.
            assertTrue(tour.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                    card.getLeft() + card.getWidth() / 2f, card.getTop() + 2, 0)));
            if (i == 2) {
                // Only the Pi menu's first row carries the tour band.
                assertTrue(findText(content(activity), TextView.class, "New project").getBackground()
                        instanceof GradientDrawable);
                assertFalse(findText(content(activity), TextView.class, "New session").getBackground()
                        instanceof GradientDrawable);
            }
            // The last step's button reads Done instead of Next.
            findText(tour, Button.class, i == titles.length - 1 ? "Done" : "Next").performClick();
            idle();
        }
        assertEquals(View.GONE, tour.getVisibility());
    }

    @Test public void skipIsRemembered() {
        idle();
        findText(overlay(activity), Button.class, "Skip tour").performClick();
        idle();
        assertEquals(View.GONE, overlay(activity).getVisibility());
        // A second activity built after the skip adds no overlay at all, not even a hidden one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(overlay(again));
    }

    private static ViewGroup content(MainActivity a) {
        return a.findViewById(android.R.id.content);
    }

    private static TourOverlay overlay(MainActivity a) {
        ViewGroup frame = content(a);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof TourOverlay) return (TourOverlay) frame.getChildAt(i);
        }
        return null;
    }
}
