/*
 * Plain record of public fields; getPath returns path unchanged, and callers change count
 * directly.
 */
package com.master.pkmaster.model;

/**
 * One image of the device gallery; count is how many times it is in the selection.
 */
public class GalleryImage {
    public String path;
    public String thumbnailPath;
    public String bucketName;
    public int count;

    public String getPath() {
        return path;
    }
}
