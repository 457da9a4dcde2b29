package com.master.pkmaster.model;

/**
 * One video row of the MediaStore. getFileName gives the full path, which is what callers compare
 * it with.
 */
public class LocalVideoItem {
    private String path;
    private long id;
    private String displayName;

    public LocalVideoItem(String path, long id, String displayName) {
        this.path = path;
        this.id = id;
        this.displayName = displayName;
    }

    public String getFileName() {
        return path;
    }
}
