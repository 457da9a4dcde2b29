/*
 * Paints the label's text through a horizontal LinearGradient with the text colour at both ends
 * and the reflection colour in the middle. On every draw a translation matrix shifts it to
 * gradientX. The gradient is built lazily in onDraw and cached. Changing the reflection colour or
 * the view size drops it, so the next draw rebuilds it for the new colour or width. setShimmering
 * is package-private and decides whether the paint carries the shader at all.
 */
package com.master.pkmaster.view.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label whose text carries a band of the reflection colour at gradientX (px from the left edge)
 * while a ShimmerAnimator runs it.
 */
public class ShimmerTextView extends TextView {
    private final Matrix gradientMatrix = new Matrix();
    private LinearGradient gradient;
    private int reflectionColor = 0xFFFFFFFF;
    private float gradientX;
    private boolean shimmering;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReflectionColor(int reflectionColor) {
        this.reflectionColor = reflectionColor;
        gradient = null;
        invalidate();
    }

    public void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        invalidate();
    }

    void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of 0 (not laid out yet) leaves the text plain, because the band would have no
        // size.
        if (shimmering && getWidth() > 0) {
            if (gradient == null) {
                // A band one third of the width wide, centred on x = 0 before it is moved.
                int textColor = getCurrentTextColor();
                float half = getWidth() / 6f;
                // CLAMP extends the end colours, so all text outside the band keeps the text
                // colour. The text colour is read only when the gradient is built.
                gradient = new LinearGradient(-half, 0, half, 0,
                        new int[]{textColor, reflectionColor, textColor}, new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP);
            }
            gradientMatrix.setTranslate(gradientX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            // Clearing the shader returns the text to its plain colour once shimmering stops.
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
