/*
 * Every URL field is rebuilt together by setBaseUrl, which the static initializer calls once with
 * the server_url resource when the class is first used. A later setBaseUrl call switches all
 * addresses at once, but strings copied out earlier keep the old base. The static initializer
 * needs MyApplication.getInstance to be ready, so this class must not be touched before the
 * application object exists.
 */
package com.master.pkmaster.support;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;

/**
 * Content server addresses, all built from one base address: the string resource server_url
 * (this machine by default), or the address given to setBaseUrl.
 */
public class ApiUrls {

    public static String baseUrl;

    public static String themeCategoryUrl;
    public static String singleCategoryUrl;
    public static String themeListUrl;
    public static String videoListUrl;
    public static String songTabUrl;
    public static String catSongUrl;
    public static String themeTabUrl;
    public static String storyTabUrl;
    /** Same addresses as songTabUrl and catSongUrl. */
    public static String SONG_CAT;
    public static String SONG_FILE;

    /** The app's key for the story theme list. */
    public static String themeListKey = "pkmaster";

    static {
        setBaseUrl(MyApplication.getInstance().getString(R.string.server_url));
    }

    public static void setBaseUrl(String url) {
        // Adds a missing trailing slash, e.g. base "x" becomes "x/" and the theme list becomes
        // "x/theme/list"; a null url throws NullPointerException.
        baseUrl = url.endsWith("/") ? url : url + "/";
        themeCategoryUrl = baseUrl + "theme/categories";
        singleCategoryUrl = baseUrl + "theme/category";
        themeListUrl = baseUrl + "theme/list";
        videoListUrl = baseUrl + "video/list";
        // The chained assignment gives both names the same string.
        songTabUrl = SONG_CAT = baseUrl + "song/categories";
        catSongUrl = SONG_FILE = baseUrl + "song/list";
        themeTabUrl = baseUrl + "theme/used";
        storyTabUrl = baseUrl + "story/used";
    }

    /** Keys of one entry in the sd-card theme list (StoragePaths.getSdCardJsonPath). */
    public static class JsonKeys {
        public static final String NAME = "name";
        public static final String DUR = "duration";
        public static final String AUTHOR = "author";
        public static final String SINGER = "singer";
        public static final String COM_COUNT = "comment_count";
        public static final String SOURCE = "source";
        public static final String SIZE = "size";
    }
}
