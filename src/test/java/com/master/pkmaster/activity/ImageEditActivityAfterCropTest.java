/*
 * Tests the reorder grid that opens after cropping. Its data is MyApplication.cropPathMap, a
 * static list of CropItem that pairs an original path with a crop, together with the application's
 * selected images. Both lists and UnityPlayer.MESSAGES are cleared before each test.
 * pickAndCropThree uses the picker helpers from ImageSelectionActivityTest to select three images
 * and record one crop for each. The reorder screen is then built over that state. The tests check
 * that a long-press drag swaps cells and keeps the selection aligned, that remove acts on a row's
 * current item, that two cells is the floor, and that Done sends the new order and closes the
 * picker.
 */
package com.master.pkmaster.activity;

import static com.master.pkmaster.activity.ImageSelectionActivityTest.idle;
import static com.master.pkmaster.activity.ImageSelectionActivityTest.photo;
import static com.master.pkmaster.activity.ImageSelectionActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.SelectedImageAdapter;
import com.master.pkmaster.model.CropItem;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The reorder screen that the crop screens open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityAfterCropTest {

    @Before
    public void setUp() {
        UnityPlayer.MESSAGES.clear();
        // The crop list is static, so crops from an earlier test would show up in this grid.
        MyApplication.cropPathMap.clear();
        // The selection lives on the application object; clearing it keeps the picker from
        // starting with earlier picks.
        MyApplication.getInstance().getSelectedImages().clear();
    }

    /**
     * Sends one single-pointer event with no meta state straight to the view. It then recycles the
     * event so it goes back to the MotionEvent pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Gathers getPath() of every crop item in list order, so comparing lists also checks order.
     */
    private static List<String> crops() {
        List<String> paths = new ArrayList<>();
        for (CropItem item : MyApplication.cropPathMap) {
            paths.add(item.getPath());
        }
        return paths;
    }

    /** The picker has three images picked and cropped. */
    private static ImageSelectionActivity pickAndCropThree() throws Exception {
        // All three files share one folder, so they end up in a single album.
        ImageSelectionActivityTest.mediaStore(photo("Pictures/Holiday/a1.jpg"), photo("Pictures/Holiday/a2.jpg"), photo("Pictures/Holiday/a3.jpg"));
        ImageSelectionActivity picker = ImageSelectionActivityTest.startPicker(new Intent().putExtra("NoOfImages", 3));
        // Album 0 is the only album; its images are tapped at rows 0, 1 and 2, and this sets the
        // selection order.
        ImageSelectionActivityTest.pick(picker, 0, 0, 1, 2);
        for (int i = 0; i < 3; i++) {
            // Each crop is paired with the i-th selected image, so the crop list starts out in
            // selection order.
            String original = MyApplication.getInstance().getSelectedImages().get(i).path;
            MyApplication.cropPathMap.add(new CropItem(original, photo("crops/" + i + ".jpg")));
        }
        return picker;
    }

    @Test
    public void dragSwapsTwoCropsRemoveTakesOneOutAndDoneSendsTheOrder() throws Exception {
        ImageSelectionActivity picker = pickAndCropThree();
        List<String> before = crops();
        ImageEditActivityAfterCrop reorder = Robolectric.buildActivity(ImageEditActivityAfterCrop.class).setup().get();
        View root = reorder.getWindow().getDecorView();
        View grid = reorder.findViewById(R.id.rvVideoAlbum);
        View first = row(root, R.id.rvVideoAlbum, 0);
        View second = row(root, R.id.rvVideoAlbum, 1);

        // Long press on the first cell, then drag it over the second.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // Advancing 700 ms without moving passes the long-press timeout, so the grid starts a
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The last move lands 20 px past the second cell's left edge. With cells 200 px apart, for
        // example, the step is 220 / 5 = 44 and the finger ends at x + 220.
        float step = (second.getLeft() - first.getLeft() + 20) / 5f;
        for (int i = 1; i <= 5; i++) {
            touch(grid, MotionEvent.ACTION_MOVE, x + step * i, y);
            // Idling between moves lets the drag handling react to each position before the next
            // one.
            idle();
        }
        touch(grid, MotionEvent.ACTION_UP, x + step * 5, y);
        // This gives the drop and its animation time to settle before the order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Only the first two crops traded places; the third is untouched.
        assertEquals(Arrays.asList(before.get(1), before.get(0), before.get(2)), crops());
        // The selected images were reordered too: slot 0 of both lists still names the same
        // original.
        assertEquals(MyApplication.cropPathMap.get(0).getOriginalPath(), MyApplication.getInstance().getSelectedImages().get(0).path);

        // This removes the third cell; it was not part of the swap.
        row(root, R.id.rvVideoAlbum, 2).findViewById(R.id.ivRemove).performClick();
        assertEquals(Arrays.asList(before.get(1), before.get(0)), crops());
        // Two is the least: their remove buttons go.
        assertEquals(View.GONE, row(root, R.id.rvVideoAlbum, 0).findViewById(R.id.ivRemove).getVisibility());

        // Done is a menu item on this screen, not a button.
        shadowOf(reorder).clickMenuItem(R.id.menu_done_swap);
        // The crop paths are sent in the new grid order, joined by "?" and placed after
        // "SelectMusic/GetSelectedImgPath/".
        assertEquals(Collections.singletonList("SelectMusic/GetSelectedImgPath/" + before.get(1) + "?" + before.get(0)), UnityPlayer.MESSAGES);
        assertTrue(reorder.isFinishing());
        // Done also finishes the picker that opened the crop flow, not only this screen.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void removeOnAMovedRowTakesOutThatRowsCrop() throws Exception {
        pickAndCropThree();
        List<String> before = crops();
        ImageEditActivityAfterCrop reorder = Robolectric.buildActivity(ImageEditActivityAfterCrop.class).setup().get();
        RecyclerView grid = reorder.findViewById(R.id.rvVideoAlbum);
        ((SelectedImageAdapter) grid.getAdapter()).swapImages(0, 2);
        // Row 2 now holds the crop that was first, so removing it leaves crops 2 and 1. This shows
        // that remove follows the row's current content, not its starting index.
        row(reorder.getWindow().getDecorView(), R.id.rvVideoAlbum, 2).findViewById(R.id.ivRemove).performClick();
        assertEquals(Arrays.asList(before.get(2), before.get(1)), crops());
    }

    @Test
    public void withNoCropsTheScreenSaysSoAndCloses() {
        // The crop list is empty after setUp, so the screen has nothing to show.
        ImageEditActivityAfterCrop reorder = Robolectric.buildActivity(ImageEditActivityAfterCrop.class).setup().get();
        assertEquals("Album not Created yet!", ShadowToast.getTextOfLatestToast());
        assertTrue(reorder.isFinishing());
    }
}
