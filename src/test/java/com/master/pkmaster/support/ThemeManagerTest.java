/*
 * Drives ThemeManager.loadOfflineThemes against a local content server and a real theme folder. It
 * then checks the messages sent to Unity, the sd-card list written and the download-done
 * preference. setUp first loads theme metadata through ThemeDataLoader, so the manager can match
 * each file in the folder to a listed theme. setUp also clears the static message list, the
 * download states and the theme folder, so nothing carries over between tests.
 */
package com.master.pkmaster.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.model.DownloadState;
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
import java.nio.file.Files;
import java.util.Arrays;

import contentserver.ContentServer;

/** ThemeManager as Unity calls it: the downloaded themes of the listed ones go to Unity and the sd-card list. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private Application app;
    private String dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, and the base URL points every request at it.
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.MESSAGES.clear();
        AdUtils.downloadStates.clear();
        dir = new StoragePaths().getThemeDir();
        // After this only files placed by a test are in the folder, so the expected messages
        // depend on nothing else.
        for (File f : new File(dir).listFiles()) f.delete();
        // The story page's theme list and the status page's "Love" category, as the app loads them.
        new ThemeDataLoader().applyNewThemeJson("2018-10-08 22:26:23");
        new ThemeDataLoader().loadOnlineSingleThemes(app, "Love", 1, 0);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /**
     * Writes a theme's sound with the given size and a 2048-byte bundle, both named after the
     * media name.
     */
    private void placeFiles(String media, int soundBytes) throws Exception {
        Files.write(new File(dir, media + ".mp3").toPath(), new byte[soundBytes]);
        Files.write(new File(dir, media + ".bundle").toPath(), new byte[2048]);
    }

    private static JSONArray sdCardList() throws Exception {
        return new JSONObject(JsonFileStore.readSdCardJson()).getJSONArray("data");
    }

    @Test
    public void downloadedThemesGoToUnityAndTheSdCardList() throws Exception {
        placeFiles("best_friends", 4511);
        placeFiles("love_hearts", 4511);
        // The done list holds each bundle file name in brackets.
        PrefsHelper.getSlideshowPrefs(app).putString("pref_key_download_done", "[best_friends.bundle][love_hearts.bundle]");

        // Unity asks again whenever it lists the downloaded themes: each call sends each theme once.
        ThemeManager.loadOfflineThemes();
        UnityPlayer.MESSAGES.clear();
        ThemeManager.loadOfflineThemes();

        // Values for several themes are joined with ?, with love_hearts first in every message.
        String bundles = dir + "/love_hearts.bundle?" + dir + "/best_friends.bundle";
        String sounds = dir + "/love_hearts.mp3?" + dir + "/best_friends.mp3";
        assertEquals(Arrays.asList("SelectImage/FillThemeBundleUrl/" + bundles, "SelectImage/FillThemeSongUrl/" + sounds,
                "SelectImage/FillThemeGameObjName/LoveHearts?BestFriends", "SelectImage/FillThemeHieght/1280?1280",
                "SelectImage/FillThemeWidth/720?720", "SelectImage/FillThemeNoOfImages/5?5",
                "SelectImage/FillDownloadTheme/1"), UnityPlayer.MESSAGES);
        JSONArray list = sdCardList();
        assertEquals(2, list.length());
        assertEquals("BestFriends", list.getJSONObject(1).getString(Constants.JsonKeys.NAME));
        assertEquals(dir + "/best_friends.bundle", list.getJSONObject(1).getString(Constants.JsonKeys.SIZE));
    }

    @Test
    public void partialAndStillDownloadingThemesAreLeftOutAndCompleteFilesSeedTheList() throws Exception {
        placeFiles("best_friends", 4511);
        // holi_colors gets a 100-byte sound where the others get 4511, so its download counts as
        // incomplete.
        placeFiles("holi_colors", 100);
        placeFiles("love_hearts", 4511);
        // Marking love_hearts as still downloading keeps that theme out even though its files are
        // complete.
        DownloadState running = new DownloadState();
        running.assetFileName = "love_hearts.bundle";
        running.downloading = true;
        AdUtils.downloadStates.add(running);

        ThemeManager.loadOfflineThemes();

        // Index 2 is the game object message, and only BestFriends remains in it.
        assertEquals("SelectImage/FillThemeGameObjName/BestFriends", UnityPlayer.MESSAGES.get(2));
        assertEquals(1, sdCardList().length());
        // With no done list stored, one is built from the themes whose files are complete, leaving
        // holi_colors out.
        assertEquals("[love_hearts.bundle][best_friends.bundle]",
                PrefsHelper.getSlideshowPrefs(app).getString("pref_key_download_done", ""));
    }
}
