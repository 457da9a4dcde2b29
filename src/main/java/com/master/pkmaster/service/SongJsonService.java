/*
 * A foreground service that refreshes song data in two chained background threads. onStartCommand
 * posts the notification and starts the init thread once. That thread calls
 * ThemeDataLoader.refreshSongCategories and then starts the parse thread. The parse thread reads
 * the stored song tab JSON, parses it into matching id and name lists, and fetches the songs of
 * each category in list order. stopWork, also run from onDestroy, interrupts the init thread,
 * cancels a pending intent and stops the service.
 */
package com.master.pkmaster.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.support.ApiUrls;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;

public class SongJsonService extends Service
{
	/**
	 * Made in the constructor, so each service instance starts its init thread at most once.
	 */
	SongInitThread initThread;
	/**
	 * Stays null until the init thread has refreshed the categories.
	 */
	SongParseThread parseThread;
	boolean running = true;
	Context context;
	String tag="SongJsonService";
	public SongJsonService()
	{
		initThread = new SongInitThread();
	}

	public void stopWork()
	{
		initThread.interrupt();
		running = false;
		Intent restartService = new Intent(getApplicationContext(), this.getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, restartService, PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent.cancel();
		AlarmManager alarmService;
		alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.cancel(pendingIntent);
		stopSelf();
	}

	public IBinder onBind(Intent service)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		AppLogger.logDebug(tag, "SERVICE");
		AppLogger.logDebug(tag, "onCreate");
		context = getApplicationContext();
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroy()
	{
		AppLogger.logDebug(tag, "onDestroy");
		super.onDestroy();
		stopWork();
	}

	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLogger.logDebug(tag, "onStartCommand");
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification;
		notification = new Notification.Builder(getApplicationContext()).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).setContentTitle("Title").setContentText("Text").setContentIntent(pendingIntent).build();

		startForeground(1, notification);
		// A started or finished thread is not started again, so a repeated start command only
		// reposts the notification.
		if (initThread.getState() == Thread.State.NEW)
		{
			initThread.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed; the new
		// instance builds its own threads.
		return START_STICKY;

	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		AppLogger.logDebug(tag, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);

	}

	@Override
	public ComponentName startService(Intent service)
	{
		return super.startService(service);
	}

	@Override
	public boolean stopService(Intent name)
	{
		return super.stopService(name);
	}

	class SongInitThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			AppLogger.logDebug("LLL", "OnlineDataInitilize.SONG_CAT = " + ApiUrls.SONG_CAT);
			ThemeDataLoader.refreshSongCategories();
			// Parsing begins only after refreshSongCategories has returned.
			parseThread = new SongParseThread();
			parseThread.start();
		}
	}

	class SongParseThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			AppLogger.logDebug("LLL", "OnlineDataInitilize.SONG_FILE = " + ApiUrls.SONG_FILE);

			String jsonData = JsonFileStore.readSongTabJson();
			// With no stored JSON, or a list that fails to parse, the thread ends without fetching
			// anything.
			if (jsonData != null)
			{
				JsonFileStore.CategoryLists catlist = JsonFileStore.parseCategoryList(jsonData);
				if (catlist != null)
				{
					// ids and names are read at the same index. For ids "4","9" and names
					// "Pop","Rock", the loop fetches category 4 as Pop, then 9 as Rock; an id that
					// is not a number throws and ends the thread.
					for (int i = 0; i < catlist.ids.size(); i++)
					{
						ThemeDataLoader.fetchCategorySongs(Integer.parseInt(catlist.ids.get(i)), catlist.names.get(i));
					}
				}
			}
		}
	}
}
