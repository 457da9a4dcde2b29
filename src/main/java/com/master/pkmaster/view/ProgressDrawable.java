/*
 * Draws an image centred in a ring of dashes whose lit part follows the Drawable level. radius and
 * strokeWidth set the intrinsic size, but draw shrinks the ring to fit the bounds it is given.
 * Each setter updates the paints or fields and calls invalidateSelf so the host redraws. Alpha and
 * colour filters pass to both paints and to the image.
 */
package com.master.pkmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * An image inside a ring of dashes; the dashes fill clockwise from the top with the level
 * (0..10000 = 0..100 %). The ring stands still: "animated" is taken and not read.
 */
public class ProgressDrawable extends Drawable {
    private final Drawable image;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Rect imageBounds = new Rect();
    private float strokeWidth = 10f;
    private float radius = 100f;
    private int dashCount = 12;

    public ProgressDrawable(Context context, @DrawableRes int imageRes, boolean animated) {
        this.image = ContextCompat.getDrawable(context, imageRes);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        // Applies the default stroke to both paints; later calls to setStrokeWidth keep the two
        // equal.
        setStrokeWidth(strokeWidth);
    }

    public void setAnimated(boolean animated) {
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setDashCount(int dashCount) {
        // At least one dash, since draw divides 360 by the count.
        this.dashCount = Math.max(1, dashCount);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells the Drawable machinery that the look changed with the level.
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        // Example: radius 100 and stroke 10 give a 220 px square.
        return (int) (2 * (radius + strokeWidth));
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on the circle, so half of it is kept inside the bounds. Example:
        // 100x100 bounds, stroke 10 and radius 100 give r = min(100, 50 - 5) = 45.
        float r = Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2f - strokeWidth / 2f);
        if (r <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (image != null) {
            // The image square sits inside the ring: r 45 and stroke 10 give half = (int) (35 *
            // 0.7) = 24, a 48 px square.
            int half = (int) ((r - strokeWidth) * 0.7f);
            imageBounds.set((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            image.setBounds(imageBounds);
            image.draw(canvas);
        }
        // Each dash covers 70 % of its step, leaving a gap. Example: 12 dashes give a 30 degree
        // step and 21 degree dashes; level 1000 means 36 degrees, so dash 0 is lit fully and dash
        // 1, starting at 30, for 6 degrees.
        float filled = 360f * getLevel() / 10000f;
        float step = 360f / dashCount;
        float dash = step * 0.7f;
        for (int i = 0; i < dashCount; i++) {
            float start = i * step;
            // -90 puts angle 0 at the top; drawArc angles grow clockwise.
            float startAngle = -90f + start;
            canvas.drawArc(oval, startAngle, dash, false, trackPaint);
            if (filled > start) {
                canvas.drawArc(oval, startAngle, Math.min(dash, filled - start), false, progressPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Keeps the track's 0x55 share of the given alpha: alpha 128 gives 128 * 85 / 255 = 42.
        trackPaint.setAlpha(alpha * 0x55 / 255);
        progressPaint.setAlpha(alpha);
        if (image != null) {
            image.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        if (image != null) {
            image.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
