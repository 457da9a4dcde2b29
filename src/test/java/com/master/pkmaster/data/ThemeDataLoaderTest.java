/*
 * Runs ThemeDataLoader's network calls against ContentServer inside this JVM, then reads back what
 * the loader cached through JsonFileStore. The server starts once on a port the system picks, and
 * the static port keeps it running across tests until stopServer. ApiUrls gets its base URL again
 * before every test, because the failure tests point it at a port with no server or with a server
 * that never answers. Expected sizes are read from the server's media files on disk, so the checks
 * follow those files and not fixed numbers.
 */
package com.master.pkmaster.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.model.VideoItem;
import com.master.pkmaster.music.MusicLoader;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/** ThemeDataLoader's server calls against the content server (stubs/java/contentserver), in-process. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDataLoaderTest {

    private static int port;

    private final ThemeDataLoader loader = new ThemeDataLoader();

    @Before
    public void pointAtServer() throws IOException {
        // port is static and is 0 only before the first test of the class, so the server starts
        // once rather than once per test.
        if (port == 0) {
            port = ContentServer.start(0);
        }
        // Set every time because two tests point ApiUrls elsewhere, and the base URL outlives the
        // test that changed it.
        ApiUrls.setBaseUrl("http://localhost:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    private static List<String> names(List<ThemeItem> themes) {
        List<String> out = new ArrayList<>();
        for (ThemeItem theme : themes) {
            out.add(theme.getThemeName());
        }
        return out;
    }

    private static long mediaSize(String name) {
        // A relative path, so it resolves against the directory the tests run from.
        return new File("stubs/server-data/media/" + name).length();
    }

    @Test
    public void statusCategoriesAndWhatsNewComeFromTheServerAndAreCached() {
        CategoryList list = loader.loadCategories(0);

        assertEquals("normal", list.status);
        // ids and titles are parallel lists in server order.
        assertEquals(Arrays.asList("1", "2"), list.ids);
        assertEquals(Arrays.asList("Love", "Birthday"), list.titles);
        assertEquals(Arrays.asList("Love Hearts", "Cake Party"), names(list.newThemes));

        // The offline path of the status page reads the same data back from the caches.
        assertEquals(list.names, JsonFileStore.parseCategoryNames(JsonFileStore.readTabJson()).names);
        assertEquals(names(list.newThemes),
                names(JsonFileStore.parseThemeList(JsonFileStore.readThemeCatJson("What's New"), "WhatsNew")));
    }

    @Test
    public void singleCategoryThemesPointIntoTheThemeFolderAndAreCached() {
        ArrayList<ThemeItem> themes = loader.loadOnlineSingleThemes(RuntimeEnvironment.getApplication(), "Festival", 4, 0);

        assertEquals(Arrays.asList("Diwali Lights", "Holi Colors"), names(themes));
        // Local paths join the theme folder and the asset file name with File.separator. Only the
        // bundle URL points at the server.
        String themeDir = new StoragePaths().getThemeDir();
        ThemeItem holi = themes.get(1);
        assertEquals(themeDir + File.separator + "holi_colors.mp3", holi.getSoundFilePath());
        assertEquals(themeDir + File.separator + "holi_colors.bundle", holi.getAnimFilePath());
        assertEquals("holi_colors.bundle", holi.getAssetFileName());
        assertEquals(mediaSize("bundles/holi_colors.bundle"), holi.getBundleSize());
        assertEquals(mediaSize("sounds/holi_colors.mp3"), holi.getSoundSize());
        assertEquals("http://localhost:" + port + "/media/bundles/holi_colors.bundle", holi.getBundleUrl());

        // Reading the Festival cache back under the "data" key must give the same names in the
        // same order.
        assertEquals(names(themes), names(JsonFileStore.parseThemeList(JsonFileStore.readThemeCatJson("Festival"), "data")));
    }

    @Test
    public void themeUseIsCountedByTheServer() {
        // The counter is read from the server both before and after, so the check holds whatever
        // count earlier tests left.
        int before = Integer.parseInt(loader.loadSingleCategoryThemes(4, "Festival", 0).get(1).getCounterText());

        // Two posts for the same theme through different tab URLs each count once, giving before +
        // 2.
        loader.postThemeUse(203, ApiUrls.themeTabUrl, 0);
        loader.postThemeUse(203, ApiUrls.storyTabUrl, 1);

        assertEquals(before + 2, Integer.parseInt(loader.loadSingleCategoryThemes(4, "Festival", 0).get(1).getCounterText()));
    }

    @Test
    public void storyThemeListFillsTheStoryCachesUntilNothingChanged() {
        Application app = RuntimeEnvironment.getApplication();
        // An old timestamp gets a full answer. Besides returning the JSON, it fills the story tab
        // cache, the per-category story caches and two ad preferences.
        String json = loader.applyNewThemeJson("2018-10-08 22:26:23");

        assertTrue(json.contains("\"Best Friends\""));
        assertEquals(Arrays.asList("Friendship", "Festival"), JsonFileStore.parseCategoryNames(JsonFileStore.readStoryJson()).names);
        assertEquals(Arrays.asList("Best Friends", "Holi Colors"),
                names(JsonFileStore.parseThemeList(JsonFileStore.readStoryCatJson("What's New"), "WhatsNew")));
        assertEquals(Arrays.asList("Diwali Lights", "Holi Colors"),
                names(JsonFileStore.parseThemeList(JsonFileStore.readStoryCatJson("Festival"), "data")));
        assertEquals(3, JsonFileStore.parseThemeList(JsonFileStore.readStoryCatJson("searchlist"), "data").size());
        assertEquals(2, PrefsHelper.getSlideshowPrefs(app).getInt("pref_key_show_ad", 0));
        assertEquals(5, PrefsHelper.getSlideshowPrefs(app).getInt("pref_key_native_ad_place", 0));

        // No theme is newer than this: the server answers "Not change in theme".
        assertEquals("", loader.applyNewThemeJson("2099-01-01 00:00:00"));
    }

    @Test
    public void communityVideosPointIntoTheVideoFolderAndAreCached() {
        ArrayList<VideoItem> videos = loader.loadVideoList();

        assertEquals(2, videos.size());
        VideoItem sunset = videos.get(0);
        assertEquals("clip_sunset.mp4", sunset.getFileName());
        // Video paths join the video folder and the file name, just as theme paths use the theme
        // folder.
        assertEquals(new StoragePaths().getVideoDir() + File.separator + "clip_sunset.mp4", sunset.getFilePath());
        // The size comes from the server's file on disk; the counter 42 is read from the stub
        // data.
        assertEquals(mediaSize("videos/clip_sunset.mp4"), sunset.getSize());
        assertEquals(42, sunset.getCounter());

        assertEquals(2, JsonFileStore.parseVideoList(JsonFileStore.readVideoJson(), "data").size());
    }

    @Test
    public void songTabsAndEachCategorysSongsAreStored() throws IOException {
        // A static call that returns the same "normal" status string as loadCategories and stores
        // the song tabs.
        assertEquals("normal", ThemeDataLoader.refreshSongCategories());
        JsonFileStore.CategoryLists tabs = JsonFileStore.parseCategoryList(JsonFileStore.readSongTabJson());
        assertEquals(Arrays.asList("1", "2"), tabs.ids);
        assertEquals(Arrays.asList("Romantic", "Party"), tabs.names);

        // Writes this category's songs to a file named after it in the local music folder. That
        // file must hold Romantic's songs and not Party's.
        ThemeDataLoader.fetchCategorySongs(1, "Romantic");

        File songs = new File(MusicLoader.getLocalMusicDir(RuntimeEnvironment.getApplication()), "Romantic.json");
        String json = new String(Files.readAllBytes(songs.toPath()), "UTF-8");
        assertTrue(json.contains("Soft Piano"));
        assertFalse(json.contains("Party Beat"));
    }

    @Test
    public void noAnswerLeavesTheCachesAndReportsEachCallersSentinel() throws IOException {
        // Loads once while the server answers, so the tab cache holds data whose survival is
        // checked at the end.
        loader.loadCategories(0);
        String cachedTabs = JsonFileStore.readTabJson();
        int freePort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connections are refused at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        ApiUrls.setBaseUrl("http://localhost:" + freePort + "/");

        // Each caller reports the same refused connection with its own sentinel: #NO_RESPONSE# for
        // these two calls, but #TIME_OUT# for applyNewThemeJson.
        assertEquals("#NO_RESPONSE#", loader.initThemeData());
        assertEquals("#NO_RESPONSE#", ThemeDataLoader.refreshSongCategories());
        assertEquals("#TIME_OUT#", loader.applyNewThemeJson("2018-10-08 22:26:23"));
        // The list loaders give empty results rather than throwing.
        assertEquals(0, loader.loadCategories(0).names.size());
        assertEquals(0, loader.loadVideoList().size());
        // The failed call must leave the earlier tab cache unchanged.
        assertEquals(cachedTabs, JsonFileStore.readTabJson());
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws IOException {
        // The socket accepts connections (the system does) but nothing ever answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // accept is never called while the try block holds the socket, so connections land in
            // the backlog and no reply comes. loadCategories must give up on its own read timeout.
            ApiUrls.setBaseUrl("http://localhost:" + silent.getLocalPort() + "/");

            CategoryList list = loader.loadCategories(0);

            // A timeout puts #TIME_OUT# in status and leaves names empty; the refused-connection
            // test above only checks that the names are empty.
            assertEquals("#TIME_OUT#", list.status);
            assertEquals(0, list.names.size());
        }
    }
}
