package com.master.pkmaster.music;

/**
 * Plain data holder. Entries start enabled and visible, with tag "def" and volume 0.
 */
public class MusicEntry {

	public boolean enabled = true;
	public boolean hidden = false;
	public String title;
	public String album;
	public long duration;
	public String sortKey = "";
	public float volume = 0;
	public String tag = "def";
	
	public long getDuration(){
		return duration;
	}
	
	public String getTitle(){
		return title;
	}
	
}
