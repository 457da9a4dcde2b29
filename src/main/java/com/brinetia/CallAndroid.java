/*
 * Static entry points that the Unity scene calls into. The watermark text lives in the slideshow
 * preferences under "pref_key_watermark" and is read back with a fallback. The rate, share and
 * privacy actions each start another activity from the Activity passed in. The public static
 * fields are plain shared state: each side reads whatever the other wrote last.
 */
package com.brinetia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.master.pkmaster.R;
import com.master.pkmaster.rate.AppRater;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.PrefsHelper;

/**
 * Bridge between the Unity scene and the app: the watermark text, the state both sides share,
 * and the rate, share and privacy actions of the menu.
 */
public class CallAndroid {

    /**
     * Returned both when no watermark is stored and when the stored value reads back as null.
     */
    private static final String defaultWatermark = "PK Master";

    /** True once a rewarded video has removed the watermark. */
    public static boolean d_3;
    /** Last tapped position of the community video grid. */
    public static int selectedPosition;
    public static boolean isActive;

    /** The stored watermark text, or "PK Master" when none is stored. */
    public static String getWaterTex(Context context) {
        String text = PrefsHelper.getSlideshowPrefs(context).getString("pref_key_watermark", defaultWatermark);
        return text != null ? text : defaultWatermark;
    }

    public static void setWaterTex(Context context, String text) {
        // Overwrites the stored text, and getWaterTex returns it from then on.
        PrefsHelper.getSlideshowPrefs(context).putString("pref_key_watermark", text);
    }

    public static void rateApp(Activity activity) {
        AppRater.openMarketPage(activity);
    }

    /** Shares the app's store link. */
    public static void loadeShare(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The message joins the get_free_ string, the app name, " at here : " and a store details
        // link built from this app's own package name, so the link always points at the installed
        // package.
        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.get_free_) + activity.getString(R.string.app_name)
                + " at here : " + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // createChooser makes the user pick the target app each time, under the title "Share App".
        activity.startActivity(Intent.createChooser(shareIntent, "Share App"));
    }

    /** Opens the privacy policy page given by the string privacy_policy_url. */
    public static void loadPrivacyPolicy(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
        } catch (ActivityNotFoundException e) {
            AppLogger.logError("CallAndroid", "No browser for the privacy policy");
        }
    }
}
