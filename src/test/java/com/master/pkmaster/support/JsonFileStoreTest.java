/*
 * Checks how JsonFileStore turns cached JSON text into theme, category and song lists, and how it
 * appends a song to the sd-card list file. Each parse method gets the same data in every shape it
 * must accept, then gets null input or data with one required field removed. In those cases the
 * whole result must be null, not a partial list. The last test writes the sd-card file, appends
 * through an instance and reads the file back, so each step depends on what the step before it
 * left in that file.
 */
package com.master.pkmaster.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.model.SongItem;
import com.master.pkmaster.model.ThemeItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The parsing rules of the JSON caches that ThemeDataLoader writes and the screens read back. */
@RunWith(RobolectricTestRunner.class)
public class JsonFileStoreTest {

    /**
     * One theme record. Each expected local file name is the last segment of its URL. Id and the
     * two sizes are numbers and the other numeric fields are strings.
     */
    private static final String THEME = "{\"Id\":7,\"Is_Preimum\":\"0\",\"Thumnail_Big\":\"http://h/t.png\","
            + "\"Theme_Name\":\"Rain\",\"GameobjectName\":\"RainObj\",\"Theme_Bundle\":\"http://h/b/rain.bundle\","
            + "\"NoOfImages\":\"4\",\"Height\":\"1280\",\"Width\":\"720\",\"VideoOrCard\":\"0\","
            + "\"Theme_Counter\":\"3\",\"SoundFile\":\"http://h/s/rain.mp3\",\"SoundName\":\"rain\","
            + "\"sound_size\":100,\"bundle_size\":200,\"App_Version\":\"1.0\"}";

    @Test
    public void themeListTakesABareArrayOrTheArrayUnderItsKey() {
        ArrayList<ThemeItem> bare = JsonFileStore.parseThemeList("[" + THEME + "]", "data");
        String dir = new StoragePaths().getSdCardDir();
        ThemeItem rain = bare.get(0);
        assertEquals(7, rain.getThemeId());
        assertEquals("rain.mp3", rain.getSoundFileName());
        assertEquals(dir + File.separator + "rain.mp3", rain.getSoundFilePath());
        assertEquals("rain.bundle", rain.getAssetFileName());
        assertEquals(dir + File.separator + "rain.bundle", rain.getAnimFilePath());

        // The What's New cache is written with its key unquoted; a category cache under "data".
        assertEquals(1, JsonFileStore.parseThemeList("{WhatsNew: [" + THEME + "]}", "WhatsNew").size());
        assertEquals(1, JsonFileStore.parseThemeList("{\"data\":[" + THEME + "]}", "data").size());

        // Dropping only bundle_size from the one record makes the whole list null, so one
        // incomplete record rejects the cache.
        assertNull(JsonFileStore.parseThemeList("[" + THEME.replace("\"bundle_size\":200,", "") + "]", "data"));
        assertNull(JsonFileStore.parseThemeList(null, "data"));
    }

    @Test
    public void categoryNamesTakeTheTabCacheInEitherForm() {
        // The first Id is a string and the second a number; both must come back as the strings "1"
        // and "2".
        String cats = "[{\"Id\":\"1\",\"Cat_Name\":\"Love\"},{\"Id\":2,\"Cat_Name\":\"Birthday\"}]";

        CategoryList fromArray = JsonFileStore.parseCategoryNames(cats);
        // The server's shape puts the same array under "data" beside other keys, and those other
        // keys must not change the result.
        CategoryList fromServerObject = JsonFileStore.parseCategoryNames("{\"data\":" + cats + ",\"newTheme\":[]}");

        assertEquals(Arrays.asList("1", "2"), fromArray.ids);
        assertEquals(Arrays.asList("Love", "Birthday"), fromArray.titles);
        assertEquals(fromArray.ids, fromServerObject.ids);
        assertEquals(fromArray.names, fromServerObject.names);
        // An entry without Cat_Name makes the whole result null.
        assertNull(JsonFileStore.parseCategoryNames("[{\"Id\":\"1\"}]"));
        assertNull(JsonFileStore.parseCategoryNames(null));
    }

    @Test
    public void songCategoriesArePairedOrNothing() {
        JsonFileStore.CategoryLists list = JsonFileStore.parseCategoryList(
                "{\"data\":[{\"Sound_Category_Id\":\"1\",\"Category_Name\":\"Romantic\"},"
                        + "{\"Sound_Category_Id\":2,\"Category_Name\":\"Party\"}]}");

        assertEquals(Arrays.asList("1", "2"), list.ids);
        assertEquals(Arrays.asList("Romantic", "Party"), list.names);
        // A category without its name gives null, never id and name lists of different lengths.
        assertNull(JsonFileStore.parseCategoryList("{\"data\":[{\"Sound_Category_Id\":\"1\"}]}"));
        assertNull(JsonFileStore.parseCategoryList(null));
    }

    @Test
    public void sdCardListKeepsThemeManagersEntriesWhenASongIsAdded() throws Exception {
        // ThemeManager writes the list with Constants.JsonKeys; addSongToSdCardJson reads it back
        // with ApiUrls.JsonKeys before appending.
        JSONObject saved = new JSONObject();
        // Seeds one entry holding every key ThemeManager writes, each set to its own name plus
        // -value, so the first entry can be recognised after the rewrite.
        for (String key : new String[]{Constants.JsonKeys.NAME, Constants.JsonKeys.DUR, Constants.JsonKeys.AUTHOR,
                Constants.JsonKeys.SINGER, Constants.JsonKeys.COM_COUNT, Constants.JsonKeys.SOURCE, Constants.JsonKeys.SIZE}) {
            saved.put(key, key + "-value");
        }
        JsonFileStore.writeSdCardJson(new JSONObject().put("data", new JSONArray().put(saved)).toString());
        SongItem song = new SongItem();
        song.setThemeId(9);
        song.setThemeName("Rain");
        song.setCategoryName("Love");
        song.setThumbnailUrl("http://h/t.png");
        song.setBundleUrl("http://h/b/rain.bundle");
        song.setSoundUrl("http://h/s/rain.mp3");
        song.setBundleSize(200);

        new JsonFileStore().addSongToSdCardJson(song);

        // The rewritten file is read under the same "data" key the seed used.
        ArrayList<SongItem> list = JsonFileStore.parseSongList(JsonFileStore.readSdCardJson(), "data");
        assertEquals(2, list.size());
        assertEquals(Constants.JsonKeys.NAME + "-value", list.get(0).getName());
        // The appended entry comes after the existing one. Its name is the song's theme id 9 and
        // its size is the bundle size 200, both as strings.
        assertEquals("9", list.get(1).getName());
        assertEquals("200", list.get(1).getSize());

        // Unreadable content is replaced by the new entry alone.
        JsonFileStore.writeSdCardJson("not json");
        new JsonFileStore().addSongToSdCardJson(song);
        assertEquals(1, JsonFileStore.parseSongList(JsonFileStore.readSdCardJson(), "data").size());
    }
}
