/*
 * Runs SongJsonService against a local ContentServer and reads what it leaves in the app's
 * local_music folder. There, all_song_tab.json holds the categories and each category gets a file
 * named after it. runService starts the service by intent, checks the foreground notification id
 * and polls until initThread has terminated and parseThread exists and has finished. cached parses
 * one of these files and returns its "data" array. One test serves the fixtures; the other points
 * the base URL at a closed port over a seeded cache and checks nothing changes.
 */
package com.master.pkmaster.service;

import static com.master.pkmaster.activity.OnlineMusicActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.master.pkmaster.support.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import contentserver.ContentServer;

/** The song data job: SongJsonService fills the local song cache from the content server. */
@RunWith(RobolectricTestRunner.class)
public class SongJsonServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the folder the service writes, so tests both read results from it and seed it
     * directly.
     */
    private final File cache = new File(app.getFilesDir(), "local_music");

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    /** Starts the service by intent, in the foreground, and waits for both of its threads to end. */
    private void runService() throws InterruptedException {
        SongJsonService service = Robolectric.buildService(SongJsonService.class, new Intent(app, SongJsonService.class))
                .create().startCommand(0, 1).get();
        // Android puts the service in the foreground only for a notification id other than 0.
        assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
        // parseThread can still be null while initThread runs; the null check keeps the wait from
        // throwing or ending before parsing has begun.
        idleUntil(() -> service.initThread.getState() == Thread.State.TERMINATED
                && service.parseThread != null && !service.parseThread.isAlive());
    }

    private JSONArray cached(String name) throws Exception {
        // Every cache file is a JSON object whose rows sit under "data".
        return new JSONObject(new String(Files.readAllBytes(new File(cache, name).toPath()))).getJSONArray("data");
    }

    @Test
    public void songCategoriesAndEachCategorysSongsAreCachedFromTheServer() throws Exception {
        // The service reads its URLs from ApiUrls, so the base must point at the server's reported
        // port before it starts.
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");
        runService();

        JSONArray categories = cached("all_song_tab.json");
        // Category order follows the server's answer: Romantic first, then Party.
        assertEquals(2, categories.length());
        assertEquals("Romantic", categories.getJSONObject(0).getString("Category_Name"));
        assertEquals("Party", categories.getJSONObject(1).getString("Category_Name"));
        // Romantic.json is fetched for the first category and holds its two songs.
        JSONArray romantic = cached("Romantic.json");
        assertEquals(2, romantic.length());
        assertEquals("Soft Piano", romantic.getJSONObject(0).getString("Sound_Name"));
        assertEquals("Party Beat", cached("Party.json").getJSONObject(0).getString("Sound_Name"));
    }

    /** Without an answer the cache stays as it was, and no category is fetched. */
    @Test
    public void anUnreachableServerLeavesTheCacheAlone() throws Exception {
        // A port bound and then released has no listener, so every request fails.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ApiUrls.setBaseUrl("http://localhost:" + closed + "/");
        cache.mkdirs();
        // The seeded cache names Romantic, so a wrongly fetched category would show up as
        // Romantic.json.
        String old = "{\"data\":[{\"Sound_Category_Id\":\"1\",\"Category_Name\":\"Romantic\"}]}";
        Files.write(new File(cache, "all_song_tab.json").toPath(), old.getBytes());
        runService();

        // The file is compared byte for byte, so even a rewrite with the same data fails.
        assertEquals(old, new String(Files.readAllBytes(new File(cache, "all_song_tab.json").toPath())));
        assertFalse(new File(cache, "Romantic.json").exists());
    }
}
