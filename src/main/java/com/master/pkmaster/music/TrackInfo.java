package com.master.pkmaster.music;

/**
 * Plain data holder for one track. Fields start unset and are not checked.
 */
public class TrackInfo {
	public DownloadOptions category;
	public String url;
	public long duration;
	public String title;
	public String artist;
}
