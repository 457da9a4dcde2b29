package com.master.pkmaster.model;

import android.content.Context;

import java.io.File;
import java.net.URL;

/**
 * What a theme download fetches: the sound file and the bundle ("anim") file, each with its URL,
 * local file and expected size, plus the theme's key (its bundle file name). NotificationActivity
 * calls the sound "asset" and the bundle "preview".
 */
public class DownloadInfo {

    private Context context;
    private File soundFile;
    private URL soundUrl;
    private String soundFileName;
    private long soundFileSize;
    private URL animUrl;
    private long animFileSize;
    private File animFile;
    private String assetFileName;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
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
        this.soundFileName = soundFileName;
    }

    public void setThemeName(String themeName) {
        this.soundFileName = themeName;
    }

    public String getSoundFileName() {
        return soundFileName;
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
        this.assetFileName = assetFileName;
    }

    public void setDownloadKey(String downloadKey) {
        this.assetFileName = downloadKey;
    }

    public String getAssetFileName() {
        return assetFileName;
    }
}
