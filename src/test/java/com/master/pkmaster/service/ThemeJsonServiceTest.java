/*
 * Checks ThemeJsonService, which fetches the theme category list and the What's New themes and
 * stores them where JsonFileStore reads them back. runPrefetch starts the service by intent, waits
 * for its worker thread and then checks the foreground notification id. With the server up, the
 * stored tabs are Love and Birthday and What's New holds two themes; with it stopped, no tab data
 * is stored. The service stops itself in both cases.
 */
package com.master.pkmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.JsonFileStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/** The theme data prefetch, started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class ThemeJsonServiceTest {

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** Starts the service by its intent, as Android does, and lets its work run to the end. */
    private ThemeJsonService runPrefetch() throws InterruptedException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ThemeJsonService.class);
        ThemeJsonService service = Robolectric.buildService(ThemeJsonService.class, start).create().startCommand(0, 1).get();
        // The join is bounded at 15 s; a hung worker then fails the assertions below instead of
        // blocking the run.
        service.worker.join(15_000);
        assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
        return service;
    }

    @Test
    public void cachesTheCategoriesAndWhatsNewThenStops() throws Exception {
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");

        ThemeJsonService service = runPrefetch();

        assertEquals(Arrays.asList("Love", "Birthday"), JsonFileStore.parseCategoryNames(JsonFileStore.readTabJson()).names);
        List<String> whatsNew = new ArrayList<>();
        for (ThemeItem theme : JsonFileStore.parseThemeList(JsonFileStore.readThemeCatJson("What's New"), "WhatsNew")) {
            whatsNew.add(theme.getThemeName());
        }
        assertEquals(Arrays.asList("Love Hearts", "Cake Party"), whatsNew);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withNoServerNothingIsCachedAndItStillStops() throws Exception {
        // Starting and then stopping the server yields a base URL with a port where nothing
        // answers.
        ApiUrls.setBaseUrl("http://localhost:" + ContentServer.start(0) + "/");
        ContentServer.stop();

        ThemeJsonService service = runPrefetch();

        assertNull(JsonFileStore.readTabJson());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
