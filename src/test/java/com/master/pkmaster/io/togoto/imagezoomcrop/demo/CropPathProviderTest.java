/*
 * Checks that CropPathProvider crops each of the image paths joined by MyApplication.pathSeparator
 * to the size carried in the starting activity's extras. It records each original and cropped pair
 * in MyApplication.cropPathMap, then starts ImageEditActivityAfterCrop. The test draws a synthetic
 * JPEG into a temporary folder, empties the shared map and starts the crop from a plain
 * Robolectric activity. It polls the main looper until an activity start appears or ten seconds
 * pass, then decodes the first cropped file and samples its columns.
 */
package com.master.pkmaster.io.togoto.imagezoomcrop.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.ImageEditActivityAfterCrop;
import com.master.pkmaster.model.CropItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPathProviderTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so
     * newFile("photo.jpg") never finds a leftover file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 1040 x 640 photo: blue in the middle 520 columns, red at both sides.
     */
    private String picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1040, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // The clip limits the next draw to columns 260 to 779, so the blue band is 520 wide, the
        // crop width asked for, with (1040 - 520) / 2 = 260 red columns on each side.
        canvas.clipRect(260, 0, 780, 640);
        canvas.drawColor(Color.BLUE);
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours bleed a little at the band edges; the pixel check below
            // uses thresholds rather than exact colours.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    @Test
    public void autoCropCutsTheMiddleAtThePickerSizeAndOpensTheReorderScreen() throws Exception {
        // The picker's own extras: crop size 640 high, 520 wide.
        Intent intent = new Intent().putExtra("hight", 640).putExtra("width", 520);
        Activity picker = Robolectric.buildActivity(Activity.class, intent).setup().get();
        String photo = picture();
        // cropPathMap is static and outlives a test, so it is emptied before its entries are
        // counted.
        MyApplication.cropPathMap.clear();

        // The same photo is passed twice, which is why two map entries are expected.
        new CropPathProvider().startCrop(picker, photo + MyApplication.pathSeparator + photo);
        // The crop may finish off the main thread; idling the looper every 10 ms runs posted
        // callbacks, and the 10 s deadline turns a hang into failed assertions instead of a stuck
        // test.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(picker).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // getNextStartedActivity consumes the intent that the loop only peeked at.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ImageEditActivityAfterCrop.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MyApplication.cropPathMap.size());
        CropItem item = MyApplication.cropPathMap.get(0);
        assertEquals(photo, item.getOriginalPath());
        assertTrue(item.getCroppedPath().startsWith(new CropPathProvider().getCropFolderPath()));
        Bitmap cropped = BitmapFactory.decodeFile(item.getCroppedPath());
        assertEquals(520, cropped.getWidth());
        assertEquals(640, cropped.getHeight());
        // If the cut starts at column 260, crop columns 2, 259 and 517 come from source columns
        // 262, 519 and 777, all blue; a cut starting at column 0 would put x = 2 and 259 in red.
        for (int x : new int[]{2, 259, 517}) {
            int pixel = cropped.getPixel(x, 320);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }
    }
}
