package com.master.pkmaster.model;

import android.content.Context;

import java.io.File;
import java.net.URL;

/**
 * What a theme download fetches: the sound file and the bundle ("anim") file, each with its URL,
 * local file and expected size, plus the theme's key (its bundle file name). NotificationActivity
 * calls the sound "asset" and the bundle "preview". The context, the sound's name and the key are
 * taken and not kept: nothing reads them.
 */
public class DownloadInfo {

    private File soundFile;
    private URL soundUrl;
    private long soundFileSize;
    private URL animUrl;
    private long animFileSize;
    private File animFile;

    public void setContext(Context context) {
    }

    public void setSoundFile(File soundFile) {
        this.soundFile = soundFile;
    }

    public void setAssetFile(File assetFile) {
        this.soundFile = assetFile;
    }

    public File getSoundFile() {
        return soundFile;
    }

    public void setSoundUrl(URL soundUrl) {
        this.soundUrl = soundUrl;
    }

    public void setAssetUrl(URL assetUrl) {
        this.soundUrl = assetUrl;
    }

    public URL getSoundUrl() {
        return soundUrl;
    }

    public void setSoundFileName(String soundFileName) {
    }

    public void setThemeName(String themeName) {
    }

    public void setSoundFileSize(long soundFileSize) {
        this.soundFileSize = soundFileSize;
    }

    public void setSoundSize(long soundSize) {
        this.soundFileSize = soundSize;
    }

    public void setAssetSize(long assetSize) {
        this.soundFileSize = assetSize;
    }

    public long getSoundFileSize() {
        return soundFileSize;
    }

    public void setAnimUrl(URL animUrl) {
        this.animUrl = animUrl;
    }

    public void setPreviewUrl(URL previewUrl) {
        this.animUrl = previewUrl;
    }

    public URL getAnimUrl() {
        return animUrl;
    }

    public void setAnimFileSize(long animFileSize) {
        this.animFileSize = animFileSize;
    }

    public void setAnimSize(long animSize) {
        this.animFileSize = animSize;
    }

    public void setPreviewSize(long previewSize) {
        this.animFileSize = previewSize;
    }

    public long getAnimFileSize() {
        return animFileSize;
    }

    public void setAnimFile(File animFile) {
        this.animFile = animFile;
    }

    public void setPreviewFile(File previewFile) {
        this.animFile = previewFile;
    }

    public File getAnimFile() {
        return animFile;
    }

    public void setAssetFileName(String assetFileName) {
    }

    public void setDownloadKey(String downloadKey) {
    }
}
