/*
 * Holds two file paths fixed at construction; nothing changes them later, and the cropped path is
 * returned under two getter names.
 */
package com.master.pkmaster.model;

/**
 * A selected image and its cropped copy (MyApplication.cropPathMap).
 */
public class CropItem {
    private String originalPath;
    private String croppedPath;

    public CropItem(String originalPath, String croppedPath) {
        this.originalPath = originalPath;
        this.croppedPath = croppedPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCroppedPath() {
        return croppedPath;
    }

    public String getPath() {
        return croppedPath;
    }
}
