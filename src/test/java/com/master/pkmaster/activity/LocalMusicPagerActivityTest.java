/*
 * Drives the local music screen end to end under Robolectric. setUp writes mp3 files to external
 * storage, lists them as rows of a fake MediaStore audio provider, opens the default music screen
 * and clicks its storage entry to capture the intent that starts the local screen. Each test
 * builds the local screen from that intent, picks songs through the per-folder tabs, plays and
 * pauses them, drags the range control and presses Done. The outcome is either a trimmed file
 * announced to Unity or, below Android 10, a range result handed back to the default music screen.
 * Every screen opened goes into one list and is torn down after each test.
 */
package com.master.pkmaster.activity;

import static com.master.pkmaster.activity.OnlineMusicActivityTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.master.pkmaster.QueryOnlyProvider;
import com.master.pkmaster.R;
import com.master.pkmaster.ads.AdHelper;
import com.master.pkmaster.ads.ScaleUtil;
import com.master.pkmaster.fragment.SongFolderFragment;
import com.master.pkmaster.model.songselection.MusicRes;
import com.master.pkmaster.service.MusicPlayer;
import com.master.pkmaster.view.PlayMusicControllerView;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The local music screen opened from the default music screen, over mp3s on the device and the
 * MediaStore rows that list them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicPagerActivityTest {

    /** MediaStore's audio table: one row per song, as the screen queries it. */
    public static class MediaRows extends QueryOnlyProvider {
        /**
         * Static so that the provider instance Robolectric creates reads what setUp filled in;
         * setUp clears it first, since static state outlives a single test.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection, selection, arguments and order and always returns every row
            // with these seven columns, so addRow must supply its values in exactly this order.
            MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.TITLE, Media.ARTIST, Media.DATA, Media.DURATION, Media.SIZE, Media.IS_MUSIC});
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /**
     * openLocalMusic inserts at index 0, so the local screen is paused and destroyed before the
     * default music screen that opened it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private OnlineMusicActivity defaultMusic;
    /**
     * The intent the default music screen started from its storage entry; each test opens the
     * local screen from it, and the ffmpeg test also hands the result back with it.
     */
    private Intent opened;
    private File melodyOne;
    private File melodyTwo;

    /**
     * Writes data to the named folder under external storage, creating the folder first, and
     * returns the file so its path and length can go into a row.
     */
    private static File song(String folder, String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Every row gets artist <unknown> and a 15000 ms duration, which the screen shows as the end
     * time 00:15; the size is the file's real length, and isMusic 0 marks a row the screen must
     * not offer.
     */
    private static void addRow(int id, String title, File file, int isMusic) {
        MediaRows.ROWS.add(new Object[]{id, title, "<unknown>", file.getPath(), 15000, file.length(), isMusic});
    }

    @Before
    public void setUp() throws Exception {
        // Runs the default music screen test's own setUp first, then resets the local screen's
        // static selection, which would otherwise carry over from an earlier test; selectedMusicId
        // 0 is the value openLocalMusic waits to see change.
        new OnlineMusicActivityTest().setUp();
        LocalMusicPagerActivity.selectedMusicId = 0;
        LocalMusicPagerActivity.selectedTabPosition = -1;
        LocalMusicPagerActivity.selectedItemPosition = -1;
        MediaRows.ROWS.clear();
        melodyOne = song("Music", "melody_1.mp3", asset("melody_1.mp3"));
        melodyTwo = song("Music", "melody_2.mp3", asset("melody_2.mp3"));
        addRow(11, "Melody One", melodyOne, 1);
        addRow(12, "Melody Two", melodyTwo, 1);
        // The broken file is named as an mp3 and marked as music, so it still gets a Download tab
        // even though its bytes cannot be read as audio.
        addRow(13, "Broken", song("Download", "broken.mp3", "not an mp3 at all".getBytes()), 1);
        // Neither a ringtone nor a file that is no mp3 is offered.
        addRow(14, "Ding", song("Notifications", "ding.mp3", asset("melody_3.mp3")), 0);
        addRow(15, "Wave", song("Music", "wave.wav", new byte[64]), 1);
        // Registers MediaRows under the MediaStore authority, so the screen's audio queries reach
        // it.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);

        ActivityController<OnlineMusicActivity> music = Robolectric.buildActivity(OnlineMusicActivity.class).setup();
        screens.add(music);
        defaultMusic = music.get();
        idleUntil(() -> defaultMusic.findViewById(R.id.rv_recycler_view) != null);
        // The click does not open the local screen here; it only records the start intent, which
        // is kept in opened.
        defaultMusic.findViewById(R.id.ll_from_storage).performClick();
        opened = shadowOf(defaultMusic).getNextStartedActivity();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private LocalMusicPagerActivity openLocalMusic() throws InterruptedException {
        ActivityController<LocalMusicPagerActivity> controller = Robolectric.buildActivity(LocalMusicPagerActivity.class, opened).setup();
        screens.add(0, controller);
        LocalMusicPagerActivity activity = controller.get();
        // Opening is complete once a first song is selected by default and its 15 s duration has
        // reached the end time label.
        idleUntil(() -> LocalMusicPagerActivity.selectedMusicId != 0 && text(activity, R.id.txt_end_time).equals("00:15"));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks a tab up by folder name and fails the test when none matches, so the tests need not
     * assume which folder comes first.
     */
    private static int tab(LocalMusicPagerActivity activity, String folder) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(folder)) {
                return i;
            }
        }
        throw new AssertionError("no tab " + folder);
    }

    /**
     * Switches the pager to the tab so its fragment exists, then waits until the list has laid out
     * more than i rows before returning row i's check box.
     */
    private static CheckBox row(LocalMusicPagerActivity activity, int tab, int i) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this tag finds the fragment for the tab.
        RecyclerView rows = ((SongFolderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab)).recyclerView;
        idleUntil(() -> rows.getChildCount() > i);
        return rows.getChildAt(i).findViewById(R.id.cb_music);
    }

    private static boolean playing(LocalMusicPagerActivity activity) {
        // Asks the player held in the screen's private playerService field, so the tests check
        // actual playback and not only the icon.
        return ((MusicPlayer) ReflectionHelpers.getField(activity, "playerService")).isPlaying();
    }

    private static int icon(LocalMusicPagerActivity activity) {
        // Returns the resource the play button's drawable was made from, which tells the play and
        // pause icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_play_music)).getDrawable()).getCreatedFromResId();
    }

    /** Drags the range control's handle at time from (ms of the 15 s song) to time to. */
    private static void drag(LocalMusicPagerActivity activity, long from, long to) {
        PlayMusicControllerView control = activity.findViewById(R.id.music_controller_view);
        // The handle radius is 10 dp, capped at half the view height, and the track runs from the
        // left padding plus radius to the width minus right padding and radius; e.g. density 2, a
        // 400 px wide, 60 px high view with no padding gives radius 20, left 20 and width 360.
        float radius = Math.min(10 * control.getResources().getDisplayMetrics().density, control.getHeight() / 2f);
        float left = control.getPaddingLeft() + radius;
        float width = control.getWidth() - control.getPaddingRight() - radius - left;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // DOWN lands on the handle's current time, MOVE and UP on the target; with the numbers
            // above, 15000 ms maps to x 380 and 8500 ms to 20 + 360 × 8500 / 15000 = 224.
            float x = left + width * (action == MotionEvent.ACTION_DOWN ? from : to) / 15000f;
            long now = SystemClock.uptimeMillis();
            control.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, control.getHeight() / 2f, 0));
        }
    }

    /**
     * Runs the toolbar's Done action as if the item were tapped.
     */
    private static void done(LocalMusicPagerActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
    }

    @Test
    public void songsByFolderPlayAndTheChosenRangeIsCutForUnity() throws Exception {
        LocalMusicPagerActivity activity = openLocalMusic();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Two tabs: Music holds both melodies and Download holds the broken file, while the
        // Notifications and wave rows give no tab.
        assertEquals(2, tabs.getTabCount());
        int music = tab(activity, "Music");
        tab(activity, "Download");
        // The first tab's first song is selected, its whole length as the range.
        assertTrue(row(activity, 0, 0).isChecked());
        String first = row(activity, 0, 0).getText().toString();
        assertEquals(first, text(activity, R.id.music));
        assertEquals("00:00-00:15", text(activity, R.id.seektime));

        // Choosing another song starts playing it, moves the selection to id 12 and clears the
        // previous row's check.
        row(activity, music, 1).performClick();
        idleUntil(() -> text(activity, R.id.music).equals("Melody Two") && playing(activity));
        assertEquals(12, LocalMusicPagerActivity.selectedMusicId);
        assertEquals(R.drawable.icon_pause, icon(activity));
        assertFalse(row(activity, music, 0).isChecked());

        activity.findViewById(R.id.btn_play_music).performClick();
        assertFalse(playing(activity));
        assertEquals(R.drawable.icon_play, icon(activity));
        activity.findViewById(R.id.btn_play_music).performClick();
        assertTrue(playing(activity));

        // Pulling the end handle from 15 s to 8.5 s leaves a range of 0 to 8.5 s, shown truncated
        // as 00:08, which is under the 10 s minimum, so Done is refused with a toast.
        drag(activity, 15000, 8500);
        assertEquals("00:08", text(activity, R.id.txt_end_time));
        assertEquals("00:00-00:08", text(activity, R.id.seektime));
        done(activity);
        assertEquals("Please select minimum 10 second sound !", ShadowToast.getTextOfLatestToast());

        drag(activity, 0, 2400);
        // The end drag starts at 8500 because the handle was left there; the range is now 2.4 s to
        // 14.6 s, shown as 00:02-00:14, a 12 s span that passes the minimum.
        drag(activity, 8500, 14600);
        assertEquals("00:02-00:14", text(activity, R.id.seektime));
        done(activity);
        idleUntil(() -> !UnityPlayer.MESSAGES.isEmpty());
        File cut = new File(Environment.getExternalStorageDirectory(), "PKMaster/Trim/temp.mp3");
        assertEquals(Arrays.asList("SelectMusic/GetSelectedMusicPath/" + cut.getPath()), UnityPlayer.MESSAGES);
        // Whole frames from 2 s to 14 s of the song.
        AdHelper song = AdHelper.create(melodyTwo.getPath(), null);
        // The expected file is cut from the same song with AdHelper over the frames ScaleUtil
        // gives for 2 s and 14 s, so the screen's output must match it byte for byte.
        int from = ScaleUtil.scale(2, song.getSampleRate(), song.getSamplesPerFrame());
        int to = ScaleUtil.scale(14, song.getSampleRate(), song.getSamplesPerFrame());
        File expected = new File(melodyTwo.getParent(), "expected.mp3");
        song.cut(expected, from, to - from);
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(cut.toPath()));
        // 12 s of a 15 s song is 0.8 of its length, checked with 0.05 of slack.
        assertEquals(0.8, (double) cut.length() / melodyTwo.length(), 0.05);
        // Both screens finish once the trimmed file has been sent to Unity.
        assertTrue(activity.isFinishing());
        assertTrue(defaultMusic.isFinishing());
    }

    @Test
    public void aSongThatCannotBeReadIsNotSupported() throws Exception {
        LocalMusicPagerActivity activity = openLocalMusic();
        CheckBox broken = row(activity, tab(activity, "Download"), 0);
        // If Download happens to be the first tab, the broken file is already the default
        // selection and is not clicked again.
        if (!broken.isChecked()) {
            broken.performClick();
        }
        idleUntil(() -> LocalMusicPagerActivity.selectedMusicId == 13);

        done(activity);
        // Reading the broken file fails, so Done shows a toast, sends Unity nothing and leaves the
        // screen open.
        idleUntil(() -> "File not supported!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
        assertFalse(activity.isFinishing());
    }

    /**
     * Below Android 10 the range goes back to the default music screen, which trims it with
     * ffmpeg. There is no binary here, so the trim fails: Unity gets no file and the screen stays.
     */
    @Test
    public void belowAndroid10TheRangeGoesBackForAnFfmpegTrim() throws Exception {
        LocalMusicPagerActivity activity = openLocalMusic();
        row(activity, tab(activity, "Music"), 1).performClick();
        idleUntil(() -> LocalMusicPagerActivity.selectedMusicId == 12);
        // Sets the range to 2.4 s to 14.6 s in two drags; the end drag starts at 15 s because this
        // song's range is still its whole length.
        drag(activity, 0, 2400);
        drag(activity, 15000, 14600);

        int sdk = Build.VERSION.SDK_INT;
        // Done branches on the SDK level, so the level is forced to P, below Android 10, for the
        // click only and restored in finally so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            done(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(activity.isFinishing());
        ShadowActivity result = shadowOf(activity);
        // The result carries the chosen song as a MusicRes under AUDIO_RES.
        MusicRes range = result.getResultIntent().getParcelableExtra("AUDIO_RES");
        assertEquals(melodyTwo.getPath(), range.getFilePath());

        // Delivers the local screen's result to the default music screen as if it had returned,
        // which builds the ffmpeg command.
        shadowOf(defaultMusic).receiveResult(opened, result.getResultCode(), result.getResultIntent());
        File trimmed = new File(Environment.getExternalStorageDirectory(), "PKMaster/Trim/temp.mp3");
        // Copies the audio codec from 00:00:02 for 00:00:12, the 12 s from 2 s to 14 s, into the
        // same temp path the Android 10 path writes.
        assertEquals(Arrays.asList(new File(defaultMusic.getFilesDir(), "ffmpeg").getPath(), "-i", melodyTwo.getPath(),
                "-ss", "00:00:02", "-t", "00:00:12", "-acodec", "copy", "-y", trimmed.getPath()),
                Arrays.asList(defaultMusic.ffmpegCommand));
        idleUntil(() -> "File not supported!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
        assertFalse(defaultMusic.isFinishing());
    }
}
