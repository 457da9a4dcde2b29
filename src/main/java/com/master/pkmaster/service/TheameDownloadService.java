/*
 * A foreground service whose worker, once per second, takes the ThemeDownloader at index
 * AdUtils.pageIndex from AdUtils.themeItems, advances the index and runs that task on the
 * AsyncTask thread pool, so downloads can overlap. onStartCommand posts the ongoing notification
 * and starts the worker once per service instance. When the list is empty, the worker resets the
 * index and calls stopWork, which interrupts the worker, clears the running flag, cancels a
 * pending intent and stops the service. A caught exception or error in a tick ends the process.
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
import android.os.AsyncTask;
import android.os.IBinder;

import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.data.ThemeDownloader;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

public class TheameDownloadService extends Service
{
	boolean running = true;
	Context context;
	/**
	 * One thread per service instance; onStartCommand starts it only while it is still NEW.
	 */
	ThemeDownloadThread worker = new ThemeDownloadThread();

	public void stopWork()
	{
		// An interrupt that reaches the worker while it sleeps ends the worker's loop below.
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
		AppLogger.logDebug("ddlj", "SERVICE");
		AppLogger.logDebug("gg11", "onCreate");
		context = getApplicationContext();
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroy()
	{
		AppLogger.logDebug("gg11", "onDestroy");
		super.onDestroy();
		stopWork();
	}

	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLogger.logDebug("gg11", "onStartCommand");
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification;
		notification = new Notification.Builder(getApplicationContext()).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).setContentTitle("Title").setContentText("Text").setContentIntent(pendingIntent).build();

		startForeground(1, notification);
		if (worker.getState() == Thread.State.NEW)
		{
			worker.start();
		}
		return START_STICKY;

	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		AppLogger.logDebug("gg11", "onTaskRemoved");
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

	class ThemeDownloadThread extends Thread
	{
		@Override
		public void run()
		{
			while (running)
			{
				AppLogger.logDebug("SER", "Running...");
				try
				{
					Thread.sleep(1000);
					if (AdUtils.themeItems != null)
					{
						AppLogger.logDebug("MMM", "mAsynkListTheame.size() = " + AdUtils.themeItems.size());
						AppLogger.logDebug("MMM", "Utils.TaskCountTheame = " + AdUtils.pageIndex);
						// A negative index is reset to 0, so after this step the index is never
						// below 0.
						if (AdUtils.pageIndex < 0)
							AdUtils.pageIndex = 0;
						// With 5 tasks and pageIndex 2, task 2 starts and the index becomes 3; at
						// pageIndex 5 neither branch runs and the worker waits for the list to
						// grow.
						if (AdUtils.themeItems.size() > AdUtils.pageIndex && AdUtils.pageIndex > -1)
						{
							ThemeDownloader task = AdUtils.themeItems.get(AdUtils.pageIndex);
							AdUtils.pageIndex++;
							// The thread pool lets each new download start while earlier ones
							// still run. An AsyncTask executes only once, and a second execute
							// throws, which the generic catch below turns into a process exit.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						else if (AdUtils.themeItems.size() == 0)
						{
							// Only an empty list resets the index and stops the service.
							AdUtils.pageIndex = 0;
							stopWork();
						}
					}
					continue;
				}
				catch (InterruptedException e)
				{
					// stopWork interrupts the sleep: the worker ends here and the process lives on.
					e.printStackTrace();
					return;
				}
				catch (ExceptionInInitializerError ie)
				{
					ie.printStackTrace();
				}
				catch (NoClassDefFoundError ne)
				{
					ne.printStackTrace();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// Any other failure ends the whole process
				running = false;
				System.exit(0);
			}
		}
	}
}
