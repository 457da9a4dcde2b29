/*
 * Exercises PlayMusicControllerView's listener calls. Setting a duration reports the full range,
 * and dragging the start handle pauses, reports the new start and plays again. Each callback
 * appends a line to calls, so a test compares the whole sequence in order.
 */
package com.master.pkmaster.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayMusicControllerViewTest {
    private final List<String> calls = new ArrayList<>();
    private final PlayMusicControllerView view = new PlayMusicControllerView(RuntimeEnvironment.getApplication());

    {
        // Set in an instance initializer, so each test's fresh view already reports into calls.
        view.setOnMusicPlayControllerListener(new PlayMusicControllerView.PlayerControllerListener() {
            @Override
            public void onStartTimeChanged(long time) {
                calls.add("start " + time);
            }

            @Override
            public void onEndTimeChanged(long time) {
                calls.add("end " + time);
            }

            @Override
            public void onControllerPlay() {
                calls.add("play");
            }

            @Override
            public void onControllerPause() {
                calls.add("pause");
            }
        });
    }

    @Test
    public void settingTheDurationReportsTheWholeTrackAsTheRange() {
        view.setDuration(30000, 30000);
        assertEquals(List.of("start 0", "end 30000"), calls);
    }

    @Test
    public void draggingTheStartHandlePausesReportsTheNewStartAndPlaysFromIt() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        // An exact 400 by 40 px measure and layout give the handles real positions for the
        // touches.
        parent.measure(exact(400), exact(40));
        parent.layout(0, 0, 400, 40);
        view.setDuration(30000, 30000);
        // Drops the two range calls made by setDuration, so only the drag's calls are compared.
        calls.clear();

        // The handles sit at the ends of a 380 px track that starts 10 px in; x = 200 is mid-track.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);

        // (200 - 10) / 380 is 0.5 of the track, and half of 30000 ms is 15000.
        assertEquals(List.of("pause", "start 15000", "play"), calls);
    }

    private static int exact(int px) {
        return android.view.View.MeasureSpec.makeMeasureSpec(px, android.view.View.MeasureSpec.EXACTLY);
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y = 20 is the vertical middle of the 40 px view; the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 20, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool, so each one is recycled after dispatch.
        event.recycle();
    }
}
