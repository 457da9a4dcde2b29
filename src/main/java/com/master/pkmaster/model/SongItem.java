/*
 * Holds seven string slots that match the seven keys of the sd-card list one to one, so writing or
 * reading an entry copies each slot straight across. The plain setters and getters use the slot
 * names. The theme setters below write into those same slots, so a theme's values come back
 * through the plain getters: getName gives the theme id as text, and getSinger gives the sound
 * URL.
 */
package com.master.pkmaster.model;

/**
 * One entry of the sd-card list (JsonFileStore.addSongToSdCardJson / parseSongList). All values
 * are kept as the strings that list stores. UnityPlayerActivity.saveItem fills an entry from a
 * theme; those setters write the same stored values, so the saved entry reads back.
 */
public class SongItem {

    private String name;
    private String duration;
    private String author;
    private String singer;
    private String commentCount;
    private String source;
    private String size;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getSinger() {
        return singer;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    // Theme values, as parseSongList names them: id -> name, category name -> author,
    // image -> source, size -> size; the theme name, sound and bundle URLs fill the other three.

    public void setThemeId(int themeId) {
        // Stores the id as decimal text, e.g. 42 becomes "42", which getName then returns.
        this.name = String.valueOf(themeId);
    }

    public void setThemeName(String themeName) {
        this.duration = themeName;
    }

    public void setCategoryName(String categoryName) {
        this.author = categoryName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.source = thumbnailUrl;
    }

    public void setSoundUrl(String soundUrl) {
        // The sound URL goes into the singer slot and is read back by getSinger.
        this.singer = soundUrl;
    }

    public void setBundleUrl(String bundleUrl) {
        // The bundle URL goes into the commentCount slot.
        this.commentCount = bundleUrl;
    }

    public void setBundleSize(int bundleSize) {
        // Also stored as decimal text, e.g. 2048 reads back from getSize as "2048".
        this.size = String.valueOf(bundleSize);
    }
}
