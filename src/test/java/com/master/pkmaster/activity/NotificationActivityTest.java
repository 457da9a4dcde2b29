/*
 * Covers a theme that arrives by notification. The launcher activity gets the theme as a
 * one-element JSON array in its details extra and starts the notification screen, which shows the
 * theme, downloads it through the download service and hands it to Unity. A fresh content server
 * starts before each test and stops after it. setUp clears the static download lists, the main
 * activity reference, Unity's messages and the theme folder, so each test starts with nothing
 * queued or downloaded. Tests take the service's start intent and run the service by hand.
 */
package com.master.pkmaster.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.master.pkmaster.fragment.ThemeFragmentTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.Screens;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.StoragePaths;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import ch.halcyon.squareprogressbar.SquareProgressBar;
import contentserver.ContentServer;

/** A theme pushed by a notification: the launcher opens its screen, which downloads and uses it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on the port start returns, and the base URL points at it
        // before any screen is built.
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Cleared because they are static and filled by the download screen; the second test
        // counts them.
        AdUtils.themeItems.clear();
        AdUtils.downloadStates.clear();
        AdUtils.pageIndex = 0;
        MyApplication.mainActivity = null;
        UnityPlayer.MESSAGES.clear();
        // Deleting earlier theme files makes the size checks measure only this test's download.
        for (File f : new File(new StoragePaths().getThemeDir()).listFiles())
            f.delete();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void pushedThemeOpensOnItsScreenDownloadsAndIsUsed() throws Exception {
        // The push carries the theme as the server lists it (Love Hearts).
        JSONObject theme = new JSONObject(loveCategory()).getJSONArray("data").getJSONObject(0);
        Intent push = new Intent(app, UnityPlayerActivity.class).putExtra("details", new JSONArray().put(theme).toString());
        UnityPlayerActivity launcher = Robolectric.buildActivity(UnityPlayerActivity.class, push).setup().get();

        // The launcher does not show the theme itself; it starts the notification screen, whose
        // intent is reused below.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals("Love Hearts", ((TextView) screen.findViewById(R.id.tv_name)).getText());
        SquareProgressBar thumb = screen.findViewById(R.id.subi2);
        // Waits for the thumbnail to load before asserting it has a picture.
        Screens.awaitDrawable(thumb.getImageView());
        assertTrue(thumb.getImageView().getDrawable() != null);
        // At the smallest screen (320x470 dp) the picture gives way as a square, and Download shows whole.
        assertPictureSquareAndWhole(screen, R.id.rl_download);
        // Narrower than the 240 the tall screen gives it, so the picture shrank to fit.
        assertTrue(thumb.getWidth() < 240);

        screen.findViewById(R.id.rl_download).performClick();
        // The click only requests the service; its start intent is taken from the app, and the
        // service is created and run by hand.
        Intent service = Screens.nextStart(app, TheameDownloadService.class);
        Robolectric.buildService(TheameDownloadService.class, service).create().startCommand(0, 1);
        idleUntil(() -> screen.findViewById(R.id.tv_use_theme).getVisibility() == View.VISIBLE, 15);
        assertPictureSquareAndWhole(screen, R.id.tv_use_theme);
        String dir = new StoragePaths().getThemeDir();
        // Exact sizes of the served mp3 and bundle, so a partial download fails the test.
        assertEquals(4511, new File(dir, "love_hearts.mp3").length());
        assertEquals(2048, new File(dir, "love_hearts.bundle").length());
        // Once the download is done, both static lists are empty again.
        assertTrue(AdUtils.themeItems.isEmpty() && AdUtils.downloadStates.isEmpty());

        screen.findViewById(R.id.tv_use_theme).performClick();
        // Use sends Unity the theme name, the bundle and mp3 paths and further fields joined by ?,
        // and finishes the screen.
        assertTrue(UnityPlayer.MESSAGES.contains("SelectImage/LoadDownloadTheme/Love Hearts?" + dir
                + "/love_hearts.bundle?" + dir + "/love_hearts.mp3?5?1280?720"));
        assertTrue(screen.isFinishing());
        // ... and counts the use on the server.
        idleUntil(() -> loveCategory().contains("\"Theme_Counter\":\"13\""), 10);

        // On a tall phone the picture keeps its full 240 dp.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        // The same intent opens a second screen, laid out afresh under the tall qualifiers.
        NotificationActivity tall = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertPictureSquareAndWhole(tall, R.id.tv_use_theme);
        assertEquals(240, tall.findViewById(R.id.subi2).getWidth());
    }

    /** The picture is square and the button ends inside the screen's column, above its padding. */
    private static void assertPictureSquareAndWhole(NotificationActivity screen, int button) {
        // Drains the looper so layout has run before any size is read.
        shadowOf(getMainLooper()).idle();
        View picture = screen.findViewById(R.id.subi2);
        // The column is the picture's grandparent; the button must end no lower than the column's
        // height less its bottom padding.
        View column = (View) picture.getParent().getParent();
        assertEquals(picture.getWidth(), picture.getHeight());
        assertTrue(screen.findViewById(button).getBottom() <= column.getHeight() - column.getPaddingBottom());
    }

    static String loveCategory() {
        // The \A delimiter makes the whole response a single token; any failure returns empty, so
        // polling for the counter keeps retrying instead of throwing.
        try (Scanner s = new Scanner(new URL(ApiUrls.singleCategoryUrl + "?cat_id=1").openStream()).useDelimiter("\\A")) {
            return s.next();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void reopeningTheScreenWhileItsThemeDownloadsKeepsTheDownload() throws Exception {
        JSONObject theme = new JSONObject(loveCategory()).getJSONArray("data").getJSONObject(0);
        Intent push = new Intent(app, UnityPlayerActivity.class).putExtra("details", new JSONArray().put(theme).toString());
        Intent opened = shadowOf(Robolectric.buildActivity(UnityPlayerActivity.class, push).setup().get()).getNextStartedActivity();
        // The first screen starts the download, but its service has not run yet.
        Robolectric.buildActivity(NotificationActivity.class, opened).setup().get().findViewById(R.id.rl_download).performClick();

        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        // Reopening leaves exactly one queued theme, so the pending download is neither dropped
        // nor doubled.
        assertEquals(1, AdUtils.themeItems.size());
        // Running the service then completes the download, and the reopened screen shows Use.
        Robolectric.buildService(TheameDownloadService.class, Screens.nextStart(app, TheameDownloadService.class)).create().startCommand(0, 1);
        idleUntil(() -> again.findViewById(R.id.tv_use_theme).getVisibility() == View.VISIBLE, 15);
        assertEquals(2048, new File(new StoragePaths().getThemeDir(), "love_hearts.bundle").length());
    }
}
