/*
 * Cannot change after construction: the path given is the only state and there is no setter, so
 * two items built from the same path give equal getFileName results.
 */
package com.master.pkmaster.model;

/**
 * One video row of the MediaStore. getFileName gives the full path, which is what callers compare
 * it with.
 */
public class LocalVideoItem {
    private String path;

    /** id and displayName, which the MediaStore row gives too, are not kept: nothing reads them. */
    public LocalVideoItem(String path, long id, String displayName) {
        this.path = path;
    }

    public String getFileName() {
        return path;
    }
}
