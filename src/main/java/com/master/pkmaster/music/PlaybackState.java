/*
 * Mutable playback fields, starting not playing, not paused, at zero progress and position.
 */
package com.master.pkmaster.music;

public class PlaybackState {

	public boolean playing = false;
	public boolean paused = false;
	public float progress = 0;
	public long position = 0;
	public String label;

}
