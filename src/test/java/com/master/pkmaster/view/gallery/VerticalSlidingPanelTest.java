/*
 * Builds a VerticalSlidingPanel by hand, with a content view and a sheet whose 60 px header is the
 * drag view. It drags the header up to expand the panel, then calls collapsePanel. Touches and the
 * settling animation advance the main looper's clock, so velocity tracking and scroll steps see
 * time pass. The listener records state changes, and exactly one expanded and one collapsed are
 * expected.
 */
package com.master.pkmaster.view.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalSlidingPanelTest {
    private final List<String> states = new ArrayList<>();
    private VerticalSlidingPanel panel;

    @Test
    public void draggingTheHeaderUpExpandsThePanelAndCollapsePanelBringsItBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        panel = new VerticalSlidingPanel(activity);
        LinearLayout sheet = new LinearLayout(activity);
        View header = new View(activity);
        sheet.addView(header, new LinearLayout.LayoutParams(-1, 60));
        // The first child is the main content and the second is the sliding sheet; -1 is
        // MATCH_PARENT.
        panel.addView(new View(activity), new LinearLayout.LayoutParams(-1, -1));
        panel.addView(sheet, new LinearLayout.LayoutParams(-1, -1));
        // Called directly because the panel is not inflated from XML, where this would run on its
        // own.
        panel.onFinishInflate();
        activity.setContentView(panel);
        // A touch starts a drag only on the header, which is set as the drag view with drag-view
        // touch events enabled.
        panel.setEnableDragViewTouchEvents(true);
        panel.setDragView(header);
        panel.setPanelSlideListener(new VerticalSlidingPanel.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View p) {
                states.add("collapsed");
            }

            @Override
            public void onPanelExpanded(View p) {
                states.add("expanded");
            }

            @Override
            public void onPanelAnchored(View p) {
                states.add("anchored");
            }
        });
        // Idling runs the layout pass, so the sheet takes its collapsed position.
        shadowOf(Looper.getMainLooper()).idle();
        // Collapsed, only the 60 px header shows.
        int collapsedTop = panel.getHeight() - 60;
        assertEquals(collapsedTop, sheet.getTop());

        // The drag starts in the middle of the header.
        int y = collapsedTop + 30;
        touch(MotionEvent.ACTION_DOWN, y);
        // Ten moves of 20 px take the finger 200 px up.
        for (int i = 0; i < 10; i++) {
            y -= 20;
            touch(MotionEvent.ACTION_MOVE, y);
        }
        touch(MotionEvent.ACTION_UP, y);
        settle();
        assertTrue(panel.isExpanded());
        assertEquals(0, sheet.getTop());

        panel.collapsePanel();
        settle();
        assertFalse(panel.isExpanded());
        assertEquals(collapsedTop, sheet.getTop());
        // No anchored call: the panel goes straight between collapsed and expanded.
        assertEquals(List.of("expanded", "collapsed"), states);
    }

    private void touch(int action, float y) {
        // Advancing the clock 10 ms before each event spaces out the event times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 200, y, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Nothing draws here, so the settling animation is stepped by hand. */
    private void settle() {
        // 100 frames of 16 ms, about 1.6 s, with computeScroll advancing the scroller after each
        // one.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }
}
