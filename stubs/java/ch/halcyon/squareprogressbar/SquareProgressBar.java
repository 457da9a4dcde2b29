/*
 * Small working replacement for the SquareProgressBar library (not served here): an ImageView
 * framed by a square outline that fills clockwise from the top centre with the progress (0-100),
 * with an optional percent text, and an image that fades in with the progress when opacity is on.
 */
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SquareProgressBar extends RelativeLayout {
    private final ImageView imageView;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;
    private float widthPx;
    private boolean opacity;
    private boolean showProgress;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.GREEN);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setWidth(10);
        setWillNotDraw(false);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** Colour of the bar, given as a colour resource. */
    public void setHoloColor(int colorResource) {
        barPaint.setColor(getResources().getColor(colorResource));
        invalidate();
    }

    /** Width of the bar in dp; the image sits inside it. */
    public void setWidth(int widthDp) {
        widthPx = widthDp * getResources().getDisplayMetrics().density;
        barPaint.setStrokeWidth(widthPx);
        int padding = Math.round(widthPx);
        imageView.setPadding(padding, padding, padding, padding);
        invalidate();
    }

    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        updateOpacity();
        invalidate();
    }

    /** When on, the image is faded while the progress is low and fully shown at 100. */
    public void setOpacity(boolean opacity) {
        this.opacity = opacity;
        updateOpacity();
        invalidate();
    }

    /** When on, the percent is written in the middle. */
    public void showProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    private void updateOpacity() {
        imageView.setAlpha(opacity ? (float) (0.2 + 0.8 * progress / 100) : 1f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float half = widthPx / 2;
        float w = getWidth() - half;
        float h = getHeight() - half;
        Path outline = new Path();
        outline.moveTo(getWidth() / 2f, half);
        outline.lineTo(w, half);
        outline.lineTo(w, h);
        outline.lineTo(half, h);
        outline.lineTo(half, half);
        outline.close();
        PathMeasure measure = new PathMeasure(outline, true);
        Path done = new Path();
        measure.getSegment(0, (float) (measure.getLength() * progress / 100), done, true);
        canvas.drawPath(done, barPaint);
        if (showProgress) {
            canvas.drawText(Math.round(progress) + "%", getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }
}
