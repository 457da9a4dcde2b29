/*
 * Drives the home screen's story page, a StoryFragment with one ThemeStoryFragment per tab,
 * against a local ContentServer. setUp starts the server and clears the static state the screens
 * share: Unity messages, AdUtils download lists, MyApplication flags and the theme folder's files.
 * launch closes earlier screens newest first, builds UnityPlayerActivity then MainActivity, and
 * reads the story and status fragments from MyApplication. It then waits until both loading panels
 * are gone. Helpers find pages by pager tag and cards by their name, then read texts and
 * thumbnails. Tests cover listing, downloads via TheameDownloadService, using a theme, the offline
 * cache, retry, a version gate, a corrupt cache and recreation.
 */
package com.master.pkmaster.story;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.CallAndroid;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.Screens;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;
import com.unity3d.player.UnityPlayer;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** The story page of the home screen against the content server, as Unity and Android start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryFragmentTest {

    /**
     * Static and starting at 0, so the first start takes whatever port ContentServer.start(0)
     * returns and later restarts ask for that same port.
     */
    private static int port;
    private Application app;
    /**
     * Controllers are kept in launch order so closeScreens can tear them down newest first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startServer();
        // These fields are static and would otherwise carry lists, flags and the visible page from
        // one test into the next.
        UnityPlayer.MESSAGES.clear();
        AdUtils.downloadStates.clear();
        AdUtils.themeItems.clear();
        AdUtils.pageIndex = 0;
        MyApplication.isLoading = false;
        ThemeStoryFragment.visiblePage = -1;
        // Emptying the theme folder means every theme starts as not downloaded unless a test
        // places its files.
        for (File f : new File(new StoragePaths().getThemeDir()).listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        closeScreens();
        ContentServer.stop();
    }

    /** (Re)starts the content server on the same port, so the theme URLs already listed stay valid. */
    private static void startServer() throws Exception {
        port = ContentServer.start(port);
        ApiUrls.setBaseUrl("http://localhost:" + port + "/");
    }

    /**
     * Background threads post their results to the main looper, so it is idled every 20 ms; after
     * success or the 15 s limit it is idled once more so work posted at the last moment still
     * runs.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Unity's launcher, then the home screen whose first page is the story page (the screens of an
     * earlier launch are closed first); returns once the story and status pages have loaded.
     */
    private StoryFragment launch() throws InterruptedException {
        // Closing the earlier screens first keeps only one home screen alive to update the shared
        // statics.
        closeScreens();
        screens.add(Robolectric.buildActivity(UnityPlayerActivity.class).setup());
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        // MainActivity publishes its fragments through MyApplication statics, which are read only
        // after setup has run.
        final StoryFragment story = MyApplication.storyFragment;
        final View statusLoading = MyApplication.statusVideoFragment.getView().findViewById(R.id.rl_loading_pager);
        waitFor(() -> story.loadingLayout.getVisibility() == View.GONE && statusLoading.getVisibility() == View.GONE);
        return story;
    }

    private void closeScreens() {
        // Reverse order closes MainActivity before the UnityPlayerActivity that was built before
        // it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        screens.clear();
    }

    private static List<String> tabs(StoryFragment story) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < story.tabLayout.getTabCount(); i++) {
            out.add(((TextView) story.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.custom_text)).getText().toString());
        }
        return out;
    }

    private static ThemeStoryFragment page(StoryFragment story, int i) {
        return (ThemeStoryFragment) story.childFragmentManager.findFragmentByTag("android:switcher:" + R.id.mViewpager + ":" + i);
    }

    /**
     * Only laid-out children are scanned, so a card that is not on screen gives null.
     */
    private static View card(ThemeStoryFragment page, String name) {
        RecyclerView grid = page.getView().findViewById(R.id.rv_recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (((TextView) card.findViewById(R.id.tv_name)).getText().toString().equals(name)) return card;
        }
        return null;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static ImageView image(View card) {
        // The thumbnail sits inside the card's SquareProgressBar, which hands out its ImageView.
        return ((SquareProgressBar) card.findViewById(R.id.subi2)).getImageView();
    }

    @Test
    public void firstLaunchShowsTheServersStoryThemesInTabsAndGrids() throws Exception {
        StoryFragment story = launch();

        assertEquals(Arrays.asList("What's New", "Friendship", "Festival"), tabs(story));
        View card = card(page(story, 0), "Best Friends");
        assertEquals("21", text(card, R.id.tv_counter));
        // The size uses integer division to whole KB first: (4511 + 2048) / 1024 = 6, then 6 /
        // 1024f = 0.005859375, shown as "0.01MB".
        assertEquals(String.format("%.2fMB", (4511 + 2048) / 1024 / 1024f), text(card, R.id.tv_info_total_size));
        assertNotNull(card(page(story, 0), "Holi Colors"));
        ImageView thumb = image(card);
        // The thumbnail loads asynchronously, so the test waits for a drawable before checking it.
        Screens.awaitDrawable(thumb);
        assertNotNull(thumb.getDrawable());
        // setUp emptied the theme folder, so the card offers a download.
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_download).getVisibility());

        story.tabLayout.getTabAt(2).select();
        // The page for tab 2 gets its adapter only after the selection has been processed, so the
        // test waits for it.
        waitFor(() -> page(story, 2).adapter != null);
        assertNotNull(card(page(story, 2), "Diwali Lights"));
    }

    /** Runs the download service the story page started, as Android would. */
    private void runDownloadService() {
        // The service is built from the start intent the story page issued, so it receives the
        // page's extras.
        Robolectric.buildService(TheameDownloadService.class, Screens.nextStart(app, TheameDownloadService.class)).create().startCommand(0, 1);
    }

    @Test
    public void downloadOnTheStoryGridFetchesSoundAndBundleThenOffersUse() throws Exception {
        StoryFragment story = launch();
        ThemeStoryFragment whatsNew = page(story, 0);
        card(whatsNew, "Best Friends").findViewById(R.id.rl_download).performClick();
        runDownloadService();
        // A download has finished when the theme queue is empty and the loading flag is cleared.
        waitFor(() -> AdUtils.themeItems.isEmpty() && !MyApplication.isLoading);

        File themes = new File(new StoragePaths().getThemeDir());
        // File sizes match the server's fixtures; placeDownloaded writes the same sizes.
        assertEquals(4511, new File(themes, "best_friends.mp3").length());
        assertEquals(2048, new File(themes, "best_friends.bundle").length());
        View card = card(whatsNew, "Best Friends");
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_use_theme).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rl_download).getVisibility());
        // A finished download sets the thumbnail's tag to "1"; the failure test expects "0".
        assertEquals("1", image(card).getTag());
        assertTrue(AdUtils.downloadStates.isEmpty());
        assertTrue(PrefsHelper.getSlideshowPrefs(app).getString("pref_key_download_done", "").contains("[best_friends.bundle]"));
    }

    /** The theme's sound and bundle as a finished download leaves them. */
    private static void placeDownloaded(String media) throws Exception {
        File themes = new File(new StoragePaths().getThemeDir());
        // Zero-filled files of the served sizes stand in for a completed download.
        Files.write(new File(themes, media + ".mp3").toPath(), new byte[4511]);
        Files.write(new File(themes, media + ".bundle").toPath(), new byte[2048]);
    }

    private static String serverCounter(int catId, int themeId) throws Exception {
        // The counter is read straight from the server's single-category endpoint, bypassing the
        // app's cache.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.singleCategoryUrl + "?cat_id=" + catId).openConnection();
        try (InputStream in = c.getInputStream()) {
            JSONArray themes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            for (int i = 0; i < themes.length(); i++) {
                if (themes.getJSONObject(i).getInt("Id") == themeId) return themes.getJSONObject(i).getString("Theme_Counter");
            }
        }
        return null;
    }

    @Test
    public void usingADownloadedThemeCountsItAndSendsItToUnity() throws Exception {
        placeDownloaded("best_friends");
        // The watermark name is stored before launch and reaches Unity as the first message.
        CallAndroid.setWaterTex(app, "My Shop");
        StoryFragment story = launch();
        View card = card(page(story, 0), "Best Friends");
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_use_theme).getVisibility());

        card.findViewById(R.id.tv_use_theme).performClick();
        waitFor(() -> !UnityPlayer.MESSAGES.isEmpty());

        String themes = new StoragePaths().getThemeDir();
        // The theme message joins the name, bundle path and sound path with "?", with both paths
        // under the theme folder.
        assertEquals(Arrays.asList("SelectImage/SetWatermarkNameFromAndroid/My Shop",
                "SelectImage/LoadDownloadTheme/Best Friends?" + themes + "/best_friends.bundle?" + themes + "/best_friends.mp3?5?1280?720"),
                UnityPlayer.MESSAGES);
        // Using a theme finishes the home activity.
        assertTrue(story.getActivity().isFinishing());
        long end = System.currentTimeMillis() + 10_000;
        while (!"22".equals(serverCounter(3, 201)) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("22", serverCounter(3, 201));
    }

    @Test
    public void laterLaunchesShowTheCachedThemesWithoutTheServer() throws Exception {
        launch();
        // The first launch fills the cache; the second runs with the server stopped and must read
        // only from it.
        ContentServer.stop();
        StoryFragment story = launch();

        assertEquals(Arrays.asList("What's New", "Friendship", "Festival"), tabs(story));
        assertNotNull(card(page(story, 0), "Best Friends"));
        assertEquals(View.GONE, story.retryLayout.getVisibility());
    }

    @Test
    public void withNoAnswerTheRetryPanelShowsAndRetryFetchesAgain() throws Exception {
        // No cache exists yet and the server is down, so nothing can be listed.
        ContentServer.stop();
        StoryFragment story = launch();
        assertEquals(View.VISIBLE, story.retryLayout.getVisibility());
        assertEquals(0, story.tabLayout.getTabCount());

        // Restarting on the same port keeps the base URL valid for the retry.
        startServer();
        story.retryButton.performClick();
        waitFor(() -> story.tabLayout.getTabCount() > 0);

        assertEquals(Arrays.asList("What's New", "Friendship", "Festival"), tabs(story));
        assertEquals(View.GONE, story.retryLayout.getVisibility());
    }

    @Test
    public void aSecondDownloadWhileOneIsQueuedIsRefused() throws Exception {
        StoryFragment story = launch();
        card(page(story, 0), "Holi Colors").findViewById(R.id.rl_download).performClick();
        card(page(story, 0), "Best Friends").findViewById(R.id.rl_download).performClick();

        assertEquals("Please Wait.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AdUtils.downloadStates.size());
        assertEquals("holi_colors.bundle", AdUtils.downloadStates.get(0).assetFileName);
    }

    @Test
    public void aFailedDownloadResetsTheCardAndTheQueueSoTheNextOneRuns() throws Exception {
        StoryFragment story = launch();
        ThemeStoryFragment whatsNew = page(story, 0);
        card(whatsNew, "Best Friends").findViewById(R.id.rl_download).performClick();
        ContentServer.stop();
        runDownloadService();
        waitFor(() -> AdUtils.themeItems.isEmpty() && !MyApplication.isLoading);

        View card = card(whatsNew, "Best Friends");
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_download).getVisibility());
        assertEquals("0", image(card).getTag());
        assertTrue(AdUtils.downloadStates.isEmpty());

        startServer();
        card.findViewById(R.id.rl_download).performClick();
        runDownloadService();
        waitFor(() -> AdUtils.themeItems.isEmpty() && !MyApplication.isLoading);
        assertEquals(View.VISIBLE, card(whatsNew, "Best Friends").findViewById(R.id.tv_use_theme).getVisibility());
    }

    @Test
    public void aThemeNeedingANewerAppAsksForTheUpdateInstead() throws Exception {
        launch();
        File whatsNew = new File(app.getApplicationInfo().dataDir, "asset_theam_story/WhatsNew.json");
        String json = new String(Files.readAllBytes(whatsNew.toPath()), StandardCharsets.UTF_8);
        // Raising App_Version in the cached What's New file from 1.0 to 1.5 makes the next launch
        // list a theme this build cannot use.
        Files.write(whatsNew.toPath(), json.replace("\"App_Version\":\"1.0\"", "\"App_Version\":\"1.5\"").getBytes(StandardCharsets.UTF_8));
        StoryFragment story = launch();
        card(page(story, 0), "Best Friends").findViewById(R.id.rl_download).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update Application to use this them.", shadowOf(dialog).getMessage());
        assertTrue(AdUtils.downloadStates.isEmpty());
        // No service start was recorded, so nothing was downloaded.
        assertNull(Screens.nextStart(app, TheameDownloadService.class));
    }

    @Test
    public void anUnreadableCachedTabListShowsRetryAndRetryFetchesTheTabs() throws Exception {
        launch();
        // A truncated JSON array makes the cached tab list unreadable on the next launch.
        Files.write(new File(app.getApplicationInfo().dataDir, "asset_theam_story/all_theme_offline_json_story.json").toPath(),
                "[{\"Id\":".getBytes(StandardCharsets.UTF_8));
        StoryFragment story = launch();
        assertEquals(View.VISIBLE, story.retryLayout.getVisibility());

        story.retryButton.performClick();
        waitFor(() -> story.tabLayout.getTabCount() > 0);
        assertEquals(Arrays.asList("What's New", "Friendship", "Festival"), tabs(story));
    }

    @Test
    public void theStoryPagesComeBackWhenTheScreenIsRecreated() throws Exception {
        launch();
        // Only MainActivity, the second controller, is recreated; Unity's activity stays.
        screens.get(1).recreate();
        // The recreated screen publishes a new StoryFragment, so the static is read after
        // recreate.
        StoryFragment story = MyApplication.storyFragment;
        waitFor(() -> page(story, 2) != null && page(story, 2).adapter != null);
        assertNotNull(card(page(story, 0), "Best Friends"));
        story.tabLayout.getTabAt(2).select();
        waitFor(() -> card(page(story, 2), "Diwali Lights") != null);
        assertNotNull(card(page(story, 2), "Diwali Lights"));
    }
}
