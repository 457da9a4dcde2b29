/*
 * Applies the fonts/Ubuntu-R.ttf asset to a Button or TextView, creating a new Typeface from the
 * asset on each call. The class also holds three static name lists shared across the app.
 */
package com.master.pkmaster.support;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class FontUtils {

  public static  ArrayList<String> assetNames = new ArrayList<>();
  public static ArrayList<String> cachedNames = new ArrayList<>();
  public static ArrayList<String> pendingNames = new ArrayList<>();

  public static void setButtonFont(Context context, Button button) {
    button.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
  }

  public static void setTextViewFont(Context context, TextView textView) {
    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
  }

}
