/*
 * Drives OnlineMusicActivity under Robolectric from launch to the message it sends Unity.
 * openDefaultMusic builds the activity and pumps the main looper through idleUntil until the list
 * holds three rows, because the songs load behind a progress dialog on another thread. The helpers
 * rows, row and done then reach into that list and the toolbar's DONE action. UnityPlayer.MESSAGES
 * is cleared in setUp and collects what was sent. OnlineMusicActivity.mediaPlayer and selectedPath
 * are static fields on the activity, so the tests read them directly.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.TextView;

import com.master.pkmaster.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The default music screen as Unity opens it: the bundled songs, a preview, DONE and back. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMusicActivityTest {

    /**
     * Every song the players open is a 15 s track to Robolectric's MediaPlayer, and as on a device a
     * call that the player's state does not allow reports an error instead of acting.
     */
    @Before
    public void setUp() {
        // Cleared before each test so that every check on MESSAGES sees only what this test's
        // screens sent.
        UnityPlayer.MESSAGES.clear();
        // The second MediaInfo argument is Robolectric's preparation delay, so 0 lets prepare
        // complete without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Runs the main looper until done holds; the screens work on their own threads too. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 15000 ms deadline bounds the whole wait, so a condition that never holds fails with
        // "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the main looper's clock by 50 ms, which runs posted and delayed
            // work. The 10 ms of real sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static OnlineMusicActivity openDefaultMusic() throws InterruptedException {
        OnlineMusicActivity activity = Robolectric.buildActivity(OnlineMusicActivity.class).setup().get();
        // The null check covers the moment before the list view can be found. Three children means
        // all bundled songs are bound.
        idleUntil(() -> rows(activity) != null && rows(activity).getChildCount() == 3);
        return activity;
    }

    static RecyclerView rows(OnlineMusicActivity activity) {
        return activity.findViewById(R.id.rv_recycler_view);
    }

    static CheckBox row(OnlineMusicActivity activity, int i) {
        // Indexes the laid-out children rather than adapter positions; this works because all
        // three rows fit on screen, and the first test sorts the names so their order does not
        // matter.
        return rows(activity).getChildAt(i).findViewById(R.id.cb_music);
    }

    static void done(OnlineMusicActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // DONE is a custom action view on the menu item, so the click goes to that view and not
        // through onOptionsItemSelected.
        toolbar.getMenu().findItem(R.id.menu_done).getActionView().performClick();
    }

    @Test
    public void bundledSongsAreListedPreviewedAndThePickedOneReachesUnity() throws Exception {
        OnlineMusicActivity activity = openDefaultMusic();

        // The copy ran behind the loading dialog, which is gone again.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading music...", shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("DEFAULT", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.custom_text)).getText());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(row(activity, i).getText().toString());
            // Each listed name must also exist as a non-empty file in getFilesDir, where the
            // bundled songs were copied.
            assertTrue(new File(activity.getFilesDir(), names.get(i)).length() > 0);
        }
        names.sort(null);
        assertEquals(Arrays.asList("melody_1.mp3", "melody_2.mp3", "melody_3.mp3"), names);

        row(activity, 0).performClick();
        // Clicking a row starts its preview; waiting for isPlaying lets the player finish
        // preparing.
        idleUntil(() -> OnlineMusicActivity.mediaPlayer.isPlaying());
        // Picking another row must uncheck the first, so at most one row is checked, and the
        // preview must switch to the new song.
        row(activity, 2).performClick();
        idleUntil(() -> !row(activity, 0).isChecked());
        assertTrue(row(activity, 2).isChecked());
        assertFalse(row(activity, 1).isChecked());
        idleUntil(() -> OnlineMusicActivity.mediaPlayer.isPlaying());
        String picked = new File(activity.getFilesDir(), row(activity, 2).getText().toString()).getPath();
        // selectedPath is the full path under getFilesDir, not just the name shown in the row.
        assertEquals(picked, OnlineMusicActivity.selectedPath);

        done(activity);
        // The copy thread sends the path, then closes the screen.
        idleUntil(activity::isFinishing);
        File temp = new File(Environment.getExternalStorageDirectory(), "PKMaster/ffpTempAud/temp.mp3");
        // Exactly one message is sent. Its last segment is the temp copy on external storage, not
        // the picked file's own path.
        assertEquals(Arrays.asList("SelectMusic/GetSelectedMusicPath/" + temp.getPath()), UnityPlayer.MESSAGES);
        // The temp file must match the picked song byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(picked).toPath()), Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void withNothingPickedDoneAsksForASongFromStorageOpensLocalMusicAndBackSendsNoSong() throws Exception {
        OnlineMusicActivity activity = openDefaultMusic();
        // Two clicks on one row check it and then uncheck it, leaving nothing picked.
        row(activity, 1).performClick();
        row(activity, 1).performClick();

        done(activity);
        assertEquals("Must select audio", ShadowToast.getTextOfLatestToast());
        // A refused DONE sends nothing to Unity.
        assertTrue(UnityPlayer.MESSAGES.isEmpty());

        activity.findViewById(R.id.ll_from_storage).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocalMusicPagerActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.requestCode);

        // Home in the toolbar works as back: it sends GetNullSong with an empty last segment and
        // then finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Arrays.asList("SelectMusic/GetNullSong/"), UnityPlayer.MESSAGES);
        assertTrue(activity.isFinishing());
    }

    /** A screen opened again starts with nothing picked, whatever the last one sent. */
    @Test
    public void aNewScreenForgetsTheLastPick() throws Exception {
        OnlineMusicActivity first = openDefaultMusic();
        // This pick sets the static selectedPath. The second screen must not inherit it, even
        // though the field outlives the first activity.
        row(first, 0).performClick();
        first.finish();

        OnlineMusicActivity second = openDefaultMusic();
        done(second);
        assertEquals("Must select audio", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
    }
}
