/*
 * Tests the photo picker. It reads images from the media store, groups them into albums, lets the
 * user pick up to NoOfImages, and on Done either crops the picks or hands the crop paths to Unity.
 * Here the media store is the Media provider, which is filled from static FILES. photo writes real
 * JPEG files; mediaStore registers the provider and reloads the gallery; startPicker waits for the
 * album list that a worker thread posts; row and pick tap through RecyclerViews.
 * ImageEditActivityAfterCropTest reuses these helpers. setUp clears the crop list, the selection
 * and the Unity messages; mediaStore replaces FILES.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.QueryOnlyProvider;
import com.master.pkmaster.R;
import com.master.pkmaster.io.togoto.imagezoomcrop.demo.CropPathProvider;
import com.master.pkmaster.model.CropItem;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The photo picker as Unity starts it, over images in the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectionActivityTest {
    private MyApplication app;

    /** The media store's images: a row per file, its folder as the bucket, newest path first. */
    public static class Media extends QueryOnlyProvider {
        /**
         * Static, so each call to mediaStore replaces its contents before the gallery reloads.
         */
        static final List<String> FILES = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, so every column the app
            // asks for gets an answer.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> files = new ArrayList<>(FILES);
            // Paths are sorted in reverse string order: a1, a2, a3 come back as a3, a2, a1.
            Collections.sort(files, Collections.reverseOrder());
            for (String path : files) {
                // The parent folder becomes the bucket, so files in one folder form one album.
                File folder = new File(path).getParentFile();
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // DATA gets the path. BUCKET_ID gets the hash of the folder path, so one
                    // folder always has one id. BUCKET_DISPLAY_NAME gets the folder name, e.g.
                    // "Holiday". Any other column gets the row's index in the sorted list.
                    row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? path
                            : projection[i].equals(MediaStore.MediaColumns.BUCKET_ID) ? String.valueOf(folder.getPath().hashCode())
                            : projection[i].equals(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME) ? folder.getName() : files.indexOf(path);
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // The test application is MyApplication, so this cast reaches the shared selection.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        UnityPlayer.MESSAGES.clear();
        MyApplication.cropPathMap.clear();
        app.getSelectedImages().clear();
    }

    /** A 300 x 200 picture at this path under external storage (or at an absolute path). */
    static String photo(String path) throws Exception {
        // A path starting with "/" is used as it is; any other path goes under external storage.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        // The folders are created first so that the stream can open the file.
        file.getParentFile().mkdirs();
        // A solid 300 x 200 image, so decoders and croppers have real pixels and size.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is always JPEG, whatever extension the path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A camera photo (the DCIM folder is not under external storage here). */
    static String cameraPhoto() throws Exception {
        return photo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/c1.jpg");
    }

    /** Puts the files in the media store and reloads the gallery, as the app does on start. */
    static void mediaStore(String... paths) {
        // Registering under MediaStore.AUTHORITY sends the app's media store queries to Media.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        Media.FILES.clear();
        Media.FILES.addAll(Arrays.asList(paths));
        MyApplication.getInstance().resetGallery();
    }

    static void idle() {
        // Advances the main looper by 20 ms and runs whatever was posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts the picker; its views are set up from a worker thread's post. */
    static ImageSelectionActivity startPicker(Intent intent) throws Exception {
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, intent).setup().get();
        RecyclerView albums = picker.findViewById(R.id.rvAlbum);
        // Polls up to 500 times, about 5 s: each sleep gives the worker real time, and idle runs
        // the post that sets the album adapter. The loop ends early if the picker finishes, as it
        // does when there are no images.
        for (int i = 0; i < 500 && albums.getAdapter() == null && !picker.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // One more idle lays out the lists that the adapter just filled.
        idle();
        return picker;
    }

    static View row(View root, int list, int position) {
        RecyclerView recycler = root.findViewById(list);
        idle();
        // findViewHolderForAdapterPosition returns null when a position is not laid out yet; the
        // idle before it lets pending layout run.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String counter(ImageSelectionActivity picker) {
        return ((TextView) picker.findViewById(R.id.tvCounter)).getText().toString();
    }

    private static View root(ImageSelectionActivity picker) {
        return picker.getWindow().getDecorView();
    }

    private static List<String> albumNames(ImageSelectionActivity picker) {
        RecyclerView albums = picker.findViewById(R.id.rvAlbum);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(root(picker), R.id.rvAlbum, i).findViewById(R.id.textView1)).getText().toString());
        }
        return names;
    }

    /** Taps the album and then the given images of it. */
    static void pick(ImageSelectionActivity picker, int album, int... images) {
        // Tapping an album row's clickableView fills rvImageAlbum with that album's images.
        row(root(picker), R.id.rvAlbum, album).findViewById(R.id.clickableView).performClick();
        for (int image : images) {
            // Image rows are tapped in the given order, and that order is the selection order.
            row(root(picker), R.id.rvImageAlbum, image).performClick();
        }
        idle();
    }

    @Test
    public void picksPhotosFromTheAlbumsUpToTheLimit() throws Exception {
        String a1 = photo("Pictures/Holiday/a1.jpg");
        String a2 = photo("Pictures/Holiday/a2.jpg");
        // The mix covers the Camera, Xender and WhatsApp folders, a .gif album and a file in the
        // crop folder.
        mediaStore(a1, a2, cameraPhoto(), photo("Xender/image/x1.jpg"), photo("WhatsApp/Media/WhatsApp Images/w1.jpg"),
                photo("Pictures/Fun/g1.gif"), photo(new CropPathProvider().getCropFolderPath() + "crop_1.jpg"));
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 2));

        // Camera, WhatsApp and Xender first; no gif album, no crops.
        assertEquals(Arrays.asList("Camera", "WhatsApp Images", "image", "Holiday"), albumNames(picker));
        // The counter reads picked/limit.
        assertEquals("0/2", counter(picker));

        // Album 3 is Holiday, whose rows are a2, a1. Tapping 1 then 0 picks a1 first, then a2.
        pick(picker, 3, 1, 0);
        RecyclerView grid = picker.findViewById(R.id.rvImageAlbum);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("2/2", counter(picker));
        assertEquals(Arrays.asList(a1, a2), Arrays.asList(app.getSelectedImages().get(0).path, app.getSelectedImages().get(1).path));
        // a1, on row 1, shows "1": its place in the selection order.
        assertEquals("1", ((TextView) row(root(picker), R.id.rvImageAlbum, 1).findViewById(R.id.tvSelected)).getText().toString());
        // The selected strip shows the second pick at slot 1.
        assertEquals(View.VISIBLE, row(root(picker), R.id.rvSelectedImagesList, 1).getVisibility());
        // The slot at index 2, beyond the two picks, exists but is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(root(picker), R.id.rvSelectedImagesList, 2).getVisibility());

        // Over the limit: nothing more is taken.
        pick(picker, 0, 0);
        // Once at the limit, a further tap adds nothing; the toast below reports the count
        // instead.
        assertEquals("2/2", counter(picker));
        assertEquals("Selected : 2 Image", ShadowToast.getTextOfLatestToast());

        // Tapping a selected image again, or its remove button on the strip, unselects it.
        pick(picker, 3, 1);
        // Tapping a1 again removes only that pick.
        assertEquals("1/2", counter(picker));
        // The strip's remove button drops the last remaining pick.
        row(root(picker), R.id.rvSelectedImagesList, 0).findViewById(R.id.ivRemove).performClick();
        assertEquals("0/2", counter(picker));

        pick(picker, 0, 0);
        // Clear empties the selection itself, not just the counter.
        picker.findViewById(R.id.btnClear).performClick();
        assertEquals("0/2", counter(picker));
        assertTrue(app.getSelectedImages().isEmpty());

        // With nothing picked, Done only shows a toast and the screen stays open.
        picker.findViewById(R.id.btnDone).performClick();
        assertEquals("Please Select Image!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    /**
     * Sends 12 events at x = 20: DOWN, ten MOVEs, then UP at the end point. y covers one tenth of
     * the distance per step; dragging from 500 to 40, for example, moves 46 px per step. The 100
     * computeScroll calls, each followed by 16 ms of looper time, let the panel's settle scroll
     * finish.
     */
    private static void drag(View panel, float from, float to) {
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, 20, from + (to - from) * Math.min(i, 10) / 10, 0);
            panel.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        for (int i = 0; i < 100; i++) {
            panel.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theSelectedPanelSlidesUpAndBackClosesItThenTellsUnity() throws Exception {
        mediaStore(cameraPhoto());
        // isFromVideoPreview is passed as 1 for this run.
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 5).putExtra("isFromVideoPreview", 1));
        View panel = picker.findViewById(R.id.overview_panel);
        View header = picker.findViewById(R.id.settings_pane_header);
        int[] at = new int[2];
        // at[1] is the header's top edge in window coordinates; the drag starts 20 px below it.
        header.getLocationInWindow(at);

        drag(panel, at[1] + 20, 40);
        // With the panel pulled up, the home panel is GONE and the empty-list view is shown.
        assertEquals(View.GONE, picker.findViewById(R.id.default_home_screen_panel).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.list_empty).getVisibility());
        // The first back only closes the open panel, so Unity hears nothing yet.
        picker.onBackPressed();
        for (int i = 0; i < 100; i++) {
            panel.computeScroll();
            idle();
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.default_home_screen_panel).getVisibility());
        assertTrue(UnityPlayer.MESSAGES.isEmpty());

        // With the panel closed, back tells Unity to return to the main scene and finishes the
        // picker.
        picker.onBackPressed();
        assertEquals(Collections.singletonList("SelectMusic/BackToMainScene/"), UnityPlayer.MESSAGES);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void withNoImagesTheScreenSaysSoAndClosesTellingUnity() throws Exception {
        // The provider has no rows, so the gallery is empty.
        mediaStore();
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 5));
        assertEquals("No Images Found!", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // On no images, Unity is sent GetNullSong.
        assertEquals(Collections.singletonList("SelectMusic/GetNullSong/"), UnityPlayer.MESSAGES);
    }

    @Test
    public void albumsPinnedByAnEarlierLoadGoWhenTheirImagesAreGone() throws Exception {
        String other = photo("Pictures/Holiday/a1.jpg");
        // The first load holds Camera and WhatsApp albums; the second load must drop them, leaving
        // only Holiday.
        mediaStore(other, cameraPhoto(), photo("WhatsApp/Media/WhatsApp Images/w1.jpg"));
        mediaStore(other);
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 5));
        assertEquals(Collections.singletonList("Holiday"), albumNames(picker));
    }

    @Test
    public void manualCropCropsEachImageInTurnThenOpensTheReorderScreen() throws Exception {
        String a1 = photo("Pictures/Holiday/a1.jpg");
        String a2 = photo("Pictures/Holiday/a2.jpg");
        mediaStore(a1, a2);
        // The limit is 50, with a target crop height of 64 ("hight") and width of 52.
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 50).putExtra("hight", 64).putExtra("width", 52));
        pick(picker, 0, 0, 1);
        assertEquals("2", counter(picker));

        picker.findViewById(R.id.btnDone).performClick();
        // Done with uncropped picks first shows a dialog that offers manual crop.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnManualCropDialog).performClick();
        Intent crop = shadowOf(picker).getNextStartedActivity();
        assertEquals(SampleCropActivity.class.getName(), crop.getComponent().getClassName());

        // The crop screen runs on exactly the intent that the picker started.
        SampleCropActivity cropper = Robolectric.buildActivity(SampleCropActivity.class, crop).setup().get();
        idle();
        // One crop click for each picked image, in turn.
        for (int i = 0; i < 2; i++) {
            cropper.findViewById(R.id.btn_crop).performClick();
            idle();
        }
        // After the last crop, the crop screen opens the reorder screen.
        Intent reorder = shadowOf(cropper).getNextStartedActivity();
        assertEquals(ImageEditActivityAfterCrop.class.getName(), reorder.getComponent().getClassName());
        assertEquals(2, MyApplication.cropPathMap.size());
        for (int i = 0; i < 2; i++) {
            CropItem item = MyApplication.cropPathMap.get(i);
            assertEquals(app.getSelectedImages().get(i).path, item.getOriginalPath());
            Bitmap cropped = BitmapFactory.decodeFile(item.getCroppedPath());
            // Each crop matches the width and hight extras: 52 x 64.
            assertEquals(52, cropped.getWidth());
            assertEquals(64, cropped.getHeight());
        }

        // Back on the picker every picked image has its crop: Done hands them to Unity.
        picker.findViewById(R.id.btnDone).performClick();
        // Both picks now have crops, so Done sends their cropped paths, joined by "?", in crop
        // list order.
        assertEquals(Collections.singletonList("SelectMusic/GetSelectedImgPath/" + MyApplication.cropPathMap.get(0).getCroppedPath()
                + "?" + MyApplication.cropPathMap.get(1).getCroppedPath()), UnityPlayer.MESSAGES);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void doneKeepsTheCropsOfPickedImagesAndCropsOnlyTheRest() throws Exception {
        String a1 = photo("Pictures/Holiday/a1.jpg");
        String a2 = photo("Pictures/Holiday/a2.jpg");
        String a3 = photo("Pictures/Holiday/a3.jpg");
        mediaStore(a1, a2, a3);
        ImageSelectionActivity picker = startPicker(new Intent().putExtra("NoOfImages", 3));
        // Rows run a3, a2, a1, so rows 0 and 1 pick a3 and a2.
        pick(picker, 0, 0, 1);
        // Rows run a3, a2, a1: a3 was cropped before, and so was a1, which is no longer picked.
        MyApplication.cropPathMap.add(new CropItem(a1, "/c/a1.jpg"));
        MyApplication.cropPathMap.add(new CropItem(a3, "/c/a3.jpg"));

        // a2 has no crop, so Done opens the crop screen for it.
        picker.findViewById(R.id.btnDone).performClick();
        Intent crop = shadowOf(picker).getNextStartedActivity();
        assertNotNull(crop);
        assertEquals(a2, crop.getStringExtra("path"));
        // With no size extras given, hw carries 640 first and 520 second.
        assertEquals(Arrays.asList(640, 520), Arrays.asList(crop.getIntArrayExtra("hw")[0], crop.getIntArrayExtra("hw")[1]));
        // a1's crop is dropped because a1 is no longer picked, while a3's crop is kept.
        assertEquals(1, MyApplication.cropPathMap.size());
        assertEquals("/c/a3.jpg", MyApplication.cropPathMap.get(0).getCroppedPath());
    }
}
