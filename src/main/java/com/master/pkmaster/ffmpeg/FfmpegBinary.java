/*
 * Builds the paths used around ffmpeg. A hidden .ffmpeg folder under StoragePaths.baseDir holds
 * the zip and its extracted builds, and the executable sits in the app's private files folder.
 */
package com.master.pkmaster.ffmpeg;

import android.content.Context;

import com.master.pkmaster.support.StoragePaths;

import java.io.File;

/**
 * Where the ffmpeg files live. The zip of an ABI's build is getBaseName(abi) + ".zip" and unpacks
 * under getRootDir() to getBaseName(abi) + "/ffmpeg"; FfmpegLoader installs that binary as
 * getExecutablePath(context), which is what the commands run.
 */
public class FfmpegBinary {

    /**
     * Created on first use, as the zip is written into it before anything else.
     */
    public static String getRootDir() {
        File root = new File(StoragePaths.baseDir, ".ffmpeg");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root.getAbsolutePath();
    }

    /**
     * For example, the abi armeabi-v7a gives getRootDir() + "/armeabi-v7a", whose zip is
     * armeabi-v7a.zip.
     */
    public static String getBaseName(String abi) {
        return getRootDir() + File.separator + abi;
    }

    public static String getExecutablePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg";
    }

    public static String getBinaryPath(Context context) {
        return getExecutablePath(context);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion. Children are removed first because a folder deletes only when it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
