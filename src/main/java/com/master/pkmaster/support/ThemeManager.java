/*
 * Works out which themes are fully downloaded and passes them to Unity. loadOfflineThemes fills
 * themes from the cached theme JSON, then calls rebuildOfflineList. rebuildOfflineList marks each
 * theme through checkDownloadedThemes, appends every offline, not-downloading theme with
 * saveThemeAt, writes the resulting JSON through JsonFileStore.writeSdCardJson and calls
 * sendThemeToUnity. checkDownloadedThemes first calls checkOldVersionDownloads, which seeds the
 * pref_key_download_done list when it is empty. All state is static, and themes must be loaded
 * before rebuildOfflineList, saveThemeAt or either check runs.
 */
package com.master.pkmaster.support;

import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.model.ThemeItem;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {

  /**
   * Each field holds one value per saved theme joined by '?', all in the same order, so part k of
   * every field belongs to the same theme: two themes give "a?b". rebuildOfflineList clears these
   * fields and savedThemesArray before it fills them again.
   */
  static String gameObjectName;
  static String animPath;
  static String numberOfImages;
  static String height;
  static String width;
  static String videoOrCard;
  static String songPath;
  /**
   * Null until loadOfflineThemes finds cached JSON; later loads clear and refill the same list.
   */
  public static ArrayList<ThemeItem> themes;
  static JSONArray savedThemesArray = new JSONArray();
  /**
   * Reused across rebuilds. Each rebuild puts a fresh array under "data", replacing the previous
   * one.
   */
  static JSONObject savedThemesJson = new JSONObject();

  /**
   * Nothing changes when no cached theme JSON exists. In that case themes may stay null and no
   * message goes to Unity.
   */
  public static void loadOfflineThemes() {
    AppLogger.logDebug("WWW", "manageOfflineCatData() called");
    String response = JsonFileStore.readThemeJson();
    if (response != null) {
      if (themes == null) {
        themes = new ArrayList<>();
      }
      themes.clear();
      themes.addAll(JsonFileStore.parseThemeList(response, "data"));

      rebuildOfflineList();
    }

  }

  /**
   * index must be valid in themes. A null gameObjectName marks the first theme since the last
   * reset, so every field starts fresh; later themes are appended after a '?'. One JSON object per
   * theme is also added to savedThemesArray.
   */
  public static void saveThemeAt(int index) {
    ThemeItem item = themes.get(index);
    if (gameObjectName == null) {
      gameObjectName = item.getGameObjectName();
      animPath = item.getAnimFilePath();
      numberOfImages = item.getNoOfImages();
      height = item.getHeight();
      width = item.getWidth();
      videoOrCard = item.getVideoOrCard();
      songPath = item.getSoundFilePath();

    } else {
      gameObjectName = gameObjectName + "?" + item.getGameObjectName();
      animPath = animPath + "?" + item.getAnimFilePath();
      numberOfImages = numberOfImages + "?" + item.getNoOfImages();
      height = height + "?" + item.getHeight();
      width = width + "?" + item.getWidth();
      videoOrCard = videoOrCard + "?" + item.getVideoOrCard();
      songPath = songPath + "?" + item.getSoundFilePath();
    }

    try {
      JSONObject object = new JSONObject();
      object.put(Constants.JsonKeys.NAME, item.getGameObjectName());
      object.put(Constants.JsonKeys.DUR, item.getNoOfImages());
      object.put(Constants.JsonKeys.AUTHOR, item.getHeight());
      object.put(Constants.JsonKeys.SINGER, item.getWidth());
      object.put(Constants.JsonKeys.COM_COUNT, item.getVideoOrCard());
      object.put(Constants.JsonKeys.SOURCE, item.getSoundFilePath());
      object.put(Constants.JsonKeys.SIZE, item.getAnimFilePath());
      savedThemesArray.put(object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void rebuildOfflineList() {
    checkDownloadedThemes();
    // The reset makes the strings and array hold only this pass's themes. Without it, each rebuild
    // would keep appending to the previous ones.
    gameObjectName = animPath = numberOfImages = height = width = videoOrCard = songPath = null;
    savedThemesArray = new JSONArray();
    AppLogger.logDebug("TTT", "settingAdapter -->> mThemeDatas Loop");
    for (int i = 0; i < themes.size(); i++) {
      // A theme is saved only when it is offline and not mid-download, as set by
      // checkDownloadedThemes just above.
      if (themes.get(i).isAvailableOffline() && !themes.get(i).isDownloading()) {
        AppLogger.logDebug("TTT", "Adding IDX(" + i + ")To Local List");
        saveThemeAt(i);
      }
    }

    try {
      // A JSONException skips the write, but sendThemeToUnity still runs.
      savedThemesJson.put("data", savedThemesArray);
      JsonFileStore.writeSdCardJson(savedThemesJson.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    sendThemeToUnity();
  }

  /**
   * Sends only when at least one theme was saved. Each field goes to its own method on the
   * SelectImage object, and then "1" goes to FillDownloadTheme. When no theme was saved, Unity
   * gets no message at all.
   */
  public static void sendThemeToUnity() {
    if (gameObjectName != null && !gameObjectName.equals("")) {
      AppLogger.logDebug("DKDK", "GameObjectName = " + gameObjectName);
      AppLogger.logDebug("DKDK", "AnimSdcardPath = " + animPath);
      AppLogger.logDebug("DKDK", "SongSdcardPath = " + songPath);
      AppLogger.logDebug("DKDK", "NoOfImages = " + numberOfImages);
      AppLogger.logDebug("DKDK", "Height = " + height);
      AppLogger.logDebug("DKDK", "Width = " + width);
      AppLogger.logDebug("DKDK", "VideoOrCard = " + videoOrCard);

      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeBundleUrl", animPath);
      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeSongUrl", songPath);
      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeGameObjName", gameObjectName);
      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeHieght", height);
      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeWidth", width);
      UnityPlayer.UnitySendMessage("SelectImage", "FillThemeNoOfImages", numberOfImages);
      UnityPlayer.UnitySendMessage("SelectImage", "FillDownloadTheme", "1");

    } else {
      AppLogger.logDebug("DKDK", "NO DATA FOR UNITY");
    }

  }

  public static void checkDownloadedThemes() {
    checkOldVersionDownloads();
    // Read once, after checkOldVersionDownloads may have seeded the list.
    String offlineSongList = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.activityContext).getString("pref_key_download_done", "");
    for (int i = 0; i < themes.size(); i++) {
      // Placeholder entries are skipped and keep their existing flags.
      if (!themes.get(i).isPlaceholder()) {
        File soundFile = new File(themes.get(i).getSoundFilePath());
        File animFile = new File(themes.get(i).getAnimFilePath());
        AppLogger.logDebug("TTT", "SoundFile = " + soundFile.getAbsolutePath());
        AppLogger.logDebug("TTT", "AnimFile = " + animFile.getAbsolutePath());

        boolean isInPref = false;
        // Brackets make bundle file names whole tokens: "[a.bundle]" does not match inside "[aa.bundle]".
        if (offlineSongList.contains("[" + themes.get(i).getAssetFileName() + "]")) {
          isInPref = true;

        }
        AppLogger.logDebug("TTT", "[" + themes.get(i).getAssetFileName() + "] IsInPref == " + isInPref);

        // Downloaded requires both files present at exactly the expected sizes and the name listed
        // in prefs; any miss clears both flags.
        if (soundFile.exists() && soundFile.length() == themes.get(i).getSoundSize() && isInPref) {
          AppLogger.logDebug("TTT", "SoundFile.exists() && IsInPref == " + isInPref);
          if (animFile.exists() && animFile.length() == themes.get(i).getBundleSize() && isInPref) {
            AppLogger.logDebug("TTT", "AnimFile.exists() && IsInPref == " + isInPref);
            themes.get(i).setDownloading(false);
            themes.get(i).setAvailableOffline(true);

          } else {
            AppLogger.logDebug("TTT", "AnimFile.exists() NOT");
            themes.get(i).setDownloading(false);
            themes.get(i).setAvailableOffline(false);
          }
        } else {
          AppLogger.logDebug("TTT", "SoundFile.exists() NOT");
          themes.get(i).setDownloading(false);
          themes.get(i).setAvailableOffline(false);
        }

        // Entries in AdUtils.downloadStates for the same asset override the file check, so a
        // download tracked in memory wins. When several entries match, the last one decides.
        if (AdUtils.downloadStates != null && AdUtils.downloadStates.size() > 0) {
          for (int j = 0; j < AdUtils.downloadStates.size(); j++) {
            if (AdUtils.downloadStates.get(j).assetFileName.equals(themes.get(i).getAssetFileName())) {
              themes.get(i).setDownloading(AdUtils.downloadStates.get(j).downloading);
              themes.get(i).setAvailableOffline(AdUtils.downloadStates.get(j).availableOffline);
            }
          }
        }
      }
    }
  }

  /**
   * Acts only when the prefs list is empty. It then adds every non-placeholder theme whose sound
   * and bundle files both exist at their expected sizes, so themes already on disk count as
   * downloaded. Once the list has any entry, this method does nothing.
   */
  public static void checkOldVersionDownloads() {
    AppLogger.logDebug("TTT", "checkOldVersionDownloadedTheame() called");
    PrefsHelper prefHelper = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.activityContext);
    String oldVersionPrefs = prefHelper.getString("pref_key_download_done", "");
    if (oldVersionPrefs.equals("")) {
      AppLogger.logDebug("TTT", "PrefData Is Null = >>" + oldVersionPrefs + "<<");
      for (int index = 0; index < themes.size(); index++) {
        if (!themes.get(index).isPlaceholder()) {
          AppLogger.logDebug("TTT", "********** LOOP START **********");
          File soundFile = new File(themes.get(index).getSoundFilePath());
          File animFile = new File(themes.get(index).getAnimFilePath());
          AppLogger.logDebug("TTT", "SoundFile = " + soundFile);
          AppLogger.logDebug("TTT", "AnimFile  = " + animFile);
          if (soundFile.exists() && soundFile.length() == themes.get(index).getSoundSize()) {
            AppLogger.logDebug("TTT", "SoundFile.exists() with full length");
            if (animFile.exists() && animFile.length() == themes.get(index).getBundleSize()) {
              AppLogger.logDebug("TTT", "AnimFile.exists() with full length");
              // Re-read before each append so names accumulate: "[a.bundle]" then "[a.bundle][b.bundle]".
              oldVersionPrefs = prefHelper.getString("pref_key_download_done", "");
              prefHelper.putString("pref_key_download_done", oldVersionPrefs + "[" + themes.get(index).getAssetFileName() + "]");
            } else {
              AppLogger.logDebug("TTT", "AnimFile.exists() NOT");
            }
          } else {
            AppLogger.logDebug("TTT", "SoundFile.exists() NOT");
          }

          AppLogger.logDebug("TTT", "********** LOOP END **********");
        }
      }
    } else {
      AppLogger.logDebug("TTT", "PrefData Not Null = >>" + oldVersionPrefs + "<<");
    }
  }
}
