/*
 * Carries one theme download's inputs from the code that fills it to the downloader. Each setter
 * stores its value unchanged and each getter returns it, with nothing checked or worked out from
 * another field.
 */
package com.master.pkmaster.model;

import android.content.Context;

import java.io.File;
import java.net.URL;

/**
 * What a theme download fetches: the sound file and the bundle ("anim") file, each with its URL,
 * local file and expected size, plus the theme's key (its bundle file name). The context, the
 * sound's or theme's name and the key are taken and not kept: nothing reads them.
 */
public class DownloadInfo {

    /**
     * Local target of the sound; its name is the sound's file name, since setSoundFileName keeps
     * nothing.
     */
    private File soundFile;
    private URL soundUrl;
    private long soundFileSize;
    private URL animUrl;
    private long animFileSize;
    /**
     * Local target of the bundle file, paired with animUrl and animFileSize like the sound's file,
     * URL and size.
     */
    private File animFile;

    public void setContext(Context context) {
    }

    public void setSoundFile(File soundFile) {
        this.soundFile = soundFile;
    }

    public File getSoundFile() {
        return soundFile;
    }

    public void setSoundUrl(URL soundUrl) {
        this.soundUrl = soundUrl;
    }

    public URL getSoundUrl() {
        return soundUrl;
    }

    /**
     * The argument is dropped; the file name reaches the download only through the File given to
     * setSoundFile.
     */
    public void setSoundFileName(String soundFileName) {
    }

    public void setThemeName(String themeName) {
    }

    public void setSoundFileSize(long soundFileSize) {
        this.soundFileSize = soundFileSize;
    }

    public long getSoundFileSize() {
        return soundFileSize;
    }

    public void setAnimUrl(URL animUrl) {
        this.animUrl = animUrl;
    }

    public URL getAnimUrl() {
        return animUrl;
    }

    public void setAnimFileSize(long animFileSize) {
        this.animFileSize = animFileSize;
    }

    public long getAnimFileSize() {
        return animFileSize;
    }

    public void setAnimFile(File animFile) {
        this.animFile = animFile;
    }

    public File getAnimFile() {
        return animFile;
    }

    /**
     * The argument is dropped; the key is kept only by the state tables that use it.
     */
    public void setAssetFileName(String assetFileName) {
    }
}
