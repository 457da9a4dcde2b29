/*
 * Reads, writes and parses the JSON lists the app keeps offline: song tabs and song categories in
 * the local music folder, theme and story tabs and categories in folders under the app data
 * directory, a merged theme list and a video list in the JSON folder, and a song list at the path
 * StoragePaths gives. Each read returns the whole file as a string, or null when the file is
 * missing or unreadable. Each write rewrites the whole file, and read and write failures are
 * caught and printed, not thrown. The parse methods turn those strings into model lists and return
 * null for a null input or any JSON error, so callers can tell a failed parse from an empty list.
 * Some writes also clear shared flags or cache entries on MyApplication once the file is saved.
 */
package com.master.pkmaster.support;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.model.SongItem;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.model.VideoItem;
import com.master.pkmaster.music.MusicLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileStore {

	/**
	 * File names for the theme and video lists kept in StoragePaths.getJsonDir, and for the song
	 * tab list kept in the local music folder.
	 */
	public static String themeJsonFileName = "all_theme_offline_json.json";
	public static String themeStoryJsonFileName = "all_theme_offline_json_story.json";
	public static String songTabFileName = "all_song_tab.json";
	public static String videoJsonFileName = "all_video_offline_json.json";

	/**
	 * Folder names under the app data directory and the tab list file name inside them;
	 * storyJsonFileName and themeStoryJsonFileName hold the same name.
	 */
	public static String themeAssetDirName = "asset_theam";
	public static String tabJsonFileName = "all_tab_offline_json.json";
	public static String storyAssetDirName = "asset_theam_story";
	public static String storyJsonFileName = "all_theme_offline_json_story.json";

	/////////////////////////////////////////////////////////////  MP3 //////////////////////////////////////////////////////////////////////////////////////////////

	public static String readSongTabJson() {
		String jsonStr = null;
		try {

			// The song tab list lives in the music folder MusicLoader returns; a missing file is
			// logged with its full path and gives null.
			File file = new File(MusicLoader.getLocalMusicDir(MyApplication.getInstance())+"/"+songTabFileName);

			if (!file.exists())
			{
				AppLogger.logError("ERR","FileNotFoundException = "+file.getAbsolutePath());
				return null;
			}

			// The whole file is read into one buffer sized by available() and decoded with the
			// platform default charset, which is UTF-8 on Android; any I/O error leaves jsonStr
			// null.
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return jsonStr;
	}

	public static void writeSongTabJson(String mResponse) {
		try {
			File localFile;
			FileWriter fileWriter;
			localFile = new File(MusicLoader.getLocalMusicDir(MyApplication.getInstance())+"/"+songTabFileName);
			fileWriter = new FileWriter(localFile);
			fileWriter.write(mResponse);
			fileWriter.flush();
			fileWriter.close();
			// The flag is cleared only after the write succeeds; if the FileWriter throws, control
			// jumps to the catch and the flag keeps its value.
			MyApplication.pref_ispreviewenable = false;
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	public static void saveCatSongJson(String response, String tabName) {

		try {

			File localFile;
			FileWriter fileWriter;

			// Each song category gets its own file named after the tab, e.g. tab Pop is stored as
			// Pop.json beside the song tab list.
			localFile = new File(MusicLoader.getLocalMusicDir(MyApplication.getInstance())+"/"+tabName+".json");

			fileWriter = new FileWriter(localFile);
			fileWriter.write(response);
			fileWriter.flush();
			fileWriter.close();

			// Sets the tab's entry in the shared themeCache to the string false once its file is
			// on disk; a failed write skips this.
			MyApplication.themeCache.put(tabName,"false");

			AppLogger.logDebug("QWW","saveSingleCatSongJsonFile( "+tabName+" ) Done");

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	//if null ret failed

	public static CategoryLists parseCategoryList(String response) {

		// Expects an object whose data array holds Sound_Category_Id and Category_Name pairs; an
		// empty array gives empty lists, while a missing data key gives null.
		CategoryLists list = new CategoryLists();

		if (response != null)
		{
			try {

				JSONObject obj = new JSONObject(response);
				JSONArray array = obj.getJSONArray("data");



				list.ids = new ArrayList<>();
				list.names = new ArrayList<>();

				// looping through All Data
				for (int i = 0; i < array.length(); i++) {

					JSONObject localObj = array.getJSONObject(i);

					String id = localObj.getString("Sound_Category_Id");
					String name = localObj.getString("Category_Name");

					// Ids and names are added together, so index i in both lists describes the
					// same category; an element missing either key aborts the whole parse.
					list.ids.add(id);
					list.names.add(name);


				}

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

		} else return null;

		return list;
	}


	/**
	 * Parallel lists filled by parseCategoryList; both are null on a fresh instance and become
	 * same-length lists after a successful parse.
	 */
	public static class CategoryLists{
		public ArrayList<String> ids;
		public ArrayList<String> names;
	}




	/////////////////////////////////////////////////////////////  THEME //////////////////////////////////////////////////////////////////////////////////////////////
	public static String readSdCardJson() {
		String jsonStr = null;
		try {
			// A new StoragePaths supplies the path on each call; a missing file yields null
			// without logging, which addSongToSdCardJson handles like an empty list.
			StoragePaths mainPaths = new StoragePaths();
			File file = new File(mainPaths.getSdCardJsonPath());

			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				jsonStr = new String(buffer);
			}
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return jsonStr;
	}

	public static void writeSdCardJson(String mResponse) {
		try {
			File localFile;
			FileWriter fileWriter;
			StoragePaths mainPaths = new StoragePaths();
			// FileWriter truncates any existing file, so the whole list must be passed in;
			// addSongToSdCardJson rebuilds and hands over the full list for that reason.
			localFile = new File(mainPaths.getSdCardJsonPath());
			fileWriter = new FileWriter(localFile);
			fileWriter.write(mResponse);
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	public static String readThemeJson() {
		String jsonStr = null;
		try {

			// Reads the merged theme list that saveThemeJson writes; a missing file is logged at
			// debug level and returns null.
			File file = new File(StoragePaths.getJsonDir(MyApplication.getInstance())+"/"+themeJsonFileName);
			if(file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				jsonStr = new String(buffer);
			}
			else
			{
				AppLogger.logDebug("SaveJson","File Not Avaible");
			}
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * Adds a theme list the app has loaded to the file readThemeJson reads, in place of the themes
	 * with the same Id, so the file holds every theme listed so far (story and status pages).
	 */
	public static synchronized void saveThemeJson(JSONArray themes) {
		// The method is synchronized on the class, so two saves cannot interleave their read of
		// the old file and their rewrite, which would drop one save's themes.
		try {
			// New themes go first in their given order, and their Ids are collected so that older
			// entries with the same Id can be skipped.
			ArrayList<String> ids = new ArrayList<>();
			JSONArray all = new JSONArray();
			for (int i = 0; i < themes.length(); i++) {
				ids.add(themes.getJSONObject(i).getString("Id"));
				all.put(themes.getJSONObject(i));
			}
			// Example: new [Id 2, Id 5] with stored [Id 1, Id 2] gives [new Id 2, Id 5, Id 1];
			// with no stored file, the new list is saved as it is.
			String old = readThemeJson();
			JSONArray oldThemes = old == null ? new JSONArray() : new JSONArray(old);
			for (int i = 0; i < oldThemes.length(); i++) {
				// An old element without an Id throws, and the catch then skips the write, leaving
				// the file unchanged.
				if (!ids.contains(oldThemes.getJSONObject(i).getString("Id"))) {
					all.put(oldThemes.getJSONObject(i));
				}
			}
			FileWriter fileWriter = new FileWriter(StoragePaths.getJsonDir(MyApplication.getInstance()) + "/" + themeJsonFileName);
			fileWriter.write(all.toString());
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Takes a top-level JSON array, or an object holding the array under tabName. Any missing key
	 * or wrongly typed "Id", "sound_size" or "bundle_size" makes the whole call return null rather
	 * than a partial list.
	 */
	public static ArrayList<ThemeItem> parseThemeList(String mResponse,String tabName)
	{

		ArrayList<ThemeItem> themeList = new ArrayList<>();

		// Sound and bundle paths are built once, before the loop, under the directory that
		// StoragePaths.getSdCardDir gives.
		StoragePaths mainPaths = new StoragePaths();
		File localsdDir = new File(mainPaths.getSdCardDir());
		String localSdPath = localsdDir.getAbsolutePath();

		if (mResponse != null )
		{
			try {

				// A response that starts with a brace after trimming whitespace is read as an
				// object, and its array is taken from the tabName key; anything else must be a
				// bare array.
				JSONArray localArray = mResponse.trim().startsWith("{") ? new JSONObject(mResponse).getJSONArray(tabName) : new JSONArray(mResponse);

				// looping through All Data
				for (int i = 0; i < localArray.length(); i++)
				{

					JSONObject localObj = localArray.getJSONObject(i);

					ThemeItem item = new ThemeItem();

					item.setId(localObj.getInt("Id"));
					item.setIsPremium(localObj.getString("Is_Preimum"));
					item.setThumbnailBig(localObj.getString("Thumnail_Big"));
					item.setThemeName(localObj.getString("Theme_Name"));
					item.setGameObjectName(localObj.getString("GameobjectName"));
					item.setThemeBundle(localObj.getString("Theme_Bundle"));
					item.setNoOfImages(localObj.getString("NoOfImages"));
					item.setHeight(localObj.getString("Height"));
					item.setWidth(localObj.getString("Width"));
					item.setVideoOrCard(localObj.getString("VideoOrCard"));
					item.setThemeCounter(localObj.getString("Theme_Counter"));
					item.setSoundFile(localObj.getString("SoundFile"));
					// SoundName is stored with .mp3 appended, and the local sound path uses the
					// same suffix, e.g. beat becomes beat.mp3 and <sd dir>/beat.mp3.
					item.setSoundName((localObj.getString("SoundName"))+".mp3");
					item.setSoundSize(localObj.getInt("sound_size"));
					item.setBundleSize(localObj.getInt("bundle_size"));
					// The bundle URL and the theme bundle both take the Theme_Bundle value.
					item.setBundleUrl(localObj.getString("Theme_Bundle"));
					item.setAppVersion(localObj.getString("App_Version"));

					item.setSoundPath(localSdPath + File.separator +(localObj.getString("SoundName"))+ ".mp3");

					String themeBundleUrl = localObj.getString("Theme_Bundle");

					// file name is the last segment of the bundle URL
					String bundleName = themeBundleUrl.substring(themeBundleUrl.lastIndexOf("/")+1);

					// With no slash in the URL, lastIndexOf gives -1 and the whole string becomes
					// the name; e.g. a/b/t1.bundle gives t1.bundle and the path <sd
					// dir>/t1.bundle.
					item.setBundleFileName(bundleName);

					item.setBundlePath(localSdPath+ File.separator +bundleName);

					themeList.add(item);


				}



			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		else return null;

		return themeList;
	}


	public static ArrayList<VideoItem> parseVideoList(String mResponse,String tabName)
	{

		// Unlike parseThemeList, this needs a JSON object holding an array under tabName; a bare
		// array fails the parse and returns null.
		ArrayList<VideoItem> videoList = new ArrayList<>();

		StoragePaths mainPaths = new StoragePaths();
		File mainSdDir = new File(mainPaths.getSdCardDir());


		if (mResponse != null )
		{
			try {

				JSONObject obj = new JSONObject(mResponse);

				// Getting JSON Array node
				JSONArray localArray = obj.getJSONArray(tabName);

				// Local video paths sit under StoragePaths.getVideoDir, not the sd card directory
				// used for themes.
				File videoLocalDir = new File(mainPaths.getVideoDir());
				String localSdPath = videoLocalDir.getAbsolutePath();


				// looping through All Data
				for (int i = 0; i < localArray.length(); i++)
				{

					JSONObject localObj = localArray.getJSONObject(i);

					VideoItem item = new VideoItem();

					item.setVideoId(localObj.getInt("video_id"));

					item.setEpisodeName(localObj.getString("episodeName"));
					item.setVideoUrl(localObj.getString("videoUrl"));
					// videoSize and noOfLikes are read as strings and then parsed; a non-numeric
					// value throws NumberFormatException, which the JSONException catch does not
					// handle, so it propagates to the caller.
					item.setVideoSize(Long.parseLong(localObj.getString("videoSize")));

					item.setThumbUrl(localObj.getString("thumbUrl"));

					item.setNoOfLikes(Integer.parseInt(localObj.getString("noOfLikes")));


					String videoUrl = localObj.getString("videoUrl");
					// The local file name is the URL's last path segment, e.g. v/ep3.mp4 gives
					// ep3.mp4, stored at <video dir>/ep3.mp4.
					String bundleName = videoUrl.substring(videoUrl.lastIndexOf("/")+1);

					item.setLocalPath(localSdPath+ File.separator +bundleName);
					item.setFileName(bundleName);
					videoList.add(item);


				}



			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
		}

		else return null;

		return videoList;
	}

	/////////////////////////////////////////////////////////////  THEME TAB models //////////////////////////////////////////////////////////////////////////////////////////////

	public static String readTabJson()
	{
		String jsonStr = null;

		try {

			// Builds the same folder path as getThemeAssetDir but does not create it; a missing
			// folder or file ends in the catch and returns null.
			String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + themeAssetDirName;
			File file = new File(AssetRootPath + "/" + tabJsonFileName);
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);

		} catch (Exception e1)
		{
			e1.printStackTrace();

		}

		return jsonStr;



	}
	public static void saveTabJson(String mResponse)
	{
		try {
			// getThemeAssetDir creates the folder first, so the writer only has to create the
			// file.
			FileWriter fileWriter = new FileWriter(getThemeAssetDir() + "/" + tabJsonFileName);
			fileWriter.write(mResponse);
			fileWriter.flush();
			fileWriter.close();
			AppLogger.logDebug("WWW","mCreateAndSaveTabJsonFile() called Save Done");
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}





	/////////////////////////////////////////////////////////////  THEME CATEGORY models //////////////////////////////////////////////////////////////////////////////////////////////

	public static String readThemeCatJson(String pickTabName) {
		String jsonStr = null;

		try {

			// The tab title What's New maps to the file name WhatsNew, and other titles are used
			// as they are; saveThemeCatJson does no such mapping, so that tab must be saved under
			// WhatsNew to be found here.
			String tabName = pickTabName.equals("What's New") ? "WhatsNew" : pickTabName;

			String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + themeAssetDirName;
			File file = new File(AssetRootPath + "/" + tabName + ".json");

			FileInputStream fis = new FileInputStream(file);

			int size = fis.available();

			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}

		return jsonStr;

	}

	public static String getThemeAssetDir() {
		String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + themeAssetDirName;
		File file = new File(AssetRootPath);
		// mkdir creates only this last folder, relying on the app data directory already existing;
		// its result is not checked.
		if (!file.exists()) {
			file.mkdir();
		}
		AppLogger.logDebug("WWW","AssetRootPath = "+AssetRootPath);
		return file.getAbsolutePath().toString();
	}

	public static void saveThemeCatJson(String response, String tabName) {

		try {
			File localFile;
			FileWriter fileWriter;

			// Rewrites the category file that readThemeCatJson reads for the same tab name.
			localFile = new File(getThemeAssetDir() + "/" + tabName + ".json");
			fileWriter = new FileWriter(localFile);

			fileWriter.write(response);
			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
	public static void saveNewThemeCatJson(String response, String tabName)
	{
		try {
			String CatName = tabName;
			String mJsonResponse = response;
			// Writes to the same path as saveThemeCatJson, and first logs the tab, the full
			// response and the path at debug level.
			String NewThemePath = getThemeAssetDir() + "/" + tabName + ".json";
			AppLogger.logDebug("RPRP","mCreateAndSaveNewTheamCatJsonFile() called");
			AppLogger.logDebug("RPRP","CatName = "+CatName);
			AppLogger.logDebug("RPRP","mJsonResponse = "+mJsonResponse);
			AppLogger.logDebug("RPRP", "NewTheme Path = " + NewThemePath);
			FileWriter fileWriter = new FileWriter(NewThemePath);
			fileWriter.write(mJsonResponse);
			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Takes a top-level array, or the object the server sends with the array under "data". Ids and
	 * names are appended in pairs so their indexes match. Any
	 * element missing "Id" or "Cat_Name" makes the result null.
	 */
	public static CategoryList parseCategoryNames(String mResponse) {

		CategoryList categoryList = new CategoryList();

		if (mResponse != null )
		{
			try {

				// As in parseThemeList, a leading brace selects an object, and the array is then
				// read from its data key.
				JSONArray localArray = mResponse.trim().startsWith("{") ? new JSONObject(mResponse).getJSONArray("data") : new JSONArray(mResponse);

				// looping through All Data
				for (int i = 0; i < localArray.length(); i++) {

					JSONObject localObj = localArray.getJSONObject(i);

					String id = localObj.getString("Id");
					String cat_name = localObj.getString("Cat_Name");


					categoryList.ids.add(id);
					categoryList.names.add(cat_name);


				}



			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		else return null;

		return categoryList;
	}

	/////////////////////////////////////////////////////////////  STORY JSON models //////////////////////////////////////////////////////////////////////////////////////////////

	public static String readStoryJson()
	{
		String jsonStr = null;

		try {

			// Story files mirror the theme files but live in the story folder; a missing folder or
			// file returns null.
			String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + storyAssetDirName;
			File file = new File(AssetRootPath + "/" + storyJsonFileName);
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);

		} catch (Exception e1)
		{
			e1.printStackTrace();

		}

		return jsonStr;



	}
	public static void saveStoryTabJson(String mResponse)
	{
		try {
			// getStoryAssetDir creates the story folder before the story list is written into it.
			FileWriter fileWriter = new FileWriter(getStoryAssetDir() + "/" + storyJsonFileName);
			fileWriter.write(mResponse);
			fileWriter.flush();
			fileWriter.close();
			AppLogger.logDebug("WWW","mCreateAndSaveTabJsonFile() called Save Done");
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}




	///////////////////////////////////////////////////////////// STORY TheMEs models //////////////////////////////////////////////////////////////////////////////////////////////



	public static String getStoryAssetDir() {
		String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + storyAssetDirName;
		File file = new File(AssetRootPath);
		if (!file.exists()) {
			file.mkdir();
		}
		AppLogger.logDebug("WWW","AssetRootPath = "+AssetRootPath);
		return file.getAbsolutePath().toString();
	}

	public static void saveStoryCatJson(String response, String tabName) {

		try {
			File localFile;
			FileWriter fileWriter;

			// Written where readStoryCatJson looks, except that the What's New mapping is applied
			// only on read.
			localFile = new File(getStoryAssetDir() + "/" + tabName + ".json");
			fileWriter = new FileWriter(localFile);

			fileWriter.write(response);
			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	public static void saveNewStoryCatJson(String response, String tabName)
	{
		try {
			String CatName = tabName;
			String mJsonResponse = response;
			// Same target path as saveStoryCatJson; this version also logs the tab, the response
			// and the path.
			String NewThemePath = getStoryAssetDir() + "/" + tabName + ".json";
			AppLogger.logDebug("RPRP","mCreateAndSaveNewTheamCatJsonFile() called");
			AppLogger.logDebug("RPRP","CatName = "+CatName);
			AppLogger.logDebug("RPRP","mJsonResponse = "+mJsonResponse);
			AppLogger.logDebug("RPRP", "NewTheme Path = " + NewThemePath);
			FileWriter fileWriter = new FileWriter(NewThemePath);
			fileWriter.write(mJsonResponse);
			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	public static String readStoryCatJson(String pickTabName) {
		String jsonStr = null;

		try {

			// Applies the same What's New to WhatsNew mapping as readThemeCatJson before building
			// the file name.
			String tabName = pickTabName.equals("What's New") ? "WhatsNew" : pickTabName;

			String AssetRootPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + storyAssetDirName;
			File file = new File(AssetRootPath + "/" + tabName+ ".json");
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}

		return jsonStr;

	}

	/////////////////////////////////////////////////////////////  VIDEO //////////////////////////////////////////////////////////////////////////////////////////////

	public static String readVideoJson() {
		String jsonStr = null;
		try {

			// Reads the video list that saveVideoJson writes; a missing file throws
			// FileNotFoundException into the catch, giving null.
			File file = new File(StoragePaths.getJsonDir(MyApplication.getInstance())+"/"+videoJsonFileName);

			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			jsonStr = new String(buffer);
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}

		return jsonStr;
	}

	public static void saveVideoJson(String response) {

		try {

			File localFile;
			FileWriter fileWriter;

			localFile = new File(StoragePaths.getJsonDir(MyApplication.getInstance())+"/"+videoJsonFileName);

			fileWriter = new FileWriter(localFile);
			fileWriter.write(response);
			fileWriter.flush();
			fileWriter.close();

			// pref_issoundenable is cleared only after the video list is written.
			MyApplication.pref_issoundenable = false;
			AppLogger.logDebug("QWW","saveVideoJsonFile( "+videoJsonFileName+" ) Done");

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}



	/**
	 * Unlike the other members, this is an instance method: it reads the whole song list, appends
	 * one song and rewrites the file.
	 */
	public void addSongToSdCardJson(SongItem song)
	{
		String sdCardJson = readSdCardJson();

		ArrayList<SongItem> list = new ArrayList<>();

		// An absent or empty file starts an empty list; if parseSongList returns null or an empty
		// list, the list is replaced by an empty one before the song is added.
		if(sdCardJson==null||sdCardJson.equals(""))
		{
			AppLogger.logDebug("JSON","SDCardJson == null");
		}
		else
		{
			list = parseSongList(sdCardJson,"data");
		}

		if(list==null||list.size()==0)
		{
			list = new ArrayList<>();
		}

		// No duplicate check is made, so adding the same song twice stores it twice.
		list.add(song);

		JSONObject parentJson = new JSONObject();
		String jsonStr = "";
		JSONArray dataArray = new JSONArray();

		try {

			// Adding to data Array
			for(int i=0;i<list.size();i++)
			{
				// Each song is written with the ApiUrls.JsonKeys keys that parseSongList reads, so
				// the file round-trips between the two methods.
				JSONObject mJson = new JSONObject();

				mJson.put(ApiUrls.JsonKeys.NAME,list.get(i).getName());
				mJson.put(ApiUrls.JsonKeys.DUR,list.get(i).getDuration());

				mJson.put(ApiUrls.JsonKeys.AUTHOR,list.get(i).getAuthor());
				mJson.put(ApiUrls.JsonKeys.SINGER,list.get(i).getSinger());
				mJson.put(ApiUrls.JsonKeys.COM_COUNT,list.get(i).getCommentCount());
				mJson.put(ApiUrls.JsonKeys.SOURCE,list.get(i).getSource());
				mJson.put(ApiUrls.JsonKeys.SIZE,list.get(i).getSize());

				dataArray.put(mJson);

			}
			parentJson.put("data", dataArray);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The array is wrapped under data, the key this method passes to parseSongList when it
		// reads the file back.
		jsonStr = parentJson.toString();

		AppLogger.logDebug("JSON","FINAL SDCARD Json:"+jsonStr);

		writeSdCardJson(jsonStr);

	}
	
	/**
	 * Parses an object holding an array under tabName into SongItems, reading every field with
	 * getString; any missing key returns null for the whole list.
	 */
	public static ArrayList<SongItem> parseSongList(String mResponse,String tabName)
	{

		ArrayList<SongItem> themeList = new ArrayList<>();

		StoragePaths mainPaths = new StoragePaths();
		File localsdDir = new File(mainPaths.getSdCardDir());
		String localSdPath = localsdDir.getAbsolutePath();

		if (mResponse != null )
		{
			try {

				JSONObject obj = new JSONObject(mResponse);

				// Getting JSON Array node
				JSONArray localArray = obj.getJSONArray(tabName);


				// looping through All Data
				for (int i = 0; i < localArray.length(); i++)
				{

					JSONObject localObj = localArray.getJSONObject(i);

					String name = localObj.getString(ApiUrls.JsonKeys.NAME);
					String duration = localObj.getString(ApiUrls.JsonKeys.DUR);
					String author = localObj.getString(ApiUrls.JsonKeys.AUTHOR);
					String singer = localObj.getString(ApiUrls.JsonKeys.SINGER);
					String commentCount = localObj.getString(ApiUrls.JsonKeys.COM_COUNT);
					String source = localObj.getString(ApiUrls.JsonKeys.SOURCE);
					String size = localObj.getString(ApiUrls.JsonKeys.SIZE);



					SongItem item = new SongItem();

					item.setName(name);
					item.setDuration(duration);
					item.setAuthor(author);
					item.setSinger(singer);
					item.setCommentCount(commentCount);
					item.setSource(source);
					item.setSize(size);

					themeList.add(item);


				}



			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		else return null;

		return themeList;
	}
}
