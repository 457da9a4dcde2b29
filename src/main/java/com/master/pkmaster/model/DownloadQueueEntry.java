/*
 * Plain mutable record; callers read and write its public fields directly, with no checks.
 */
package com.master.pkmaster.model;

/**
 * Queue state of one community video download (AdUtils.tabData), keyed by the video file name.
 */
public class DownloadQueueEntry {
    public String fileName;
    public boolean downloading;
    public boolean available;
    public float progress;
}
