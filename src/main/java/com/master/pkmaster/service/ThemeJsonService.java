/*
 * Runs ThemeDataLoader.initThemeData once on a background thread and then stops the service. The
 * thread is made in the constructor and started from onStartCommand only while still NEW, after
 * the foreground notification is posted. stopWork, called from onDestroy, interrupts the thread,
 * clears the running flag, cancels a pending intent and calls stopSelf.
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
import com.master.pkmaster.support.AppLogger;

public class ThemeJsonService extends Service
{
	ThemeParseThread worker;
	boolean running = true;
	Context context;
	/**
	 * The fully qualified class name, used as the log tag.
	 */
	String tag = ThemeJsonService.class.getName();

	public ThemeJsonService()
	{
		worker = new ThemeParseThread();
	}

	public void stopWork()
	{
		worker.interrupt();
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

		// Notification id 1; the service stays in the foreground until the load has finished.
		startForeground(1, notification);
		if (worker.getState() == Thread.State.NEW)
		{
			worker.start();
		}
		// If the system recreates the service, the new instance builds a new thread and runs the
		// data load again.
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

	class ThemeParseThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			// An exception is logged and ends the thread; an Error is not caught. Once the data
			// is cached (or the fetch failed) the service stops.
			try
			{
				// A new loader for each run; the load runs on this thread.
				ThemeDataLoader data = new ThemeDataLoader();
				data.initThemeData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// stopSelf of the enclosing service; its onDestroy then calls stopWork, which
			// interrupts this thread as it ends.
			stopSelf();

		}
	}
}
