package com.master.pkmaster.music;

/**
 * Plain data holder. Entries start available offline and not downloading, with tag "def" and
 * progress 0.
 */
public class MusicEntry {

	public boolean availableOffline = true;
	public boolean downloading = false;
	public String path;
	public String name;
	public long duration;
	public String url = "";
	public float progress = 0;
	public String tag = "def";
	
	public long getDuration(){
		return duration;
	}
	
	public String getPath(){
		return path;
	}
	
}
