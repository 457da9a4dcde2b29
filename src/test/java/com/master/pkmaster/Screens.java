/*
 * Static helpers for Robolectric runs. They wait for main-looper results, draw a view tree into a
 * PNG file, pick one service's start out of the recorded starts, and print a view tree as indented
 * text. None keeps state of its own; each reads the state of the view or application passed in.
 */
package com.master.pkmaster;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers shared by the tests and the host launcher. */
public final class Screens {
    private Screens() {}

    /** Glide decodes on its own threads and posts the result to the (paused) main looper. */
    public static void awaitDrawable(ImageView image) throws InterruptedException {
        // Ten-second deadline. On timeout the method returns without failing, so the caller must
        // check the drawable itself.
        long end = System.currentTimeMillis() + 10_000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            // Idling runs results already posted. The short sleep gives the decoding threads time
            // to post the next one.
            Thread.sleep(20);
        }
    }

    /** Draws a view (normally the decor view) into a bitmap and writes it as PNG. */
    public static File savePng(View view, String path) throws IOException {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        // Creates missing folders such as target/host, so the output stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The next start of the given service, skipping other services' starts; null when there is none. */
    public static Intent nextStart(Application app, Class<?> service) {
        // Each call removes the next recorded start. Starts of other services skipped here are
        // gone for later calls.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Text dump of a view tree: class, id, bounds, text. */
    public static String dump(View view, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids without a resource entry, such as generated ones, throw and fall back to
                // hex.
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                sb.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        // Produces a line such as: TextView #tvTitle [0,56 320x48] "Hi". Left and top are relative
        // to the parent.
        sb.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) sb.append(" (not visible)");
        if (view instanceof TextView) sb.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ImageView) sb.append(" drawable=").append(((ImageView) view).getDrawable());
        sb.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children follow in child order, two spaces further in.
            for (int i = 0; i < group.getChildCount(); i++) sb.append(dump(group.getChildAt(i), indent + "  "));
        }
        return sb.toString();
    }
}
