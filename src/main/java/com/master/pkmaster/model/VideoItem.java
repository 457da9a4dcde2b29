/*
 * Holds one community video's server data and its download state on the device. Each setter stores
 * its value as given and each getter returns it, with several names sharing one field. Three
 * setters (setVideoPath, setLocalPath, setLocalFilePath) write localPath, and two (setFileName,
 * setVideoFileName) write fileName, so whichever call runs last wins. getUrl and getVideoUrl both
 * return the same videoUrl field.
 */
package com.master.pkmaster.model;

/**
 * One community video from the server or the cached list, with its local file and download
 * state. The screens call some values by more than one name; each name reads the one field.
 */
public class VideoItem {

    private int videoId;
    private String episodeName;
    private String videoUrl;
    /**
     * Size as a long, returned by getSize; nothing here compares it with the local file.
     */
    private long videoSize;
    private String thumbUrl;
    /**
     * Like count from the server, returned by getCounter.
     */
    private int noOfLikes;
    private String localPath;
    /**
     * The video's file name, which is the key of its AdUtils.tabData queue entry; it is kept apart
     * from the full localPath.
     */
    private String fileName;
    private String displayName;
    private boolean shareVisible;
    /**
     * Offline flag; its getter is isAvailableOffline.
     */
    private boolean available;
    private boolean downloading;
    /**
     * Progress is an int here, while DownloadQueueEntry keeps a float.
     */
    private int progress;

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getUrl() {
        return videoUrl;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public long getSize() {
        return videoSize;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbnailUrl() {
        return thumbUrl;
    }

    public void setNoOfLikes(int noOfLikes) {
        this.noOfLikes = noOfLikes;
    }

    public int getCounter() {
        return noOfLikes;
    }

    public void setVideoPath(String videoPath) {
        this.localPath = videoPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localPath = localFilePath;
    }

    public String getFilePath() {
        return localPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.fileName = videoFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setShareVisible(boolean shareVisible) {
        this.shareVisible = shareVisible;
    }

    public boolean isShareVisible() {
        return shareVisible;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailableOffline() {
        return available;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
