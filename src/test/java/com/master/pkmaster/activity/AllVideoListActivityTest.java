/*
 * Exercises the my-videos grid and its player against a MediaStore provider that lists real .mp4
 * files from disk. setUp empties the app folder, registers the provider and writes two backdated
 * videos to the output folder plus one to the community video folder. Each test builds the
 * activity, drains the main looper and drives cells through the grid's view holders. It then
 * inspects started intents, toasts and files. MediaStoreFake, video and assertSharesFile are
 * public static so other test classes can reuse them.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.master.pkmaster.QueryOnlyProvider;
import com.master.pkmaster.R;
import com.master.pkmaster.support.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** My videos: the grid of made videos, with play (the player), share and delete. */
@RunWith(RobolectricTestRunner.class)
public class AllVideoListActivityTest {

    /**
     * Stand-in for the device's MediaStore after the media scanner has run: the video rows are the
     * .mp4 files under the folder of "_data like %folder%", ordered by date taken (the file's
     * time). Used by the community-video test too.
     */
    public static class MediaStoreFake extends QueryOnlyProvider {
        /**
         * Must run before any video is written, because it deletes the whole app folder.
         */
        public static void install() throws IOException {
            // The app folder is shared by the tests of a run: each starts without videos.
            if (new File(StoragePaths.baseDir).exists()) {
                try (Stream<Path> paths = Files.walk(new File(StoragePaths.baseDir).toPath())) {
                    // Reverse path order puts every entry before its parent directory, so each
                    // directory is already empty when its turn comes. File.delete does not remove
                    // a non-empty directory.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            // Registering under MediaStore.AUTHORITY sends the app's media queries to this
            // provider.
            Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
            // FileProvider shares from the external storage that holds StoragePaths.baseDir (set
            // once per run), and its roots, cached once per run, must be read from there.
            ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.baseDir).getParentFile().toPath());
            // sCache is FileProvider's private static map of roots. Clearing it makes the next
            // share rebuild its roots from the storage directory just set. A missing field fails
            // the test as an AssertionError.
            try {
                Field cache = FileProvider.class.getDeclaredField("sCache");
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Collects .mp4 files under dir, depth-first.
         */
        private static void collect(File dir, List<File> files) {
            File[] children = dir.listFiles();
            // listFiles gives null for a missing folder or a plain file, and that is taken here as
            // empty.
            for (File child : children == null ? new File[0] : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else if (child.getName().endsWith(".mp4")) {
                    files.add(child);
                }
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any other URI, such as an image or audio query, gets a null cursor.
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            List<File> files = new ArrayList<>();
            // args[0] is the LIKE pattern of the selection, and stripping the % signs leaves the
            // folder, so "%/x/out%" becomes "/x/out". A folder that does not exist gives no rows.
            collect(new File(args[0].replace("%", "")), files);
            // Oldest first, reversed when the order ends in DESC. With DESC, newer.mp4 (1 s old)
            // comes before older.mp4 (60 s old).
            files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()) * (order.endsWith("DESC") ? -1 : 1));
            // Columns follow the caller's projection exactly, so the app can read them by the
            // names it asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                // newRow already counts the new row, so any column not matched below, such as _ID,
                // gets the 1-based row number: 1 for the first file and 2 for the second.
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(column.equals(MediaStore.Video.Media.DATA) ? file.getPath()
                            : column.equals(MediaStore.Video.Media.TITLE) ? file.getName().replace(".mp4", "")
                            : column.equals(MediaStore.Video.Media.DISPLAY_NAME) ? file.getName()
                            : column.equals(MediaStore.Video.Media.BUCKET_DISPLAY_NAME) ? file.getParentFile().getName()
                            : column.equals(MediaStore.Video.Media.DATE_TAKEN) ? file.lastModified() : cursor.getCount());
                }
            }
            return cursor;
        }
    }

    /**
     * Writes a four-byte file under dir, creating folders as needed, and sets its modification
     * time age ms in the past. The provider sorts on that time and reports it as DATE_TAKEN.
     */
    public static File video(File dir, String name, long age) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // An age of 60000 backdates the file by one minute, so older.mp4 lists after newer.mp4
        // (age 1000) newest first.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** The shared stream, opened through the app's content resolver, holds the file's bytes. */
    public static void assertSharesFile(Intent send, File file) throws IOException {
        // Reading through the content resolver goes through the same provider lookup a receiving
        // app would. The test therefore fails unless the URI maps back to exactly this file.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            org.junit.Assert.assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    /**
     * Set fresh by each setUp. older is the earlier of the two files in the output folder.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws IOException {
        MediaStoreFake.install();
        older = video(StoragePaths.outputDir, "older.mp4", 60000);
        newer = video(StoragePaths.outputDir, "newer.mp4", 1000);
        // A downloaded community video is not one of the user's own.
        video(new File(new StoragePaths().getVideoDir()), "clip.mp4", 0);
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling afterwards runs
     * the loading work it posted, so the grid has its cells.
     */
    private AllVideoListActivity open() {
        AllVideoListActivity activity = Robolectric.buildActivity(AllVideoListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView grid(AllVideoListActivity activity) {
        return activity.findViewById(R.id.rvAlubmPhotos);
    }

    private static View cell(AllVideoListActivity activity, int position, int id) {
        // The position must already be laid out, as open ensures for the first cells. Otherwise no
        // view holder exists.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String title(AllVideoListActivity activity, int position) {
        return ((TextView) cell(activity, position, R.id.tv_video_title)).getText().toString();
    }

    @Test
    public void madeVideosAreListedNewestFirstAndPlayOpensThePlayerOnThatVideo() {
        AllVideoListActivity activity = open();
        // Two items, not three: clip.mp4 is the newest file but sits in the community folder and
        // is not listed.
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals("newer", title(activity, 0));
        assertEquals("older", title(activity, 1));

        // Clicking position 1, the older video, records a start of the player. That intent is then
        // used to build the player here, since Robolectric records started activities but does not
        // launch them.
        cell(activity, 1, R.id.fl_video_thumb).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationPlayer.class.getName(), play.getComponent().getClassName());

        MyCreationPlayer player = Robolectric.buildActivity(MyCreationPlayer.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        // The player must be playing the older file through its file URI, be started, and show the
        // display name as its title.
        assertEquals(Uri.fromFile(older).toString(), shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertEquals("older.mp4", player.getSupportActionBar().getTitle());

        // Home (up) finishes the player.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerLeavesWhenItsVideoIsNotInTheList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCreationPlayer.class);
        android.os.Bundle info = new android.os.Bundle();
        // Index -1 inside the video_info bundle matches no listed video.
        info.putInt("video_index", -1);
        intent.putExtra("video_info", info);
        MyCreationPlayer player = Robolectric.buildActivity(MyCreationPlayer.class, intent).setup().get();
        assertEquals("Video not found!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void shareGoesThroughTheChooserOrToTheAppAskedFor() throws IOException {
        AllVideoListActivity activity = open();
        // The generic share button wraps an ACTION_SEND for the newest video in a chooser. The
        // send has no package, so every target is offered, and the stream URI uses the
        // FileProvider path for the app folder.
        cell(activity, 0, R.id.iv_share_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals("content://com.master.pkmaster.provider/app_folder/newer.mp4", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertSharesFile(send, newer);
        assertNull(send.getPackage());

        // This button asks for one package. While that package is not installed, a toast is shown
        // and nothing starts.
        cell(activity, 0, R.id.iv_share_wp).performClick();
        assertEquals("Please Install Whatsapp", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the package manager reports it installed, the same click sends with that package
        // set.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        cell(activity, 0, R.id.iv_share_wp).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
    }

    /** A send target for "video/*", as an installed app offers it. */
    private static void sendTarget(AllVideoListActivity activity, String packageName, String label) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), info);
    }

    /**
     * Collects the text of every TextView under view, depth-first in child order.
     */
    private static void labels(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                labels(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void shareSheetOffersTheSendTargetsButMessagingAndSendsTheVideoGiven() throws IOException {
        AllVideoListActivity activity = open();
        // Three message-type targets and one editor are registered. The expected labels show all
        // three message targets dropped, with Editor after the two fixed entries.
        sendTarget(activity, "com.android.mms", "Messages");
        sendTarget(activity, "com.google.android.apps.messaging", "Messaging");
        sendTarget(activity, "com.example.editor", "Editor");
        sendTarget(activity, "com.example.message", "Texts");
        android.os.Bundle args = new android.os.Bundle();
        args.putString("video_path", older.getPath());
        // As Activity.showDialog(1, args) does on a device (Robolectric's passes no args).
        android.app.Dialog sheet = activity.onCreateDialog(1, args);
        sheet.show();
        List<String> shown = new ArrayList<>();
        labels(sheet.getWindow().getDecorView(), shown);
        assertEquals(java.util.Arrays.asList("Share", "Facebook", "Editor"), shown);

        View editor = null;
        // getTouchables lists the clickable cells. The cell whose labels include Editor is kept,
        // and the last one wins if several match.
        for (View cell : sheet.getWindow().getDecorView().getTouchables()) {
            List<String> label = new ArrayList<>();
            labels(cell, label);
            editor = label.contains("Editor") ? cell : editor;
        }
        // Clicking it starts a send aimed at the editor's package, carrying the video whose path
        // was put in args.
        editor.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.editor", send.getComponent().getPackageName());
        assertSharesFile(send, older);
    }

    @Test
    public void deleteRemovesTheFileAndItsCell() throws InterruptedException {
        AllVideoListActivity activity = open();
        // Deletes the newest video, at position 0.
        cell(activity, 0, R.id.iv_delete).performClick();
        // The file is gone right after the click, before the grid has caught up.
        assertFalse(newer.exists());
        // The cell's removal runs through the main looper, so this polls up to 200 × 10 ms = 2 s,
        // idling each time, until one child remains.
        for (int i = 0; i < 200 && grid(activity).getChildCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, grid(activity).getChildCount());
        assertEquals("older", title(activity, 0));
        assertTrue(older.exists());
    }

    @Test
    public void withoutVideosCreateNowReturnsHome() {
        // Removing both files before open leaves the listing empty, since clip.mp4 is never
        // counted.
        older.delete();
        newer.delete();
        AllVideoListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_novideo).getVisibility());
        assertEquals(View.GONE, grid(activity).getVisibility());

        // Create now must finish the activity.
        activity.findViewById(R.id.iv_create_now).performClick();
        assertTrue(activity.isFinishing());
    }
}
