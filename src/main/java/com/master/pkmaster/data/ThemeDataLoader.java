/*
 * Fetches theme categories, single-category themes, songs, videos and the full theme list from the
 * server through HttpRequester, turns the JSON into ThemeItem and VideoItem lists, and writes the
 * raw or reshaped JSON to JsonFileStore so it can be read back later. Each loader makes one
 * request, checks for null (and in most cases the "#TIME_OUT#" marker), parses, and caches only
 * after parsing gets far enough. Status-returning methods report outcomes as strings such as
 * "normal", "#TIME_OUT#", "#NO_RESPONSE#" or "#PARSING_ERR#". applyNewThemeJson also stores ad and
 * API timing settings both in preferences and in static fields on MyApplication. buildHttpClient
 * and enableTls12 configure an OkHttpClient that forces TLS 1.2 through Tls12SocketFactory on API
 * 16 to 21.
 */
package com.master.pkmaster.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.model.VideoItem;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads theme, category and video data from the server, parses it and caches the JSON through JsonFileStore.
 */
public class ThemeDataLoader {

    /** Load full categories + newTheme structure. */
    public CategoryList loadCategories(int tabId) {
        AppLogger.logDebug("PREE", "jsonCatData() called");

        // result.status is set only for a null or timeout reply; ids and names are filled in step
        // from "data", so index i in one matches index i in the other.
        CategoryList result = new CategoryList();

        HttpRequester r = new HttpRequester();
        String json;

        AppLogger.logDebug("JSON", "json_theame_cat = " + ApiUrls.themeCategoryUrl);

        // -1 sits in the slot where loadSingleCategoryThemes passes a real category id.
        json = r.postTabByType(ApiUrls.themeCategoryUrl, -1, tabId);

        AppLogger.logError("JSON", "Response from url: " + json);

        // No answer is taken as a timeout: the page falls back to the cache or shows retry.
        if (json == null || "#TIME_OUT#".equals(json)) {
            result.status = "#TIME_OUT#";
        }
        // For a null or timeout reply, parsing is skipped, so ids and names stay empty, newThemes
        // is not assigned here and nothing is cached.
        if (json != null) {
            if (!json.equals("#TIME_OUT#")) {
                try {
                    JSONObject jo = new JSONObject(json);
                    // A missing "data" key throws JSONException into the catch below, so no list
                    // is filled and nothing is cached.
                    JSONArray ja2 = jo.getJSONArray("data");
                    JSONObject jo2;
                    for (int i = 0; i < ja2.length(); i++) {
                        jo2 = ja2.getJSONObject(i);
                        result.ids.add(jo2.getString("Id"));
                        result.names.add(jo2.getString("Cat_Name"));
                    }

                    // Tab 0 caches the whole response through saveTabJson and tab 1 through
                    // saveStoryTabJson; any other tab id caches nothing here.
                    if (tabId == 0) {
                        JsonFileStore.saveTabJson(json);
                    }

                    if (tabId == 1) {
                        JsonFileStore.saveStoryTabJson(json);
                    }

                    // The list is created before "newTheme" is read, so a failure there still
                    // leaves a non-null list holding whatever was parsed before the failing entry.
                    result.newThemes = new ArrayList<ThemeItem>();
                    JSONArray newThemes = jo.getJSONArray("newTheme");
                    AppLogger.logDebug("EEE", "MMMSSSVVV = " + newThemes.toString());
                    ThemeItem obj;
                    for (int i = 0; i < newThemes.length(); i++) {
                        jo2 = newThemes.getJSONObject(i);
                        obj = new ThemeItem();
                        obj.setId(jo2.getInt("Id"));
                        obj.setIsPremium(jo2.getString("Is_Preimum"));
                        obj.setThumbnailBig(jo2.getString("Thumnail_Big"));
                        obj.setThemeName(jo2.getString("Theme_Name"));
                        obj.setGameObjectName(jo2.getString("GameobjectName"));

                        obj.setThemeBundle(jo2.getString("Theme_Bundle"));
                        obj.setNoOfImages(jo2.getString("NoOfImages"));
                        obj.setHeight(jo2.getString("Height"));
                        obj.setWidth(jo2.getString("Width"));
                        obj.setVideoOrCard(jo2.getString("VideoOrCard"));
                        obj.setThemeCounter(jo2.getString("Theme_Counter"));
                        obj.setSoundFile(jo2.getString("SoundFile"));
                        // The ".mp3" suffix is appended, e.g. "beat" becomes "beat.mp3"; the raw
                        // Theme_Bundle value also serves as the bundle URL.
                        obj.setSoundName(jo2.getString("SoundName") + ".mp3");
                        obj.setBundleUrl(jo2.getString("Theme_Bundle"));

                        result.newThemes.add(obj);

                        AppLogger.logDebug("EEE", "Json = " + result.newThemes.size());
                    }

                    // The array is wrapped under a WhatsNew key, e.g. [{...}] becomes {WhatsNew:
                    // [{...}]}; the key is unquoted, which org.json's lenient parser accepts.
                    String WhatsNew = "{WhatsNew: " + newThemes.toString() + "}";
                    if (tabId == 0) {
                        JsonFileStore.saveNewThemeCatJson(WhatsNew, "WhatsNew");
                    } else if (tabId == 1) {
                        JsonFileStore.saveNewStoryCatJson(WhatsNew, "WhatsNew");
                    }
                    // Only the newTheme array reaches saveThemeJson here, not the "data"
                    // categories.
                    JsonFileStore.saveThemeJson(newThemes);

                } catch (final JSONException e) {
                    AppLogger.logError("JSON", "Json parsing error: " + e.getMessage());
                }
            }
        } else {
            AppLogger.logError("JSON", "Couldn't get json from server.");
        }
        AppLogger.logDebug("PREE", "jsonCatData() called End");
        return result;
    }

