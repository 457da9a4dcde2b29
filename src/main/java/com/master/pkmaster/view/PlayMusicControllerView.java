/*
 * A two-handle range selector over a track, drawn as a bar with a play marker. setDuration stores
 * the length and the limit and calls reset, which puts the handles at the ends and reports both
 * times. After that, touches drive the handles: ACTION_DOWN picks the nearer handle and pauses the
 * player through the listener. Each move turns the finger's x into a time with xToTime and passes
 * it through moveHandle's clamps, and lifting the finger asks the listener to play. timeToX and
 * xToTime map time and pixels linearly through the shared trackLeft and trackWidth, and
 * setPlayProgress feeds the marker, possibly from another thread.
 */
package com.master.pkmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A range over the track: a bar from 0 to the duration with a start handle, an end handle and the
 * play position. setDuration and reset make the range the whole track (at most maxLength long)
 * and report its start and end. Dragging a handle pauses the player, reports the handle's new
 * time while it moves, and plays again from the start when let go.
 */
public class PlayMusicControllerView extends View {

    public interface PlayerControllerListener {
        void onStartTimeChanged(long time);

        void onEndTimeChanged(long time);

        void onControllerPlay();

        void onControllerPause();
    }

    /**
     * Which handle the current gesture moves; NONE between gestures.
     */
    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private PlayerControllerListener listener;
    private long duration;
    private long maxLength;
    private long startTime;
    private long endTime;
    /** Written by the player's polling thread. */
    private volatile int playProgress;
    private int dragging = NONE;

    public PlayMusicControllerView(Context context) {
        this(context, null);
    }

    public PlayMusicControllerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // density turns the dp sizes used for strokes, handles, touch reach and height into
        // pixels.
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        rangePaint.setStrokeWidth(4 * density);
        handlePaint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
        playPaint.setColor(Color.DKGRAY);
        playPaint.setStrokeWidth(2 * density);
    }

    public void setOnMusicPlayControllerListener(PlayerControllerListener listener) {
        this.listener = listener;
    }

    /**
     * @param duration  length of the track in ms
     * @param maxLength longest range that may be chosen, in ms
     */
    public void setDuration(long duration, long maxLength) {
        this.duration = Math.max(0, duration);
        // A maxLength of 0 or less means no limit beyond the track: a duration of 60000 with
        // maxLength 0 gives a limit of 60000.
        this.maxLength = maxLength > 0 ? maxLength : this.duration;
        reset();
    }

    /** Range back to the whole track (up to maxLength) and the play position to 0; reports both ends. */
    public void reset() {
        dragging = NONE;
        playProgress = 0;
        startTime = 0;
        // Example: a 60000 ms track with maxLength 15000 starts with the range 0..15000.
        endTime = Math.min(duration, maxLength);
        // Both ends are reported even when unchanged, so the listener starts in step with the
        // view.
        if (listener != null) {
            listener.onStartTimeChanged(startTime);
            listener.onEndTimeChanged(endTime);
        }
        invalidate();
    }

    /** May be called from any thread. */
    public void setPlayProgress(int progress) {
        playProgress = progress;
        // postInvalidate rather than invalidate, because the caller may be off the UI thread.
        postInvalidate();
    }

    private float handleRadius() {
        // The handle radius is 10 dp, shrunk to half the view height so the circles fit; the track
        // is inset by it on both sides so handles at 0 and at duration stay inside the view.
        return Math.min(10 * density, getHeight() / 2f);
    }

    private float trackLeft() {
        return getPaddingLeft() + handleRadius();
    }

    private float trackWidth() {
        // At least 1 px, so xToTime never divides by zero on a narrow view.
        return Math.max(1f, getWidth() - getPaddingRight() - handleRadius() - trackLeft());
    }

    private float timeToX(long time) {
        // Example: trackLeft 20, trackWidth 260 and duration 60000 map time 30000 to 20 + 260 *
        // 0.5 = 150. A zero duration pins every time to the left end.
        return duration > 0 ? trackLeft() + trackWidth() * time / duration : trackLeft();
    }

    private long xToTime(float x) {
        // Clamping the fraction to 0..1 keeps dragged times within 0..duration even when the
        // finger leaves the track.
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / trackWidth()));
        return Math.round((double) fraction * duration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp plus vertical padding is the wanted height; resolveSize lets an exact or smaller
        // parent spec win.
        int height = (int) (40 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical centre of the padded area, shared by the bar, the marker and both handles.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float startX = timeToX(startTime);
        float endX = timeToX(endTime);
        float radius = handleRadius();
        canvas.drawLine(trackLeft(), cy, trackLeft() + trackWidth(), cy, trackPaint);
        canvas.drawLine(startX, cy, endX, cy, rangePaint);
        // playProgress is clamped so a negative position, or one past the track end, stays on the
        // bar.
        float playX = timeToX(Math.max(0, Math.min(playProgress, duration)));
        canvas.drawLine(playX, cy - 1.5f * radius, playX, cy + 1.5f * radius, playPaint);
        canvas.drawCircle(startX, cy, radius, handlePaint);
        canvas.drawCircle(endX, cy, radius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views; with no duration there is nothing to
        // drag.
        if (!isEnabled() || duration <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - timeToX(startTime));
                float toEnd = Math.abs(x - timeToX(endTime));
                float reach = 24 * density;
                // A touch more than 24 dp from both handles is not taken.
                if (Math.min(toStart, toEnd) > reach) {
                    return false;
                }
                // When the handles overlap, the one that can still move in the touched direction wins.
                dragging = toStart < toEnd || (toStart == toEnd && x < timeToX(startTime)) ? START : END;
                // Stops a scrolling parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onControllerPause();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // moveHandle ignores the time when no handle is being dragged.
                moveHandle(xToTime(x));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before play, so the listener resumes from the last
                // reported start.
                if (dragging != NONE) {
                    moveHandle(xToTime(x));
                    dragging = NONE;
                    if (listener != null) {
                        listener.onControllerPlay();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Keeps start <= end and the range no longer than maxLength. */
    private void moveHandle(long time) {
        if (dragging == START) {
            // The start stays between endTime - maxLength and endTime. Example: end 40000,
            // maxLength 30000 and a finger at 5000 give max(5000, 10000) = 10000.
            long start = Math.max(Math.min(time, endTime), endTime - maxLength);
            if (start != startTime) {
                startTime = start;
                if (listener != null) {
                    listener.onStartTimeChanged(startTime);
                }
            }
        } else if (dragging == END) {
            // The end stays between startTime and startTime + maxLength; the listener hears only
            // real changes.
            long end = Math.min(Math.max(time, startTime), startTime + maxLength);
            if (end != endTime) {
                endTime = end;
                if (listener != null) {
                    listener.onEndTimeChanged(endTime);
                }
            }
        }
        invalidate();
    }
}
