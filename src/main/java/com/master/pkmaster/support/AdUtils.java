/*
 * Pixel conversions, an ad request builder and static lists that hold app-wide state.
 * StoryFragment and ThemeManager read downloadStates to learn whether each asset is downloading or
 * available offline. These fields last as long as the process and are shared by every caller.
 */
package com.master.pkmaster.support;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.ads.AdRequest;
import com.master.pkmaster.R;
import com.master.pkmaster.data.DownloadTask;
import com.master.pkmaster.data.ThemeDownloader;
import com.master.pkmaster.model.DownloadQueueEntry;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.music.PlaybackState;
import com.master.pkmaster.music.TrackInfo;

import java.util.ArrayList;

public class AdUtils {

    /**
     * The added 0.5 makes a caller's int cast round to nearest. At density 2.0, 10dp gives 20.5,
     * which casts to 20; 10.3dp gives 21.1, which casts to 21.
     */
    public static float dpToPx(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density + 0.5f;
    }

    public static float spToPx(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * When AppLogger.enabled is set, the device id from a string resource is registered as a test
     * device; otherwise a plain request is built.
     */
    public AdRequest buildAdRequest(Context context) {
        AdRequest.Builder adRequestBuilder;
        if (AppLogger.enabled) {
            adRequestBuilder = new AdRequest.Builder().addTestDevice(context.getString(R.string.test_device_vivo));
        } else {
            adRequestBuilder = new AdRequest.Builder();
        }
        return adRequestBuilder.build();
    }
    public static ArrayList<ThemeDownloader> themeItems = new ArrayList<>();
    public static ArrayList<DownloadState> downloadStates = new ArrayList<>();
    public static int pageIndex = 0;
    public static ArrayList<PlaybackState> songDownloads = new ArrayList<>();

    public static ArrayList<TrackInfo> audioItems = new ArrayList<>();

    public static int visibleCount=0;

    public static ArrayList<DownloadTask> videoDownloadTasks = new ArrayList<>();

    public static ArrayList<DownloadQueueEntry> tabData = new ArrayList<>();
    public static int itemCount = 0;

}