    /**
     * Lightweight initialisation of static theme data (tabs + new themes strip).
     */
    public String initThemeData() {
        // Unlike loadCategories, this posts without a tab type, always writes to the tab-0 stores,
        // and reports the outcome as a status string instead of parsed lists.
        String result = "normal";
        HttpRequester r = new HttpRequester();
        String json;

        AppLogger.logDebug("JSON", "json_theame_cat = " + ApiUrls.themeCategoryUrl);

        json = r.postTab(ApiUrls.themeCategoryUrl, -1);

        AppLogger.logError("JSON", "Response from url: " + json);

        if (json != null) {
            if (json.equals("#TIME_OUT#")) {
                // The timeout marker becomes the status and nothing is cached.
                result = "#TIME_OUT#";
            } else {
                try {
                    // The tab JSON is saved before "newTheme" is read, so a reply without
                    // "newTheme" still stores the tab JSON yet returns "#PARSING_ERR#".
                    JSONObject jo = new JSONObject(json);
                    // store tab cat + newTheme for quick use
                    JsonFileStore.saveTabJson(json);
                    JSONArray newThemes = jo.getJSONArray("newTheme");
                    AppLogger.logDebug("EEE", "MMMSSSVVV = " + newThemes.toString());
                    String WhatsNew = "{WhatsNew: " + newThemes.toString() + "}";
                    JsonFileStore.saveNewThemeCatJson(WhatsNew, "WhatsNew");
                } catch (final JSONException e) {
                    AppLogger.logError("JSON", "Json parsing error: " + e.getMessage());
                    result = "#PARSING_ERR#";
                }
            }
        } else {
            AppLogger.logError("JSON", "Couldn't get json from server.");
            result = "#NO_RESPONSE#";
        }
        AppLogger.logDebug("PREE", "themeJsonDataInit() called End");
        return result;
    }

