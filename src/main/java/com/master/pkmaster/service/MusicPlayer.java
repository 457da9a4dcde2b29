/*
 * Wraps one MediaPlayer and keeps the current path. Callers set a path, call prepare to load it,
 * then play, pause, stop or seek, and call release last.
 */
package com.master.pkmaster.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.master.pkmaster.activity.LocalMusicPagerActivity;

public class MusicPlayer
{

	private String path = null;
	private MediaPlayer player = new MediaPlayer();
	private AssetManager assets;

	public MusicPlayer(Context context)
	{
		assets = context.getAssets();
	}

	public String getPath()
	{
		return path;
	}

	public void seek(long position)
	{
		// The position is cast to int milliseconds.
		player.seekTo((int) position);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void prepare()
	{
		// reset returns the player to idle so a new data source can be set after an earlier track.
		player.reset();
		try
		{
			player.setDataSource(path);
			player.prepare();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{

				public void onPrepared(MediaPlayer mp)
				{
					// A false autoPlay skips starting for this one preparation and is then set
					// back to true.
					if (LocalMusicPagerActivity.autoPlay)
					{
						mp.start();
					}
					else
					{
						LocalMusicPagerActivity.autoPlay = true;
					}
				}
			});
		}
		catch (Exception e)
		{
			// A bad path or read failure is only printed; the player is left unprepared.
			e.printStackTrace();
		}
	}

	public int getPosition()
	{
		return player.getCurrentPosition();
	}

	public void pause()
	{
		if (player.isPlaying())
			player.pause();
	}

	public boolean isPlaying()
	{
		return player.isPlaying();
	}

	public void play()
	{
		if (!player.isPlaying())
			player.start();
	}

	public void stop()
	{
		if (player.isPlaying())
			player.stop();
	}

	// The local music screen calls the player by these names.
	public void setSource(String path)
	{
		setPath(path);
	}

	public String getSource()
	{
		return getPath();
	}

	public int getCurrentPosition()
	{
		return getPosition();
	}

	public void seekTo(long position)
	{
		seek(position);
	}

	public void release()
	{
		player.release();
	}

}
