/*
 * Loads each picked image in turn and fits a frame of the requested crop shape inside the crop
 * area. One or two fingers move and zoom the image beneath the frame through a single Matrix.
 * Every change to the matrix is followed by keepFrameCovered, so the image always fills the frame.
 * Crop maps the frame back through the inverse matrix to bitmap pixels and hands that area to
 * CropPathProvider. addCrop records the result and then either shows the next image or opens the
 * reorder screen, so showImage, cropCurrent and addCrop cycle once per path.
 */
package com.master.pkmaster.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.io.togoto.imagezoomcrop.demo.CropPathProvider;
import com.master.pkmaster.model.CropItem;

import java.util.regex.Pattern;

/**
 * Manual crop of the picked images, one after another: the image moves and zooms under a fixed
 * frame with the "hw" ({height, width}) ratio, and Crop saves what the frame covers at that size
 * as a CropItem in MyApplication.cropPathMap. After the last image the reorder screen opens.
 */
public class SampleCropActivity extends AppCompatActivity {
    /**
     * Upper zoom bound as a multiple of minScale, so zoom stays between 1x and 5x of the fitted
     * size.
     */
    private static final float MAX_ZOOM = 5.0F;

    private Toolbar toolbar;
    private FrameLayout cropArea;
    private ImageView imageView;
    private View cropFrame;
    private Button btnCrop;
    private CropPathProvider cropPathProvider = new CropPathProvider();
    private String[] paths;
    /**
     * Output size in pixels; only their ratio shapes the frame on screen.
     */
    private int cropHeight, cropWidth;
    /**
     * Index into paths of the image being cropped; it only grows, by one for each addCrop.
     */
    private int current = 0;
    private Bitmap bitmap;
    /**
     * Maps bitmap pixels to view coordinates. frameRect and the touch points are used in the same
     * coordinates, so the image view and crop area are treated as one space.
     */
    private final Matrix matrix = new Matrix();
    private final RectF frameRect = new RectF();
    /**
     * Smallest scale at which the bitmap still covers the whole frame; zoom never goes below it.
     */
    private float minScale;
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    /**
     * Pointer count of the previous event; a move is applied only when the count is unchanged.
     */
    private int lastPointerCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_crop);
        // Published so other code can reach this screen; onDestroy clears it again.
        MyApplication.cropActivity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        cropArea = (FrameLayout) findViewById(R.id.crop_area);
        imageView = (ImageView) findViewById(R.id.iv_crop);
        cropFrame = findViewById(R.id.crop_frame);
        btnCrop = (Button) findViewById(R.id.btn_crop);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pattern.quote makes the separator match literally, even if it holds regex characters.
        paths = getIntent().getStringExtra("path").split(Pattern.quote(MyApplication.pathSeparator));
        // Index 0 is the height and index 1 the width; a missing "hw" extra makes the next lines
        // throw.
        int[] hw = getIntent().getIntArrayExtra("hw");
        cropHeight = hw[0];
        cropWidth = hw[1];

        GradientDrawable border = new GradientDrawable();
        border.setStroke(3, Color.WHITE);
        cropFrame.setBackground(border);

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] values = new float[9];
                matrix.getValues(values);
                // MSCALE_X is the whole zoom, since only uniform scales and translations are ever
                // applied to the matrix.
                float scale = values[Matrix.MSCALE_X];
                // Clamps the new scale to minScale..minScale*MAX_ZOOM and turns it back into a
                // step factor. With minScale 0.5, a current scale of 2.4 and a pinch of 1.1, the
                // 2.64 is clamped to 2.5 and the factor becomes 2.5 / 2.4, about 1.04.
                float factor = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Zooming out around a finger can pull an edge inside the frame, so the image is
                // pushed back.
                keepFrameCovered();
                return true;
            }
        });
        cropArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return dragImage(event);
            }
        });
        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropCurrent();
            }
        });
        // The frame is sized from the crop area, which is measured only after layout.
        cropArea.post(new Runnable() {
            @Override
            public void run() {
                showImage();
            }
        });
    }

    /**
     * Fits the frame into the crop area and shows the current image covering it, centred.
     */
    private void showImage() {
        getSupportActionBar().setTitle("Crop " + (current + 1) + "/" + paths.length);
        // The view lets go of the old bitmap before it is recycled, so it never draws a recycled
        // one.
        if (bitmap != null) {
            imageView.setImageDrawable(null);
            bitmap.recycle();
        }
        bitmap = cropPathProvider.loadBitmap(paths[current], cropWidth, cropHeight);
        // An image that cannot be loaded is recorded with its own path as the crop and skipped, so
        // the run still reaches its end.
        if (bitmap == null) {
            Toast.makeText(this, "Image not supported!", Toast.LENGTH_SHORT).show();
            addCrop(paths[current]);
            return;
        }
        int margin = 24;
        // The frame keeps the crop ratio and fits the area less a 24 px margin on each side. For a
        // 1080x1200 area and a crop 720 wide and 1280 high, the scale is min(1032/720, 1152/1280)
        // = 0.9, giving a 648x1152 frame at left 216, top 24.
        float frameScale = Math.min((cropArea.getWidth() - 2f * margin) / cropWidth, (cropArea.getHeight() - 2f * margin) / cropHeight);
        int frameWidth = Math.round(cropWidth * frameScale);
        int frameHeight = Math.round(cropHeight * frameScale);
        cropFrame.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
        float left = (cropArea.getWidth() - frameWidth) / 2f;
        float top = (cropArea.getHeight() - frameHeight) / 2f;
        frameRect.set(left, top, left + frameWidth, top + frameHeight);

        // The larger ratio makes the image cover the frame in both directions. A 1000x2000 bitmap
        // in that frame takes max(0.648, 0.576) = 0.648, so it is shown 648 wide and 1296 high,
        // overhanging top and bottom.
        minScale = Math.max(frameRect.width() / bitmap.getWidth(), frameRect.height() / bitmap.getHeight());
        matrix.setScale(minScale, minScale);
        // Moves the scaled image so its centre sits on the frame's centre.
        matrix.postTranslate(frameRect.centerX() - bitmap.getWidth() * minScale / 2f, frameRect.centerY() - bitmap.getHeight() * minScale / 2f);
        imageView.setImageBitmap(bitmap);
        imageView.setImageMatrix(matrix);
    }

    /**
     * One finger drags; two also zoom. The drag follows the middle of the fingers, and starts
     * afresh whenever their number changes, so the image does not jump.
     */
    private boolean dragImage(MotionEvent event) {
        if (bitmap == null) {
            // With no image shown, touches are left to other handlers.
            return false;
        }
        // The detector sees every event, including the ones the drag ignores, so it can track the
        // pinch.
        scaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float x = 0, y = 0;
        // Averages all pointers, which gives the midpoint of two fingers, or the single finger
        // itself.
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        // A finger going down or up changes the count, and that event only resets the baseline, so
        // the next move starts from the new midpoint.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepFrameCovered();
        }
        lastX = x;
        lastY = y;
        lastPointerCount = count;
        return true;
    }

    /**
     * Moves the image back where an edge of it has come inside the frame.
     */
    private void keepFrameCovered() {
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // The scale is at least minScale, so the image is never smaller than the frame and at most
        // one of the two opposite sides can be inside it. The shift closes that gap: an image left
        // of 230 against a frame left of 216 gives dx = -14.
        float dx = image.left > frameRect.left ? frameRect.left - image.left
                : image.right < frameRect.right ? frameRect.right - image.right : 0;
        float dy = image.top > frameRect.top ? frameRect.top - image.top
                : image.bottom < frameRect.bottom ? frameRect.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
        // Every change to the matrix reaches the view through here.
        imageView.setImageMatrix(matrix);
    }

    /**
     * Saves what the frame covers, in the image's own pixels, scaled to the crop size.
     */
    private void cropCurrent() {
        if (bitmap == null) {
            return;
        }
        Matrix inverse = new Matrix();
        // The inverse takes view coordinates back to bitmap pixels.
        matrix.invert(inverse);
        RectF source = new RectF(frameRect);
        inverse.mapRect(source);
        Rect area = new Rect();
        source.round(area);
        // Rounding can step a pixel past the bitmap; the intersection keeps the area inside it.
        area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        String cropped = cropPathProvider.saveCrop(bitmap, area, cropWidth, cropHeight);
        // If saving fails, the original path is recorded instead.
        addCrop(cropped != null ? cropped : paths[current]);
    }

    /**
     * Records the crop of the current image and goes on to the next one, or to the reorder
     * screen after the last.
     */
    private void addCrop(String croppedPath) {
        // Items are appended in path order, one per image, so cropPathMap lines up with paths.
        MyApplication.cropPathMap.add(new CropItem(paths[current], croppedPath));
        current++;
        if (current < paths.length) {
            showImage();
        } else {
            startActivity(new Intent(this, ImageEditActivityAfterCrop.class));
            // finish keeps the crop screen out of the back stack once all images are done.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have taken the field, so the field is cleared only while it
        // still refers to this instance.
        if (MyApplication.cropActivity == this) {
            MyApplication.cropActivity = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
