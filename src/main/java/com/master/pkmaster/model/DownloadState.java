/*
 * Plain mutable record; callers change its public fields directly, with no validation.
 */
package com.master.pkmaster.model;

/**
 * Queue state of one theme download (AdUtils.downloadStates), keyed by the theme's bundle file
 * name.
 */
public class DownloadState {
    public String assetFileName;
    public boolean downloading;
    public boolean availableOffline;
    public float progress;
}
