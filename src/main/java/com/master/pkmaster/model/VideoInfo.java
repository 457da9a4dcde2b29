/*
 * Plain record of public fields that callers read and write directly; getPath returns path
 * unchanged.
 */
package com.master.pkmaster.model;

/**
 * One made video found in the output folder; hidden marks it for removal from the list.
 */
public class VideoInfo {
    public long duration;
    public String path;
    public String title;
    public long dateTaken;
    public boolean hidden;

    public String getPath() {
        return path;
    }
}
