/*
 * Every method is a one-line delegate. initialize only logs the activity's simple class name, and
 * init calls initialize. The five font methods pass straight to FontUtils: the TextView ones to
 * setTextViewFont and the Button one to setButtonFont.
 */
package com.master.pkmaster.support;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/**
 * Start-up hook the screens call before super.onCreate, and the font helpers they call under
 * their own names; the fonts are applied by FontUtils.
 */
public class AppInitializer {

    /** The screens need nothing more before super.onCreate. */
    public static void initialize(Activity activity) {
        AppLogger.logDebug("AppInitializer", activity.getClass().getSimpleName());
    }

    public static void init(Activity activity) {
        initialize(activity);
    }

    public static void applyFont(Context context, TextView textView) {
        FontUtils.setTextViewFont(context, textView);
    }

    public static void styleText(Context context, TextView textView) {
        FontUtils.setTextViewFont(context, textView);
    }

    public static void applyTextStyle(Context context, TextView textView) {
        FontUtils.setTextViewFont(context, textView);
    }

    /**
     * Takes its parameters in the reverse order of the other font methods; the font applied is the
     * same.
     */
    public static void styleTitle(TextView textView, Context context) {
        FontUtils.setTextViewFont(context, textView);
    }

    public static void applyButtonFont(Context context, Button button) {
        FontUtils.setButtonFont(context, button);
    }
}
