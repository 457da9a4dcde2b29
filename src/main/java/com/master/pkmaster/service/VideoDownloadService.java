/*
 * onStartCommand posts an ongoing notification with id 1 and starts the worker thread once per
 * service instance. Each second the worker clamps a negative AdUtils.itemCount to 0, starts the
 * task at that index on the AsyncTask thread pool and advances the counter. When the list is
 * empty, it resets the counter and calls stopWork, which interrupts the worker, clears the running
 * flag, cancels a pending intent and stops the service. An interrupt during the sleep ends the
 * worker; any caught exception or error ends the process.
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
import com.master.pkmaster.data.DownloadTask;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

/**
 * Foreground service that starts the DownloadTask items in AdUtils.videoDownloadTasks one second apart, moving
 * the shared counter AdUtils.itemCount forward.
 */
public class VideoDownloadService extends Service
{
	boolean running = true;
	Context context;
	/**
	 * Created with the service object and started at most once; a new service instance brings a
	 * new thread.
	 */
	VideoDownloadThread worker = new VideoDownloadThread();

	public void stopWork()
	{
		// If the interrupt lands during the worker's sleep, the worker's loop ends there.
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
		// START_STICKY asks the system to recreate the service after it is killed.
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

	class VideoDownloadThread extends Thread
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
					// A null list means nothing has been queued yet; the worker sleeps again.
					if (AdUtils.videoDownloadTasks != null)
					{
						AppLogger.logDebug("MMM", "mAsynkListVideo.size() = " + AdUtils.videoDownloadTasks.size());
						AppLogger.logDebug("MMM", "Utils.TaskCountVideo = " + AdUtils.itemCount);
						if (AdUtils.itemCount < 0)
							AdUtils.itemCount = 0;
						// itemCount is the index of the next task. With 4 tasks and itemCount 4,
						// neither branch runs and the worker polls again; with itemCount 1, task 1
						// starts and the count becomes 2.
						if (AdUtils.videoDownloadTasks.size() > AdUtils.itemCount && AdUtils.itemCount > -1)
						{
							DownloadTask task = AdUtils.videoDownloadTasks.get(AdUtils.itemCount);
							AdUtils.itemCount++;
							// Tasks run on the shared pool, so downloads started on earlier ticks
							// may still be running. An AsyncTask that was already executed throws
							// here, and the catch below ends the process.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						else if (AdUtils.videoDownloadTasks.size() == 0)
						{
							AdUtils.itemCount = 0;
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