    /**
     * Returns a new list holding what loadSingleCategoryThemes loads for catid in tab tabId, with
     * name used as the cache key there.
     */
    public ArrayList<ThemeItem> loadOnlineSingleThemes(Context con, String name, int catid, int tabId) {
        AppLogger.logDebug("PREE", "getOnlineSingleTheamCatData() called");

        ArrayList<ThemeItem> result = new ArrayList<ThemeItem>();
        result.addAll(loadSingleCategoryThemes(catid, name, tabId));

        AppLogger.logDebug("PREE", "mMusicDatas.size() = " + result.size());
        AppLogger.logDebug("PREE", "getOnlineSingleTheamCatData() End");
        return result;
    }

    /**
     * Builds one ThemeItem per entry of "data", with sound and bundle paths under the theme asset
     * directory, then caches the raw reply under catName. A null reply or a JSONException returns
     * the items built so far, possibly none, and caches nothing.
     */
    public ArrayList<ThemeItem> loadSingleCategoryThemes(int catId, String catName, int tabId) {
        AppLogger.logDebug("PREE", "fillSingleCatJsonData() called");

        StoragePaths ts = new StoragePaths();
        ArrayList<ThemeItem> musicData = new ArrayList<ThemeItem>();
        HttpRequester httpRequester = new HttpRequester();
        String json;

        AppLogger.logDebug("JSON", "json_theame_file = " + ApiUrls.singleCategoryUrl);
        AppLogger.logDebug("AppId2", catName + " TabId " + tabId);

        // No separate timeout check follows: a "#TIME_OUT#" reply fails in the JSONObject
        // constructor and lands in the catch, giving an empty list.
        json = httpRequester.postTabByType(ApiUrls.singleCategoryUrl, catId, tabId);

        // The asset root is computed even when the request fails; it is the base of every item's
        // sound and bundle path.
        File musicRootFile = new File(ts.getThemeAssetDir());
        String musicRootFilePath = musicRootFile.getAbsolutePath();

        AppLogger.logError("JSON", "Response from url: " + json);

        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray jArray = jsonObj.getJSONArray("data");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonSub = jArray.getJSONObject(i);

                    ThemeItem obj = new ThemeItem();
                    obj.setId(jsonSub.getInt("Id"));
                    obj.setIsPremium(jsonSub.getString("Is_Preimum"));
                    obj.setThumbnailBig(jsonSub.getString("Thumnail_Big"));
                    obj.setThemeName(jsonSub.getString("Theme_Name"));
                    obj.setGameObjectName(jsonSub.getString("GameobjectName"));

                    obj.setThemeBundle(jsonSub.getString("Theme_Bundle"));
                    obj.setNoOfImages(jsonSub.getString("NoOfImages"));
                    obj.setHeight(jsonSub.getString("Height"));
                    obj.setWidth(jsonSub.getString("Width"));
                    obj.setVideoOrCard(jsonSub.getString("VideoOrCard"));
                    obj.setThemeCounter(jsonSub.getString("Theme_Counter"));
                    obj.setSoundFile(jsonSub.getString("SoundFile"));
                    obj.setSoundName(jsonSub.getString("SoundName") + ".mp3");
                    // Unlike loadCategories, sound_size and bundle_size are required ints here, so
                    // one entry without them ends the loop and skips all caching.
                    obj.setSoundSize(jsonSub.getInt("sound_size"));
                    obj.setBundleSize(jsonSub.getInt("bundle_size"));
                    obj.setBundleUrl(jsonSub.getString("Theme_Bundle"));
                    obj.setAppVersion(jsonSub.getString("App_Version"));
                    // Example: with asset root /x/themes and SoundName "beat", the sound path is
                    // /x/themes/beat.mp3.
                    obj.setSoundPath(musicRootFilePath + File.separator + jsonSub.getString("SoundName") + ".mp3");
                    String apk = jsonSub.getString("Theme_Bundle");
                    // The file name is the text after the last slash, e.g.
                    // ".../bundles/rain.bundle" gives "rain.bundle"; with no slash lastIndexOf
                    // returns -1 and substring(0) keeps the whole string.
                    int s_index = apk.lastIndexOf("/");
                    String fileName = apk.substring(s_index + 1);
                    obj.setBundleFileName(fileName);
                    obj.setBundlePath(musicRootFilePath + File.separator + fileName);
                    musicData.add(obj);
                }

