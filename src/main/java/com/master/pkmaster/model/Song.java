/*
 * A plain value holder that DownloadTask reads. Setters store each value as given, and getters
 * return it under other names: getDisplayName for the name, getOnlineSize for the size.
 */
package com.master.pkmaster.model;

import android.content.Context;

import java.io.File;
import java.net.URL;

/**
 * A file for DownloadTask to fetch: where it comes from, where it goes and its size on the server.
 * The context is taken and not kept: nothing reads it.
 */
public class Song {

    private File file;
    private URL url;
    private String name;
    /**
     * Size as set by the caller; nothing here checks it against the file's length.
     */
    private long size;

    public void setContext(Context context) {
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getOnlineSize() {
        return size;
    }
}
