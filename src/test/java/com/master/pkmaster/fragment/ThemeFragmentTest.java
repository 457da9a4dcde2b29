/*
 * Drives the status theme pages end to end through the real activities against the content server:
 * loading categories online and from the cache, retry and time-out handling, the one-at-a-time
 * download queue, failed downloads, the update dialog for themes that need a newer app, and
 * sending a downloaded theme to Unity. setUp resets the static queues in AdUtils and empties the
 * theme directory, so no card starts out as downloaded. Helpers launch the screen, find pages by
 * their pager tag, read card names, and pump the main looper until a condition holds.
 */
package com.master.pkmaster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brinetia.CallAndroid;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.Screens;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * The status theme page as the user reaches it: UnityPlayerActivity, then MainActivity turned to
 * its status page, with the content server (stubs/java/contentserver) answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeFragmentTest {

    /**
     * The port is kept in a static field, so that ContentServer.start(port) in a test brings the
     * server back at the address ApiUrls already holds; the very first start is asked for port 0.
     */
    static int port;
    Application app;
    String themeDir;

    @Before
    public void setUp() throws Exception {
        port = ContentServer.start(port);
        ApiUrls.setBaseUrl("http://localhost:" + port + "/");
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted so that the app can read and write the theme directory
        // from StoragePaths.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The download queue, the download states, pageIndex, the visible page and the recorded
        // Unity messages are all static, so each test resets them before it starts.
        AdUtils.themeItems.clear();
        AdUtils.downloadStates.clear();
        AdUtils.pageIndex = 0;
        ThemeFragment.visiblePage = -1;
        UnityPlayer.MESSAGES.clear();
        themeDir = new StoragePaths().getThemeDir();
        // Files left by an earlier test would make their cards show Use instead of Download.
        for (File f : new File(themeDir).listFiles())
            f.delete();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    // ---------------------------------------------------------------- helpers

    public static void idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // Polls every 20 ms until the deadline and idles the main looper before each check,
        // because background results reach the views only through posted main-thread callbacks.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // One more idle and check after the deadline lets a condition met during the last sleep
        // still pass; otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the app and turns to the status page; waits for its tabs or its retry panel. */
    static StatusVideoFragment launch() throws InterruptedException {
        return launch(Robolectric.buildActivity(MainActivity.class));
    }

    static StatusVideoFragment launch(ActivityController<MainActivity> home) throws InterruptedException {
        // UnityPlayerActivity is set up first, as on a real start, before the MainActivity
        // controller is set up.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        MainActivity main = home.setup().get();
        ((ViewPager) main.findViewById(R.id.frame_container)).setCurrentItem(1);
        // Waits for either tabs or the retry panel, so both online and offline launches return
        // instead of timing out.
        idleUntil(() -> MyApplication.statusVideoFragment != null
                && (MyApplication.statusVideoFragment.tabLayout.getTabCount() > 0
                || MyApplication.statusVideoFragment.retryLayout.getVisibility() == View.VISIBLE), 30);
        return MyApplication.statusVideoFragment;
    }

    static ThemeFragment page(StatusVideoFragment status, int i) {
        // Looks the page up by the tag that FragmentPagerAdapter gives its fragments,
        // "android:switcher:<pager id>:<position>"; the result is null until that page has been
        // created.
        return (ThemeFragment) status.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
    }

    /** Taps a category tab and waits for its grid. */
    static ThemeFragment openTab(StatusVideoFragment status, int i) throws InterruptedException {
        status.tabLayout.getTabAt(i).select();
        // The category loads asynchronously, so the wait lasts until the page exists and its grid
        // has laid out at least one card.
        idleUntil(() -> page(status, i) != null && page(status, i).recyclerView.getChildCount() > 0, 10);
        return page(status, i);
    }

    static List<String> names(ThemeFragment page) {
        List<String> out = new ArrayList<>();
        // Only cards that are laid out are read, in on-screen order.
        for (int i = 0; i < page.recyclerView.getChildCount(); i++)
            out.add(((TextView) page.recyclerView.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return out;
    }

    static View card(ThemeFragment page, String name) {
        // When the name is absent, indexOf gives -1 and getChildAt returns null.
        return page.recyclerView.getChildAt(names(page).indexOf(name));
    }

    static boolean showsUse(View card) {
        // A downloaded card shows the Use label and hides the download button; both conditions are
        // required.
        return card.findViewById(R.id.tv_use_theme).getVisibility() == View.VISIBLE
                && card.findViewById(R.id.rl_download).getVisibility() == View.GONE;
    }

    /** Runs the theme download service the way Android starts it, and waits for the queue to empty. */
    void runDownloads() throws InterruptedException {
        // Takes the start intent the app asked for and replays create and onStartCommand on the
        // service, then waits until the queue and the states have drained.
        Intent intent = Screens.nextStart(app, TheameDownloadService.class);
        Robolectric.buildService(TheameDownloadService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> AdUtils.themeItems.isEmpty() && AdUtils.downloadStates.isEmpty(), 15);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    void copyMedia(String name) throws Exception {
        // Copies both server files into the theme directory, so the theme counts as downloaded
        // without any network.
        Files.copy(new File("stubs/server-data/media/sounds/" + name + ".mp3").toPath(), new File(themeDir, name + ".mp3").toPath());
        Files.copy(new File("stubs/server-data/media/bundles/" + name + ".bundle").toPath(), new File(themeDir, name + ".bundle").toPath());
    }

    // ---------------------------------------------------------------- job 2: status themes

    @Test
    public void statusPageLoadsCategoriesAndEachCategoryOnceThenUsesTheCacheOffline() throws Exception {
        StatusVideoFragment status = launch();
        // Online, the server answers with three categories; tab 1 is labelled Love.
        assertEquals(3, status.tabLayout.getTabCount());
        assertEquals("Love", ((TextView) status.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.custom_text)).getText());
        assertEquals(Arrays.asList("Love Hearts", "Cake Party"), names(openTab(status, 0)));
        assertEquals(Arrays.asList("Love Hearts", "Rose Frame"), names(openTab(status, 1)));

        // Next launch without a network: the tabs and the category come from the cache.
        setOnline(false);
        // The second launch runs with the network off and must rebuild the tabs and the Love grid
        // from what the first launch cached.
        status = launch();
        assertEquals(3, status.tabLayout.getTabCount());
        assertEquals(Arrays.asList("Love Hearts", "Rose Frame"), names(openTab(status, 1)));
        // A category never opened online has no cache: its page shows the retry panel.
        status.tabLayout.getTabAt(2).select();
        StatusVideoFragment s = status;
        // Category 2 was never opened online, so nothing is cached for it and its page must fall
        // back to the retry panel.
        idleUntil(() -> page(s, 2).retryLayout.getVisibility() == View.VISIBLE, 5);
    }

    @Test
    public void firstLaunchOfflineOrRefusedShowsRetryAndRetryLoadsOnline() throws Exception {
        setOnline(false);
        StatusVideoFragment status = launch();
        // Offline with no cache, the status page shows the retry panel and no tabs.
        assertEquals(View.VISIBLE, status.retryLayout.getVisibility());
        assertEquals(0, status.tabLayout.getTabCount());

        // Online, but the server refuses: no answer shows the retry panel again, not a blank page.
        setOnline(true);
        ContentServer.stop();
        status.retryButton.performClick();
        idleUntil(() -> status.retryLayout.getVisibility() == View.VISIBLE, 10);
        assertEquals(0, status.tabLayout.getTabCount());

        // Restarting on the same port makes the base URL valid again, so the second retry loads
        // the three tabs.
        ContentServer.start(port);
        status.retryButton.performClick();
        idleUntil(() -> status.tabLayout.getTabCount() == 3, 10);
        assertEquals(Arrays.asList("Love Hearts", "Cake Party"), names(openTab(status, 0)));
    }

    @Test
    public void slowServerShowsTheTimeOutToastAndRetry() throws Exception {
        // The socket listens but the code never accepts or answers on it, so requests to it get no
        // response and the app's time-out path runs; try-with-resources closes the socket
        // afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiUrls.setBaseUrl("http://localhost:" + silent.getLocalPort() + "/");
            StatusVideoFragment status = launch();
                assertTrue(ShadowToast.showedToast("Slow Internet Connection."));
            assertEquals(View.VISIBLE, status.retryLayout.getVisibility());
        }
    }

    // ---------------------------------------------------------------- job 3: download a theme

    @Test
    public void downloadShowsProgressLandsFilesThenUseAndRefusesASecondMeanwhile() throws Exception {
        ThemeFragment love = openTab(launch(), 1);
        // The first click queues Rose Frame and hides its download button.
        card(love, "Rose Frame").findViewById(R.id.rl_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card(love, "Rose Frame").findViewById(R.id.rl_download).getVisibility());

        // A second click while one download is queued is refused with a toast, and the queue stays
        // at one entry.
        card(love, "Love Hearts").findViewById(R.id.rl_download).performClick();
        assertEquals("Please Wait.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AdUtils.themeItems.size());

        runDownloads();
        assertTrue(showsUse(card(love, "Rose Frame")));
        // Rose Frame is item 1 of the Love list, as names() showed above.
        assertEquals(100, love.themes.get(1).getProgress());
        assertEquals(4511, new File(themeDir, "rose_frame.mp3").length());
        assertEquals(2048, new File(themeDir, "rose_frame.bundle").length());
        // The finished bundle name is recorded in brackets in the pref_key_download_done
        // preference.
        assertTrue(PrefsHelper.getSlideshowPrefs(app).getString("pref_key_download_done", "").contains("[rose_frame.bundle]"));

        // With the queue empty again, the next download runs.
        card(love, "Love Hearts").findViewById(R.id.rl_download).performClick();
        runDownloads();
        assertTrue(showsUse(card(love, "Love Hearts")));
    }

    @Test
    public void failedDownloadResetsTheCardAndTheQueueAndTheNextRuns() throws Exception {
        ThemeFragment love = openTab(launch(), 1);
        // The server is stopped before the click, so the download fails; the card must return to
        // Download, isLoading must be false and pageIndex must be 0.
        ContentServer.stop();
        card(love, "Love Hearts").findViewById(R.id.rl_download).performClick();
        runDownloads();
        View card = card(love, "Love Hearts");
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_download).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tv_use_theme).getVisibility());
        assertFalse(MyApplication.isLoading);
        assertEquals(0, AdUtils.pageIndex);

        // After the server restarts on the same port, the same card can be downloaded again.
        ContentServer.start(port);
        card.findViewById(R.id.rl_download).performClick();
        runDownloads();
        assertTrue(showsUse(card(love, "Love Hearts")));
    }

    @Test
    public void themeNeedingANewerAppShowsTheUpdateDialog() throws Exception {
        // The installed version name is set to "0.5" before launch, so the Cake Party card asks
        // for an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.5";
        ThemeFragment whatsNew = openTab(launch(), 0);
        card(whatsNew, "Cake Party").findViewById(R.id.rl_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please Update Application to use this theme.", shadowOf(dialog).getMessage());
        // A refused theme is never queued, and no service start is requested.
        assertTrue(AdUtils.themeItems.isEmpty());
        assertNull(Screens.nextStart(app, TheameDownloadService.class));
    }

    // ---------------------------------------------------------------- job 4: use a theme

    @Test
    public void usingADownloadedThemeCountsItAndSendsItToUnity() throws Exception {
        copyMedia("love_hearts");
        // The watermark name set here must come back as the first SelectImage message.
        CallAndroid.setWaterTex(app, "Sunny");
        ThemeFragment whatsNew = openTab(launch(), 0);
        View card = card(whatsNew, "Love Hearts");
        assertTrue(showsUse(card));

        card.findViewById(R.id.tv_use_theme).performClick();
        // Messages that do not start with "SelectImage/" are dropped, so only the two theme
        // messages are compared.
        UnityPlayer.MESSAGES.removeIf(m -> !m.startsWith("SelectImage/"));
        assertEquals(Arrays.asList("SelectImage/SetWatermarkNameFromAndroid/Sunny",
                "SelectImage/LoadDownloadTheme/Love Hearts?" + themeDir + "/love_hearts.bundle?"
                        + themeDir + "/love_hearts.mp3?5?1280?720"), UnityPlayer.MESSAGES);
        // The server-side Theme_Counter for category 1 is polled until it reads 13, because the
        // app reports the use asynchronously.
        idleUntil(() -> counter("1").contains("\"Theme_Counter\":\"13\""), 10);
    }

    static String counter(String catId) {
        // The "\\A" delimiter makes next() return the whole response as one token; any failure
        // returns an empty string, so idleUntil keeps polling.
        try (Scanner s = new Scanner(new URL(ApiUrls.singleCategoryUrl + "?cat_id=" + catId).openStream()).useDelimiter("\\A")) {
            return s.next();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void statusPageComesBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        openTab(launch(main), 1);

        // The static statusVideoFragment reference is read only after recreate, so it points to
        // the fragment of the new activity.
        main.recreate();
        StatusVideoFragment status = MyApplication.statusVideoFragment;
        idleUntil(() -> status.tabLayout.getTabCount() == 3, 30);
        assertEquals(Arrays.asList("Love Hearts", "Rose Frame"), names(openTab(status, 1)));
    }

    @Test
    public void downloadNewsForAGridAwaitingItsLayoutReachItsCards() throws Exception {
        StatusVideoFragment status = launch();
        ThemeFragment love = openTab(status, 1);
        DownloadState state = new DownloadState();
        state.assetFileName = "love_hearts.bundle";
        // A state for the bundle is added by hand, so the download callbacks below have an entry
        // that matches the asset name.
        AdUtils.downloadStates.add(state);
        // The grid is rebuilt, as when its themes load again; its cards come with the next layout pass.
        love.setupAdapter();
        status.onDownloadStarted("love_hearts.bundle");
        status.updateDownloadProgress(0, "love_hearts.bundle", 40f);
        // Progress is checked on the theme model, because no card view is bound yet at this point.
        assertEquals(40, love.themes.get(0).getProgress());
        status.onDownloadFailed("love_hearts.bundle");
        // Idling runs the layout pass, after which the card must reflect the failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card(love, "Love Hearts").findViewById(R.id.rl_download).getVisibility());

        love.setupAdapter();
        // The same sequence is repeated for a completed download: the card laid out after the
        // rebuild must show Use.
        status.onDownloadComplete(0, "love_hearts.bundle", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsUse(card(love, "Love Hearts")));
    }

    @Test
    public void relaunchWithFewerOrUnreadableCachedCategoriesStillShowsTheTabs() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        openTab(launch(first), 2);
        // Tearing the first activity down fully means the next launch starts over from the cached
        // JSON files.
        first.pause().stop().destroy();
        // The next launch, offline, finds one category cached, and that category's themes unreadable.
        JsonFileStore.saveTabJson("{\"data\":[{\"Id\":\"1\",\"Cat_Name\":\"Love\"}]}");
        JsonFileStore.saveThemeCatJson("{\"data\":[{\"Id\":", "Love");
        setOnline(false);
        StatusVideoFragment status = launch();
        // Despite the shorter and partly broken cache, the tabs appear and the first one is
        // selected; opening Love then shows the retry panel.
        assertEquals(2, status.tabLayout.getTabCount());
        assertEquals(0, status.tabLayout.getSelectedTabPosition());
        status.tabLayout.getTabAt(1).select();
        idleUntil(() -> page(status, 1).retryLayout.getVisibility() == View.VISIBLE, 5);
    }
}
