/*
 * A foreground service whose worker thread, once per second, takes the TrackInfo at index
 * AdUtils.visibleCount from the shared list AdUtils.audioItems, advances that index and runs the
 * track's task with its URL, display name, row and duration. onStartCommand posts the ongoing
 * notification and starts the worker only while it is still NEW, so repeated start commands reuse
 * one thread. The worker loops while the running flag is true. stopWork clears the flag,
 * interrupts the worker, cancels the restart alarm set by onTaskRemoved and stops the service. An
 * empty list resets the index and calls stopWork from the worker itself.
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
import android.os.SystemClock;

import com.master.pkmaster.activity.OnlineMusicActivity;
import com.master.pkmaster.music.TrackInfo;
import com.master.pkmaster.music.UrlStore;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

public class FileDownloadService extends Service
{
	/**
	 * Built in onCreate from the application context; no method in this class reads it afterwards.
	 */
	UrlStore urlStore;
	/**
	 * Loop condition for the worker; stopWork clears it, and the worker clears it itself just
	 * before exiting the process.
	 */
	boolean running = true;
	Context context;
	/**
	 * Created with the service object, so each instance owns one thread that can be started only
	 * once; a recreated service gets a new one.
	 */
	DownloadThread worker = new DownloadThread();

	public void stopWork()
	{
		// An interrupt that reaches the worker during its sleep ends the worker's loop below.
		worker.interrupt();
		running = false;
		// The same intent and flags as the restart alarm set in onTaskRemoved, so that alarm is
		// cancelled.
		Intent restartService = new Intent(getApplicationContext(), this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
		// Cancelling the PendingIntent voids it for every holder, and the AlarmManager call below
		// also drops an alarm set with a matching intent.
		pendingIntent.cancel();
		AlarmManager alarmService;
		alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.cancel(pendingIntent);
		// stopSelf asks the system to stop the service; its onDestroy then calls stopWork again,
		// repeating these steps.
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
		urlStore = new UrlStore(context);
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroy()
	{
		// The worker ends with this instance, so a restarted service's worker runs alone.
		AppLogger.logDebug("gg11", "onDestroy");
		super.onDestroy();
		stopWork();
	}

	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLogger.logDebug("gg11", "onStartCommand");
		Intent notificationIntent = new Intent(getApplicationContext(), OnlineMusicActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification;
		notification = new Notification.Builder(getApplicationContext()).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).setContentTitle("Title").setContentText("Text").setContentIntent(pendingIntent).build();

		// Notification id 1 keeps the service in the foreground for as long as it runs.
		startForeground(1, notification);
		if (worker.getState() == Thread.State.NEW)
		{
			worker.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed; the new
		// instance starts a new worker.
		return START_STICKY;

	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		AppLogger.logDebug("gg11", "onTaskRemoved");
		// Schedule a restart of this service one second after the task is removed
		Intent restartService = new Intent(this.getApplicationContext(), this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so the restart may come later than one second
		// if the device is asleep.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);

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

	class DownloadThread extends Thread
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
					// The list may still be null; the worker then just sleeps again.
					if (AdUtils.audioItems != null)
					{
						AppLogger.logDebug("MMM", "mAsynkList.size() = " + AdUtils.audioItems.size());

						// visibleCount is the index of the next track to start. With 3 items and
						// visibleCount 1, item 1 starts and the count becomes 2; once it reaches
						// 3, nothing runs until the list grows.
						if (AdUtils.audioItems.size() > AdUtils.visibleCount)
						{
							TrackInfo track = AdUtils.audioItems.get(AdUtils.visibleCount);
							AdUtils.visibleCount++;
							// The duration becomes a string so all four arguments fit the String
							// array, in the order url, name, row, duration.
							track.task.execute(new String[] { track.url, track.displayName, track.row, (track.duration) + "" });
						}
						else if (AdUtils.audioItems.size() == 0)
						{
							// Only an empty list stops the service; a list whose items have all
							// been started is left alone and polled again.
							AdUtils.visibleCount = 0;
							stopWork();
						}
					}
					// After a normal tick, continue skips the exit below.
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
