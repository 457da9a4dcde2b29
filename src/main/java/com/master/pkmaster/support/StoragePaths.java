/*
 * Each folder getter builds a File from a fixed folder name, creates the folder with mkdirs if it
 * is missing, and returns its absolute path. The alias getters only call the getter for their
 * role, so they always agree with it. baseDir and outputDir are computed once, on external
 * storage, when the class loads. getJsonDir is the only static getter and uses the app's private
 * files folder; the other getters are instance methods that hold no state.
 */
package com.master.pkmaster.support;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders, one per role, each created when it is asked for. The app root is on external
 * storage; Unity writes the made videos under it (baseDir), and the theme media, the community
 * videos and the trimmed sounds have their own folders beside them. Several names give the same
 * folder.
 */
public class StoragePaths {

    /** Name of the app's folder on external storage. */
    public static String appFolder = "PKMaster";
    /** Folder (under the app folder) for a trimmed song. */
    public static String trimFolder = "Trim";
    private static final String themeFolder = "Themes";
    /** AllVideoListActivity leaves out the paths that contain this name. */
    private static final String videoFolder = "VideoCommunityDir";
    private static final String jsonFolder = "json";
    private static final String sdCardJsonName = "theme_list.json";

    /** App root on external storage, where Unity's videos and the work files are. */
    public static String baseDir = Environment.getExternalStorageDirectory() + File.separator + appFolder;
    /** Folder of the made videos. */
    public static File outputDir = new File(baseDir);

    /**
     * mkdirs creates any missing parent folders too; an existing folder is left as it is.
     */
    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** JSON cache in the app's own files. */
    public static String getJsonDir(Context context) {
        // It lies inside the app's internal files, so it needs a Context but no storage
        // permission.
        return makeDir(new File(context.getFilesDir(), jsonFolder));
    }

    /** Theme sound and bundle files. */
    public String getThemeDir() {
        return makeDir(new File(baseDir, themeFolder));
    }

    public String getThemeAssetDir() {
        return getThemeDir();
    }

    public String getSdCardDir() {
        return getThemeDir();
    }

    public String getDownloadDir() {
        return getThemeDir();
    }

    /** The list of downloaded themes, beside the theme files. */
    public String getSdCardJsonPath() {
        // Builds only the path: the folder is created, but the JSON file itself is not.
        return getSdCardDir() + File.separator + sdCardJsonName;
    }

    /** Community videos downloaded from the server. */
    public String getVideoDir() {
        return makeDir(new File(baseDir, videoFolder));
    }

    public String getVideosDir() {
        return getVideoDir();
    }

    public String getVideoDirectory() {
        return getVideoDir();
    }

    /** Downloaded video stories are the community videos. */
    public String getStoryAssetDir() {
        return getVideoDir();
    }
}
