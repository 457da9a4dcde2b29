/*
 * Draws a three-point stroke path whose middle point moves with a stored fraction. setFraction
 * clamps the fraction, stores it and asks for a redraw. onDraw builds the path again each time
 * from the padded size.
 */
package com.master.pkmaster.view.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A chevron that turns between pointing down (fraction 0) and pointing up (fraction 1); in
 * between the tip moves through a flat line. VerticalSlidingPanel reports 1 when collapsed, so a
 * collapsed panel shows the arrow up. It is white, for the coloured panel header.
 */
public class ExpandIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Starts at 1, the up arrow.
     */
    private float fraction = 1f;

    public ExpandIconView(Context context) {
        this(context, null);
    }

    public ExpandIconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * @param fraction 0 points the arrow down, 1 points it up; values outside are clamped
     * @param animate  not read: the arrow turns at once
     */
    public void setFraction(float fraction, boolean animate) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp is the wanted size in both directions; resolveSize lets the parent's spec limit
        // it.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller side keeps the arrow's shape in a view that is not square.
        float side = Math.min(w, h);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float halfWidth = side * 0.4f;
        // The tip sits a quarter of the side below the wings at 0 and above them at 1.
        float tipOffset = side * 0.25f * (1f - 2f * fraction);
        path.reset();
        // Example: side 48 puts the wings 19.2 px either side of centre; at fraction 0 the offset
        // is 12, so the wings sit 6 px above centre and the tip 6 px below; at 0.5 the offset is 0
        // and the line is flat.
        path.moveTo(cx - halfWidth, cy - tipOffset / 2f);
        path.lineTo(cx, cy + tipOffset / 2f);
        path.lineTo(cx + halfWidth, cy - tipOffset / 2f);
        canvas.drawPath(path, paint);
    }
}
