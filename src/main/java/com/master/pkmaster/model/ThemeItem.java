/*
 * Carries every value the server gives for a theme, mostly as strings. It also holds fields filled
 * on the device: the sound and bundle paths, the bundle file name, and the downloading, offline
 * and progress state. Setters store values as given and getters return them, several under other
 * names: getThumbnailUrl for thumbnailBig, getSoundUrl for soundFile, getCounterText for
 * themeCounter. Nothing is derived from another field, so the caller must set the bundle file name
 * and the local paths; they are not worked out from the URLs.
 */
package com.master.pkmaster.model;

/**
 * One theme from the server or a cache: its data, the local paths of its sound and bundle
 * ("anim") files, and its download state. The bundle file name is the theme's download key
 * (getAssetFileName).
 */
public class ThemeItem {

    private int id;
    /**
     * The premium flag is kept as the server's string; nothing here turns it into a boolean.
     */
    private String isPremium;
    private String thumbnailBig;
    private String themeName;
    private String gameObjectName;
    private String bundleUrl;
    /**
     * Image count, height and width are strings, so callers must parse them before using them as
     * numbers.
     */
    private String noOfImages;
    private String height;
    private String width;
    private String videoOrCard;
    private String themeCounter;
    /**
     * Server URL of the sound, returned by getSoundUrl; the local copy's path is in soundPath.
     */
    private String soundFile;
    /** Sound file name, "<SoundName>.mp3". */
    private String soundName;
    /**
     * Sizes are ints stored as given; nothing checks them against the downloaded files.
     */
    private int soundSize;
    private int bundleSize;
    private String appVersion;
    private String soundPath;
    /** Bundle file name, the last segment of the bundle URL; it is the theme's download key. */
    private String bundleFileName;
    private String bundlePath;
    /**
     * Starts as the empty string rather than null, so getCategoryName can be used without a null
     * check.
     */
    private String categoryName = "";
    /**
     * Download state shown in the grid; progress here is an int, while DownloadState keeps a
     * float, so copying between them needs a cast.
     */
    private boolean downloading;
    private boolean availableOffline;
    private int progress;
    private boolean placeholder;

    public void setId(int id) {
        this.id = id;
    }

    public int getThemeId() {
        return id;
    }

    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public String getPremiumFlag() {
        return isPremium;
    }

    public void setThumbnailBig(String thumbnailBig) {
        this.thumbnailBig = thumbnailBig;
    }

    public String getThumbnailUrl() {
        return thumbnailBig;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setGameObjectName(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    public String getGameObjectName() {
        return gameObjectName;
    }

    /**
     * Writes bundleUrl, the same field setBundleUrl writes, so the later of the two calls wins.
     */
    public void setThemeBundle(String themeBundle) {
        this.bundleUrl = themeBundle;
    }

    public void setBundleUrl(String bundleUrl) {
        this.bundleUrl = bundleUrl;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void setNoOfImages(String noOfImages) {
        this.noOfImages = noOfImages;
    }

    public String getNoOfImages() {
        return noOfImages;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWidth() {
        return width;
    }

    public void setVideoOrCard(String videoOrCard) {
        this.videoOrCard = videoOrCard;
    }

    public String getVideoOrCard() {
        return videoOrCard;
    }

    public void setThemeCounter(String themeCounter) {
        this.themeCounter = themeCounter;
    }

    public String getCounterText() {
        return themeCounter;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public String getSoundUrl() {
        return soundFile;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    /**
     * Returns the sound's file name (the .mp3 name), not a URL; getSoundUrl gives the server
     * address.
     */
    public String getSoundFileName() {
        return soundName;
    }

    public void setSoundSize(int soundSize) {
        this.soundSize = soundSize;
    }

    public int getSoundSize() {
        return soundSize;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

    public int getBundleSize() {
        return bundleSize;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setSoundPath(String soundPath) {
        this.soundPath = soundPath;
    }

    public String getSoundFilePath() {
        return soundPath;
    }

    public void setBundleFileName(String bundleFileName) {
        this.bundleFileName = bundleFileName;
    }

    /**
     * The download queues use this name as their key, so two themes with the same bundle file name
     * share one download state.
     */
    public String getAssetFileName() {
        return bundleFileName;
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    public String getAnimFilePath() {
        return bundlePath;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setAvailableOffline(boolean availableOffline) {
        this.availableOffline = availableOffline;
    }

    public boolean isAvailableOffline() {
        return availableOffline;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /** True for a grid slot that holds no theme (an ad row); no parser sets it. */
    public boolean isPlaceholder() {
        return placeholder;
    }
}
