/*
 * Public fields for one track's download options, row, duration, URL and display name.
 */
package com.master.pkmaster.music;

public class TrackInfo {
	public DownloadOptions task;
	public String row;
	public long duration;
	public String url;
	public String displayName;
}
