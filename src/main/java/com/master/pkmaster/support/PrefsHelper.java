/*
 * Wraps the "slideshow_pref" SharedPreferences file, opened in mode 0 (private). Each
 * getSlideshowPrefs call builds a new wrapper over that same file, so values written through one
 * wrapper are read by all of them.
 */
package com.master.pkmaster.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

  private SharedPreferences prefs;

  private PrefsHelper(Context context, String filename, int mode) {
    prefs = context.getSharedPreferences(filename, mode);
  }

  public static PrefsHelper getSlideshowPrefs(Context context) {
    return new PrefsHelper(context, "slideshow_pref", 0);
  }

  public int getInt(String key, int default_value) {
    return prefs.getInt(key, default_value);
  }

  public String getString(String key, String def) {
    return prefs.getString(key, def);
  }

  /**
   * A stored value of another type makes SharedPreferences throw ClassCastException. That, or any
   * other exception, yields false rather than def.
   */
  public boolean getBoolean(String key, boolean def) {
    try {
      return prefs.getBoolean(key, def);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * commit writes synchronously on the calling thread. The returned 0 does not reflect whether the
   * write succeeded, and the same holds for the other put methods.
   */
  public int putInt(String key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, value);
    editor.commit();
    return 0;
  }

  public int putString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.commit();
    return 0;
  }

  public int putBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    editor.commit();
    return 0;
  }

}
