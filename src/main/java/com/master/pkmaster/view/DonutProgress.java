/*
 * onDraw reads two values: max, which setMax keeps positive, and progress, which setProgress
 * clamps to 0..max. Both setters call invalidate, so the next frame shows the change. The ring is
 * centred in the largest square that fits inside the padding, and the view is 32 dp when the
 * layout leaves its size free.
 */
package com.master.pkmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max, with the percentage
 * written in its middle.
 */
public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private float progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are in dp scaled by density, e.g. 3 dp is 9 px at density 3.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9 * density);
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, so onDraw never divides by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(float progress) {
        // Clamped against the current max, e.g. 150 with max 100 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width is inset so the ring's outer edge stays inside the square instead
        // of being clipped.
        float inset = ringPaint.getStrokeWidth() / 2f;
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        oval.set(left + inset, top + inset, left + side - inset, top + side - inset);
        canvas.drawOval(oval, ringPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise, e.g. progress 25 of 100 gives 90
        // degrees.
        canvas.drawArc(oval, -90f, 360f * progress / max, false, progressPaint);
        // Shifts the baseline by half of ascent plus descent so the text sits centred vertically.
        float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // The percentage is truncated, e.g. 33.9 of 100 shows 33%.
        canvas.drawText((int) (100 * progress / max) + "%", oval.centerX(), baseline, textPaint);
    }
}
