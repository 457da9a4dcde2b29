/*
 * Starts the home screen under Robolectric against a local content server and checks its pages,
 * tabs, banner, drawer, toolbar, re-download clean-up and storage permission flow. The server
 * starts once for the class and stops after all tests. open points the app's base URL at it,
 * clears the Unity launcher's static instance, optionally grants storage, builds the screen and
 * drains the main looper. Tests then click views and read the started intents through started,
 * which drains the looper first so that starts posted by clicks are recorded.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.ThemeColorAdapter;
import com.master.pkmaster.fragment.StatusVideoFragment;
import com.master.pkmaster.fragment.ThemeFragmentTest;
import com.master.pkmaster.fragment.VideoCommunityFragment;
import com.master.pkmaster.story.StoryFragment;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.PrefsHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import contentserver.ContentServer;
import nl.psdcompany.duonavigationdrawer.views.DuoMenuView;

/** The home screen, started the way the other screens start it, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The port the content server bound, shared by every test of the class because the server runs
     * once per class.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started with 0; the returned port is what open builds the base URL from.
        port = ContentServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    private ActivityController<MainActivity> controller;

    @After
    public void closeScreen() {
        // Its late page loads must not lay out a screen of the next test.
        controller.close();
    }

    private MainActivity open(Intent intent, boolean storageGranted) {
        ApiUrls.setBaseUrl("http://localhost:" + port + "/");
        // Cleared so the screen does not see a Unity launcher instance left by an earlier test.
        UnityPlayerActivity.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        if (storageGranted) {
            // Without the grant the screen asks for storage instead, which the permission test
            // relies on.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Drains posted work so that page loads and the banner have started before the test
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent started(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The name on a page's first card, or null before the page shows a card. */
    private static String firstCardName(Fragment page, int listId, int nameId) {
        // Yields null while the page fragment, its view or its list is missing, or the list has no
        // rows yet, so it can be polled until the first card appears.
        RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(listId);
        return list == null || list.getChildCount() == 0 ? null
                : ((TextView) list.getChildAt(0).findViewById(nameId)).getText().toString();
    }

    @Test
    public void opensWithThreePagesAndBannerAndResetsStateWithStorage() throws InterruptedException {
        MainActivity activity = open(new Intent(), true);

        ViewPager pager = activity.findViewById(R.id.frame_container);
        assertEquals(3, pager.getAdapter().getCount());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof StoryFragment);
        assertTrue(pages.getItem(1) instanceof StatusVideoFragment);
        assertTrue(pages.getItem(2) instanceof VideoCommunityFragment);

        // The user opens the community page straight from the story page, then the status page, by their tabs.
        TabLayout tabs = activity.findViewById(R.id.home_tabs);
        assertEquals("Story", tabs.getTabAt(0).getText());
        // TabLayout's first child is the strip holding one view per tab, so its child 2 is the
        // Community tab and child 1 the Status tab.
        ViewGroup tabViews = (ViewGroup) tabs.getChildAt(0);
        tabViews.getChildAt(2).performClick();
        // Clicking the tab changes the page; the wait lasts until the page's list, loaded from the
        // content server, shows a card.
        ThemeFragmentTest.idleUntil(() -> firstCardName(MyApplication.videoCommunityFragment, R.id.rvAlubmPhotosVc, R.id.tv_name_vc) != null, 30);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Community", tabs.getTabAt(2).getText());
        assertEquals("clip_sunset.mp4", firstCardName(MyApplication.videoCommunityFragment, R.id.rvAlubmPhotosVc, R.id.tv_name_vc));
        assertEquals(activity, MyApplication.videoCommunityFragment.getActivity());

        tabViews.getChildAt(1).performClick();
        ThemeFragmentTest.idleUntil(() -> firstCardName(MyApplication.statusVideoFragment, R.id.rv_recycler_view, R.id.tv_name) != null, 30);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Status", tabs.getTabAt(1).getText());
        assertEquals("Love Hearts", firstCardName(MyApplication.statusVideoFragment, R.id.rv_recycler_view, R.id.tv_name));

        FrameLayout banner = activity.findViewById(R.id.ad_view_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // resetState ran: the video-audio preparation stored the ffmpeg size, the gallery was reloaded
        assertEquals("18439556", PrefsHelper.getSlideshowPrefs(activity).getString("pref_key_file_size", null));
        assertNotNull(MyApplication.getInstance().getBucketImages());
    }

    @Test
    public void drawerOptionsAndToolbarOpenTheirScreens() {
        MainActivity activity = open(new Intent(), true);
        DuoMenuView menu = (DuoMenuView) activity.<nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout>findViewById(R.id.drawer).getMenuView();
        // Seven drawer rows, which the clicks below walk by index; row 2 starts no activity.
        assertEquals(7, menu.getChildCount());

        menu.getChildAt(0).performClick();
        assertEquals(AllVideoListActivity.class.getName(), started(activity).getComponent().getClassName());
        menu.getChildAt(1).performClick();
        assertEquals(ChangeWatermarkActivity.class.getName(), started(activity).getComponent().getClassName());
        menu.getChildAt(2).performClick();
        assertEquals(null, started(activity));

        menu.getChildAt(3).performClick();
        // The started intent is a chooser, and the mail intent it offers sits in its EXTRA_INTENT
        // extra.
        Intent mail = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        menu.getChildAt(4).performClick();
        // Rating opens the store page for this package, and sharing sends text that ends with the
        // same details path.
        assertEquals("market://details?id=com.master.pkmaster", started(activity).getDataString());
        menu.getChildAt(5).performClick();
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.master.pkmaster"));
        menu.getChildAt(6).performClick();
        assertEquals(activity.getString(R.string.privacy_policy_url), started(activity).getDataString());

        // The toolbar's info item opens the info screen; back starts the exit screen and finishes
        // home.
        shadowOf(activity).clickMenuItem(R.id.info);
        assertEquals(InfoActivity.class.getName(), started(activity).getComponent().getClassName());
        activity.onBackPressed();
        assertEquals(ExitActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerRowsBuiltAgainStillMarkTheChosenRow() {
        MainActivity activity = open(new Intent(), true);
        // A separate adapter and menu, so rows built twice can be checked apart from the home
        // drawer.
        ThemeColorAdapter adapter = new ThemeColorAdapter(new ArrayList<>(Arrays.asList("My Video", "Settings")),
                new int[]{R.drawable.icon_my_video_d, R.drawable.icon_setting}, activity);
        DuoMenuView menu = new DuoMenuView(activity);
        menu.setAdapter(adapter);
        // Setting the same adapter twice builds the rows again; selecting row 1 afterwards must
        // mark the rebuilt view and no other.
        menu.setAdapter(adapter);
        adapter.setItemSelected(1, true);
        assertTrue(menu.getChildAt(1).isSelected());
        assertFalse(menu.getChildAt(0).isSelected());
    }

    @Test
    public void reDownloadDeletesTheThemeFilesAndItsDownloadedMark() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File video = new File(dir, "love.mp4");
        File thumb = new File(dir, "love.jpg");
        assertTrue(video.createNewFile() && thumb.createNewFile());
        // The done list holds one bracketed file name per downloaded theme; love.mp4 follows
        // another entry, so the test shows that only its own mark is removed.
        PrefsHelper.getSlideshowPrefs(RuntimeEnvironment.getApplication()).putString("pref_key_download_done", "[old.mp4][love.mp4]");

        // Fields are separated by $, with the video path second and the thumbnail seventh and
        // filler in between.
        Intent intent = new Intent().putExtra("ReDownload", 1)
                .putExtra("mThemeData", "1$" + video + "$a$b$c$d$" + thumb);
        MainActivity activity = open(intent, true);

        assertFalse(video.exists());
        assertFalse(thumb.exists());
        assertEquals("[old.mp4]", PrefsHelper.getSlideshowPrefs(activity).getString("pref_key_download_done", null));
    }

    @Test
    public void withoutStorageItAsksAndAfterALastingDenialOffersSettingsOrExit() {
        MainActivity activity = open(new Intent(), false);
        // Without storage the screen requests it at start with request code 123.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial fed back with the same code makes the screen show the dialog asking to allow
        // the permission.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow Required Permission", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens this app's system settings page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(activity).getAction());
    }
}
