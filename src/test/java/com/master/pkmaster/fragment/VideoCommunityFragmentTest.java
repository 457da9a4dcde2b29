/*
 * Exercises the community page of the home screen against the content server: it lists videos,
 * downloads one at a time through VideoDownloadService, resets a card after a failure, plays and
 * shares a saved video, reloads after its view is recreated, and handles offline starts with and
 * without a cached list. Each test opens the page by moving the pager from the story page through
 * the status page, then pumps the main looper in small steps while background work finishes.
 * Downloads run by replaying the service start the page requested and waiting until the service
 * stops itself.
 */
package com.master.pkmaster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.Screens;
import com.master.pkmaster.activity.AllVideoListActivityTest;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.activity.MyCreationPlayer;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.service.FileDownloadServiceTest;
import com.master.pkmaster.service.VideoDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import ch.halcyon.squareprogressbar.SquareProgressBar;
import contentserver.ContentServer;

/** The community page of the home screen, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class VideoCommunityFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The active network captured at construction is what setOnline(true) restores later.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        // Each test starts the server on a port it picks and points ApiUrls at it.
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");
        AllVideoListActivityTest.MediaStoreFake.install();
        // As in a new process: the first visit may fall back to the cached list.
        MyApplication.pref_issoundenable = true;
    }

    @After
    public void tearDown() {
        // The static task and tab lists are cleared, so queued downloads do not carry over into
        // the next test.
        ContentServer.stop();
        AdUtils.videoDownloadTasks.clear();
        AdUtils.tabData.clear();
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each round advances the main looper by 20 ms and sleeps 10 ms of real time, so
            // background threads get time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /** Starts the app and turns from the story page over the status page to the community page. */
    private VideoCommunityFragment openPage() throws InterruptedException {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5);
        ViewPager pager = main.findViewById(R.id.frame_container);
        // Passing false switches pages without scrolling, and page 1 is visited first, as the user
        // would do.
        pager.setCurrentItem(1, false);
        idle(5);
        pager.setCurrentItem(2, false);
        VideoCommunityFragment page = MyApplication.videoCommunityFragment;
        // Waits up to 300 rounds while the loading panel is visible, then idles twice more to let
        // binding finish.
        for (int i = 0; i < 300 && page.loadingLayout.getVisibility() == View.VISIBLE; i++) {
            idle(1);
        }
        idle(2);
        return page;
    }

    private static View card(VideoCommunityFragment page, int position, int id) {
        // Finds the view in the holder bound at the given adapter position.
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(VideoCommunityFragment page, int position, int id) {
        return ((TextView) card(page, position, id)).getText().toString();
    }

    private static SquareProgressBar thumb(VideoCommunityFragment page, int position) {
        return (SquareProgressBar) card(page, position, R.id.subi2_vc);
    }

    /** Starts the download service the page asked for, as Android would. */
    private VideoDownloadService startDownloadService() {
        // The page must already have asked for the service to start; that intent is replayed
        // through create and onStartCommand.
        Intent intent = Screens.nextStart(app, VideoDownloadService.class);
        assertNotNull(intent);
        return Robolectric.buildService(VideoDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private static void awaitStopped(VideoDownloadService service) throws InterruptedException {
        // Waits up to 1000 rounds until the service calls stopSelf, then idles so that the final
        // callbacks reach the cards.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            idle(1);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        idle(2);
    }

    private static File local(String name) {
        return new File(new StoragePaths().getVideoDir(), name);
    }

    @Test
    public void downloadShowsProgressSavesTheVideoAndThenOffersPlayAndShare() throws Exception {
        VideoCommunityFragment page = openPage();
        // The server lists two videos; the counter and the thumbnail of the first card come from
        // that list.
        assertEquals(2, page.recyclerView.getAdapter().getItemCount());
        assertEquals("clip_sunset.mp4", text(page, 0, R.id.tv_name_vc));
        assertEquals("42", text(page, 0, R.id.tv_counter_vc));
        assertEquals("clip_rain.mp4", text(page, 1, R.id.tv_name_vc));
        Screens.awaitDrawable(thumb(page, 0).getImageView());
        assertNotNull(thumb(page, 0).getImageView().getDrawable());

        card(page, 0, R.id.rl_download_vc).performClick();
        idle(2);
        // A second download requested while the first is pending is refused with a toast.
        card(page, 1, R.id.rl_download_vc).performClick();
        assertEquals("Please wait until,another theme download finished!", ShadowToast.getTextOfLatestToast());
        VideoDownloadService service = startDownloadService();
        // Polls until the model marks video 0 as available offline, for at most 500 rounds.
        for (int i = 0; i < 500 && !page.videoList.get(0).isAvailableOffline(); i++) {
            idle(1);
        }

        assertEquals(new File("stubs/server-data/media/videos/clip_sunset.mp4").length(), local("clip_sunset.mp4").length());
        assertEquals(100, page.videoList.get(0).getProgress());
        assertEquals(View.GONE, card(page, 0, R.id.rl_download_vc).getVisibility());
        assertEquals(View.VISIBLE, card(page, 0, R.id.iv_use_theme_vc).getVisibility());
        assertEquals(View.VISIBLE, card(page, 0, R.id.ivBtnShareVc).getVisibility());
        // The thumbnail tag is "1" for a saved video and "0" otherwise, as the failure test shows.
        assertEquals("1", thumb(page, 0).getImageView().getTag());
        // The refused request left no file for the second video.
        assertFalse(local("clip_rain.mp4").exists());

        // The next video, asked for at once, is taken by the service still running.
        card(page, 1, R.id.rl_download_vc).performClick();
        awaitStopped(service);
        assertEquals(new File("stubs/server-data/media/videos/clip_rain.mp4").length(), local("clip_rain.mp4").length());
        assertEquals("1", thumb(page, 1).getImageView().getTag());
    }

    @Test
    public void failedDownloadResetsTheCard() throws Exception {
        VideoCommunityFragment page = openPage();
        card(page, 0, R.id.rl_download_vc).performClick();
        // The server is stopped after the click but before the service starts, so the transfer
        // fails.
        ContentServer.stop();
        awaitStopped(startDownloadService());

        assertEquals(View.VISIBLE, card(page, 0, R.id.rl_download_vc).getVisibility());
        assertEquals(View.GONE, card(page, 0, R.id.iv_use_theme_vc).getVisibility());
        assertEquals("0", thumb(page, 0).getImageView().getTag());
        // After the failure, tabData is empty and no partial file is left behind.
        assertTrue(AdUtils.tabData.isEmpty());
        assertFalse(local("clip_sunset.mp4").exists());
    }

    @Test
    public void downloadedVideoPlaysAndShares() throws Exception {
        // The video is placed on disk before the page opens, so its card comes up already marked
        // as saved.
        Files.copy(new File("stubs/server-data/media/videos/clip_rain.mp4").toPath(), local("clip_rain.mp4").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        VideoCommunityFragment page = openPage();
        assertEquals("1", thumb(page, 1).getImageView().getTag());

        card(page, 1, R.id.ivBtnShareVc).performClick();
        assertEquals(View.VISIBLE, card(page, 1, R.id.ll_share_move_vc).getVisibility());
        card(page, 1, R.id.iv_share_yt).performClick();
        // No YouTube app is installed in the test environment, so the app shows its install toast.
        assertEquals("Please Install YouTube", ShadowToast.getTextOfLatestToast());
        card(page, 1, R.id.iv_share_more).performClick();
        // The share action starts a chooser, and the send intent is carried in its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI from the app's provider that points into
        // VideoCommunityDir.
        assertEquals("content://com.master.pkmaster.provider/app_folder/VideoCommunityDir/clip_rain.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        AllVideoListActivityTest.assertSharesFile(send, local("clip_rain.mp4"));

        thumb(page, 1).getImageView().performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCreationPlayer.class.getName(), play.getComponent().getClassName());
        // Tapping the thumbnail starts MyCreationPlayer and finishes the main activity.
        assertTrue(main.isFinishing());
        MyCreationPlayer player = Robolectric.buildActivity(MyCreationPlayer.class, play).setup().get();
        assertEquals("clip_rain.mp4", player.getSupportActionBar().getTitle());
    }

    @Test
    public void pageWhoseViewIsMadeAgainLoadsItsVideosAgain() throws Exception {
        VideoCommunityFragment page = openPage();
        // What the pager does with a page it lets go of and takes back.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        page.setUserVisibleHint(true);
        for (int i = 0; i < 300 && page.recyclerView.getAdapter() == null; i++) {
            idle(1);
        }
        idle(2);
        assertEquals(2, page.recyclerView.getAdapter().getItemCount());
        assertEquals("clip_rain.mp4", text(page, 1, R.id.tv_name_vc));
    }

    @Test
    public void offlineThePageShowsTheCachedList() throws Exception {
        // An online load first fills the cache that the offline visit below reads.
        new ThemeDataLoader().loadVideoList();
        // The flag is set again after the load, so the page visit starts from the same state setUp
        // gives it.
        MyApplication.pref_issoundenable = true;
        setOnline(false);
        VideoCommunityFragment page = openPage();
        assertEquals(2, page.recyclerView.getAdapter().getItemCount());
        assertEquals("clip_rain.mp4", text(page, 1, R.id.tv_name_vc));
        // With the cached list shown, the retry panel stays hidden.
        assertEquals(View.GONE, page.retryLayout.getVisibility());
    }

    @Test
    public void offlineWithoutCacheTheRetryPanelLoadsTheListOnceOnline() throws Exception {
        setOnline(false);
        VideoCommunityFragment page = openPage();
        assertEquals(View.VISIBLE, page.retryLayout.getVisibility());
        // Offline with no cache, the page shows the retry panel and no adapter is set.
        assertNull(page.recyclerView.getAdapter());

        setOnline(true);
        // Once the network is back, a single retry loads the list and hides the panel.
        page.retryButton.performClick();
        for (int i = 0; i < 300 && page.recyclerView.getAdapter() == null; i++) {
            idle(1);
        }
        idle(2);
        assertEquals(View.GONE, page.retryLayout.getVisibility());
        assertEquals("clip_sunset.mp4", text(page, 0, R.id.tv_name_vc));
    }

    @Test
    public void theDownloadServiceIsForegroundAndItsDestroyEndsOnlyItsWorker() throws Exception {
        FileDownloadServiceTest.assertForegroundAndDestroyEndsWorker(VideoDownloadService.class);
    }
}