                // Tab 0 caches under catName through saveThemeCatJson and tab 1 through
                // saveStoryCatJson, while saveThemeJson gets this category's array for every tab.
                if (tabId == 0) {
                    JsonFileStore.saveThemeCatJson(json, catName);
                } else if (tabId == 1) {
                    JsonFileStore.saveStoryCatJson(json, catName);
                }
                JsonFileStore.saveThemeJson(jArray);
            } catch (final JSONException e) {
                AppLogger.logError("JSON", "Json parsing error: " + e.getMessage());
            }
        } else {
            AppLogger.logError("JSON", "Couldn't get json from server.");
        }
        AppLogger.logDebug("PREE", "fillSingleCatJsonData() called End");

        return musicData;
    }

    /**
     * Posts a theme's id with its tab as the type, counting one use of the theme; ThemeUseCounter
     * calls it.
     */
    public void postThemeUse(int themeId, String url, int tabId) {
        HttpRequester r = new HttpRequester();
        r.postIdByType(url, themeId, tabId);
    }

    /**
     * Caches the song tab JSON without parsing it; the timeout marker and an empty string both
     * give "#TIME_OUT#", and null gives "#NO_RESPONSE#".
     */
    public static String refreshSongCategories() {
        String result = "normal";
        HttpRequester r = new HttpRequester();
        String json;

        AppLogger.logDebug("PREE", "jsonCatData() called : " + ApiUrls.songTabUrl);
        json = r.postParam(ApiUrls.songTabUrl, -1);

        AppLogger.logError("JSON", "Response from url: " + json);

        if (json != null) {
            if (!json.equals("#TIME_OUT#") && !json.equals("")) {
                JsonFileStore.writeSongTabJson(json);
            } else {
                result = "#TIME_OUT#";
            }
        } else {
            result = "#NO_RESPONSE#";
            AppLogger.logError("JSON", "Couldn't get json from server.");
        }
        AppLogger.logDebug("PREE", "jsonCatData() called End");
        return result;
    }

    /**
     * Saves a category's song JSON under catName only when the reply is non-null, not the timeout
     * marker and not empty; otherwise nothing is stored and the caller gets no signal.
     */
    public static void fetchCategorySongs(int catId, String catName) {
        HttpRequester r = new HttpRequester();
        String json = r.postParam(ApiUrls.catSongUrl, catId);
        if (!(json == null || json.equals("#TIME_OUT#") || json.equals(""))) {
            JsonFileStore.saveCatSongJson(json, catName);
        }
    }

    /**
     * Returns true when ConnectivityManager reports any active network; it tests only for a
     * non-null NetworkInfo.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

        return networkInfo != null;
    }

    /**
     * Checks connectivity, optionally showing a toast when offline; used by ThemeUseCounter.
     */
    public boolean isOnline(Context con, boolean showToast) {
        AppLogger.logDebug("PREE", "checkConnectivity() start");
        if (isNetworkAvailable(con)) {
            AppLogger.logDebug("PREE", "checkConnectivity() End true");
            return true;
        } else {
            if (showToast) {
                // Toast.makeText needs a thread with a Looper, normally the main thread, so
                // showToast should be true only on such a thread.
                Toast toast = Toast.makeText(con,
                        "No Internet connecation", Toast.LENGTH_SHORT);
                toast.show();
            }

            AppLogger.logDebug("PREE", "checkConnectivity() End false");
            return false;
        }
    }

    /**
     * Fetches the theme list, stores the ad settings in preferences and caches the tab, what's-new
     * and search list JSON through JsonFileStore.
     */
    public String applyNewThemeJson(String timestamp) {
        // Returns "#TIME_OUT#" for no reply, a timeout or any exception after the reply arrives,
        // "" when the server says the themes did not change, and otherwise the raw reply. The
        // fetch time and the first-load flag are saved before the JSON is parsed, so even a
        // malformed reply updates them.
        AppLogger.logDebug("ShowAdCount", "setNewJsonData");
        HttpRequester r = new HttpRequester();
        String json = r.fetchThemeList(ApiUrls.themeListUrl, timestamp, ApiUrls.themeListKey);
        AppLogger.logDebug("ShowAdCount", json);
        // No answer shows the retry panel, as a timeout does.
        if (json == null) {
            return "#TIME_OUT#";
        }
        if (json != null) {
            if (json.equals("#TIME_OUT#")) {
                return "#TIME_OUT#";
            }
            try {

                // The time is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
                long mms = System.currentTimeMillis();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mms);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatedDate = sdf.format(cal.getTime());
                AppLogger.logDebug("ShowAdCount", formatedDate);
                PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putString("pref_key_timestamp", formatedDate);
                PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putBoolean("pref_key_first_load", false);

                JSONObject jo = new JSONObject(json);

                // Each setting has its own try: the getString in the log line throws before jo.has
                // is reached when the key is missing, so a missing or non-numeric value sets the
                // default (2 here) instead of keeping the previous setting.
                try {
                    AppLogger.logDebug("ShowAdCount", "API Calling .........");
                    AppLogger.logDebug("ShowAdCount", "Call API previewbackad : " + jo.getString("previewbackad"));
                    if (jo.has("previewbackad")) {
                        int adCount = Integer.parseInt(jo.getString("previewbackad"));
                        PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_show_ad", adCount);
                        MyApplication.pref_previewbackadv = adCount;
                    }
                } catch (final Exception e) {
                    AppLogger.logDebug("ShowAdCount", "Err : " + e.getMessage());
                    e.printStackTrace();
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_show_ad", 2);
                    MyApplication.pref_previewbackadv = 2;
                }

                // Same pattern: a missing or unparsable apicalltime sets 3.
                try {
                    AppLogger.logDebug("ShowAdCount", "Call API apicalltime : " + jo.getString("apicalltime"));
                    if (jo.has("apicalltime")) {
                        int adCount = Integer.parseInt(jo.getString("apicalltime"));
                        PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_api_call_time", adCount);
                        MyApplication.pref_api_call_time = adCount;
                    }
                } catch (final Exception e) {
                    AppLogger.logDebug("ShowAdCount", "Err : " + e.getMessage());
                    e.printStackTrace();
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_api_call_time", 3);
                    MyApplication.pref_api_call_time = 3;
                }

                // Same pattern: a missing or unparsable nativeadplace sets 5.
                try {
                    AppLogger.logDebug("ShowAdCount", "Call API nativeadplace : " + jo.getString("nativeadplace"));
                    if (jo.has("nativeadplace")) {
                        int adCount = Integer.parseInt(jo.getString("nativeadplace"));
                        PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_native_ad_place", adCount);
                        MyApplication.pref_nativeadplace = adCount;
                    }
                } catch (final Exception e) {
                    AppLogger.logDebug("ShowAdCount", "Err : " + e.getMessage());
                    e.printStackTrace();
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putInt("pref_key_native_ad_place", 5);
                    MyApplication.pref_nativeadplace = 5;
                }

                AppLogger.logDebug("ShowAdCount", jo.getString("message"));
                // A missing "message" key throws to the outer catch and returns "#TIME_OUT#" after
                // the ad settings are already saved; both branches reset pref_key_fource_call_api
                // to "0".
                if (jo.getString("message").equals("Not change in theme")) {
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putString("pref_key_fource_call_api", "0");
                    return "";
                } else {
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putString("pref_key_fource_call_api", "0");
                    JSONArray jd = jo.getJSONArray("data");
                    AppLogger.logError("setNewJsonData", "" + jd);

                    JSONArray whatsNew = new JSONArray();
                    JSONArray tabJson = new JSONArray();
                    JSONArray serchJson = new JSONArray();

                    // Each category adds an Id/Cat_Name pair to tabJson, stores its themes as
                    // story-category JSON under its name, and appends every theme to the search
                    // list; themes whose isNewRealise is the string "true" also go to whatsNew. A
                    // theme without isNewRealise throws and returns "#TIME_OUT#" after earlier
                    // categories were already saved.
                    for (int i = 0; i < jd.length(); i++) {
                        JSONObject category = jd.getJSONObject(i);
                        String Id = category.getString("Id");
                        String Name = category.getString("Cat_Name");

                        JSONObject ob = new JSONObject();
                        ob.put("Id", Id);
                        ob.put("Cat_Name", Name);
                        tabJson.put(ob);

                        JSONArray totalTheme = category.getJSONArray("themes");
                        JsonFileStore.saveStoryCatJson(totalTheme.toString(), Name);

                        AppLogger.logError("TotalTheme", totalTheme.toString());
                        for (int ii = 0; ii < totalTheme.length(); ii++) {
                            JSONObject jsonObjSerach = totalTheme.getJSONObject(ii);
                            serchJson.put(jsonObjSerach);
                            if (jsonObjSerach.getString("isNewRealise").equals("true")) {
                                whatsNew.put(jsonObjSerach);
                            }
                        }
                    }

                    // These writes happen only after every category parsed; whatsNew is saved as a
                    // bare array, unlike the {WhatsNew: ...} wrapper in loadCategories.
                    JsonFileStore.saveStoryTabJson(tabJson.toString());
                    JsonFileStore.saveNewStoryCatJson(whatsNew.toString(), "WhatsNew");
                    JsonFileStore.saveStoryCatJson(serchJson.toString(), "searchlist");
                    JsonFileStore.saveThemeJson(serchJson);

                    // Epoch milliseconds stored as a string, written only when a changed theme
                    // list is fully processed.
                    PrefsHelper.getSlideshowPrefs(MyApplication.getInstance()).putString("pref_last_load_time", String.valueOf(System.currentTimeMillis()));

                    AppLogger.logError("WhatsNewJson", serchJson.toString());
                }
            } catch (final Exception e) {
                return "#TIME_OUT#";
            }

        }
        // Reached only through the changed branch, since the unchanged branch returned "" and
        // every failure returned "#TIME_OUT#".
        AppLogger.logError("setNewJsonData", json);
        return json;
    }

    /**
     * Parses the theme JSON delivered with an FCM notification into a ThemeItem.
     */
    public ThemeItem parseFcmTheme(String fcmTheme) {
        // A null input returns an empty ThemeItem; an empty array throws at getJSONObject(0), also
        // leaving the empty item, and a later missing key returns the item with only the fields
        // set before it.
        AppLogger.logError("FCMThemeNotification", "Data : " + fcmTheme);
        ThemeItem data = new ThemeItem();
        if (fcmTheme != null) {
            try {

                JSONArray jsondata = new JSONArray(fcmTheme);
                AppLogger.logError("FCMThemeNotification", jsondata.length() + "");
                StoragePaths ts = new StoragePaths();

                File musicRootFile = new File(ts.getThemeAssetDir());
                String musicRootFilePath = musicRootFile.getAbsolutePath();

                // Only the first theme of the array is used
                JSONObject jsonSub = jsondata.getJSONObject(0);
                data = new ThemeItem();
                // optInt gives 0 for a missing or non-numeric Id instead of throwing; Is_Preimum,
                // VideoOrCard and Theme_Counter are not read here.
                data.setId(jsonSub.optInt("Id"));
                data.setThumbnailBig(jsonSub.getString("Thumnail_Big"));
                data.setThemeName(jsonSub.getString("Theme_Name"));
                data.setGameObjectName(jsonSub.getString("GameobjectName"));

                data.setThemeBundle(jsonSub.getString("Theme_Bundle"));
                data.setNoOfImages(jsonSub.getString("NoOfImages"));
                data.setHeight(jsonSub.getString("Height"));
                data.setWidth(jsonSub.getString("Width"));
                data.setSoundFile(jsonSub.getString("SoundFile"));
                data.setSoundName(jsonSub.getString("SoundName") + ".mp3");
                data.setSoundSize(jsonSub.getInt("sound_size"));
                data.setBundleSize(jsonSub.getInt("bundle_size"));
                data.setBundleUrl(jsonSub.getString("Theme_Bundle"));
                data.setAppVersion(jsonSub.getString("App_Version"));
                data.setSoundPath(musicRootFilePath + File.separator + jsonSub.getString("SoundName") + ".mp3");
                String apk = jsonSub.getString("Theme_Bundle");
                int s_index = apk.lastIndexOf("/");
                String fileName = apk.substring(s_index + 1);
                data.setBundleFileName(fileName);
                data.setBundlePath(musicRootFilePath + File.separator + fileName);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Builds the configured OkHttpClient.
     */
    public OkHttpClient buildHttpClient() {
        // Redirects and connection retries are on, response caching is off, and connect, write and
        // read each wait at most 20 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);
        builder = enableTls12(builder);
        return builder.build();
    }

    /**
     * Enables TLSv1.2 on API 16 to 21 only, and wires a TLS 1.2 + compatible + cleartext
     * connection spec list into the builder.
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make init use the platform
                // defaults.
                sc.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                // OkHttp falls back along this list in order: TLS 1.2 with modern ciphers, then
                // the compatible TLS spec, then cleartext for plain http URLs.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                // A failure keeps any settings applied before it, e.g. the socket factory may be
                // set without the spec list.
                AppLogger.logError("OkHttpTLSCompat", "Error while setting TLS 1.2" + exc);
            }
        }

        return builder;
    }

    /**
     * Fetches the video list from the API and caches the JSON.
     */
    public ArrayList<VideoItem> loadVideoList() {
        AppLogger.logDebug("PREE", "fillSingleCatJsonData() called");

        // Videos map to the story asset directory, each path being that directory plus the text
        // after the last slash of videoUrl. A null reply or JSONException, including a
        // "#TIME_OUT#" reply, returns the items built so far and skips caching.
        ArrayList<VideoItem> musicData = new ArrayList<VideoItem>();
        HttpRequester httpRequester = new HttpRequester();
        String json;

        AppLogger.logDebug("JSON", "json_theame_file = " + ApiUrls.videoListUrl);

        json = httpRequester.fetchPage(ApiUrls.videoListUrl);

        StoragePaths ts = new StoragePaths();
        File musicRootFile = new File(ts.getStoryAssetDir());
        String musicRootFilePath = musicRootFile.getAbsolutePath();

        AppLogger.logError("JSON", "Response from url: " + json);

        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray jArray = jsonObj.getJSONArray("data");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonSub = jArray.getJSONObject(i);

                    VideoItem obj = new VideoItem();
                    obj.setVideoId(jsonSub.getInt("video_id"));
                    obj.setEpisodeName(jsonSub.getString("episodeName"));
                    obj.setVideoUrl(jsonSub.getString("videoUrl"));
                    // videoSize and noOfLikes arrive as strings and are parsed here, e.g.
                    // "1048576" becomes 1048576L.
                    obj.setVideoSize(Long.parseLong(jsonSub.getString("videoSize")));
                    obj.setThumbUrl(jsonSub.getString("thumbUrl"));
                    obj.setNoOfLikes(Integer.parseInt(jsonSub.getString("noOfLikes")));

                    String apk = jsonSub.getString("videoUrl");
                    int s_index = apk.lastIndexOf("/");
                    String fileName = apk.substring(s_index + 1);
                    obj.setVideoPath(musicRootFilePath + File.separator + fileName);

                    obj.setVideoFileName(fileName);

                    musicData.add(obj);
                }

                // The raw reply is cached only after every entry has parsed.
                JsonFileStore.saveVideoJson(json);
            } catch (final JSONException e) {
                AppLogger.logError("JSON", "Json parsing error: " + e.getMessage());
            }
        } else {
            AppLogger.logError("JSON", "Couldn't get json from server.");
        }
        AppLogger.logDebug("PREE", "fillSingleCatJsonData() called End");

        return musicData;
    }
}
