/*
 * Copies bundled assets into the app's private files directory, reports whether that directory
 * holds an .mp3 file, and creates a local_music folder in it on demand. Its quiet-close helpers
 * are also used by OnlineMusicDownloader. LoadingThread holds a non-cancelable loading dialog that
 * run shows or dismisses according to the flag set beforehand, so run has to execute on the UI
 * thread, for example by posting it to the handler.
 */
package com.master.pkmaster.music;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.master.pkmaster.support.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicLoader {

	public static String localMusicDir = "local_music";
	public static String defaultMusicDir = "default_music";

	public OnlineMusicDownloader downloader = new OnlineMusicDownloader();
	public MusicLoader.LoadingThread loadingThread;
	public Handler handler = new Handler();

	public static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}

	static void closeQuietly(final InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (final IOException ignored) {
				// ignore
			}
		}
	}

	/**
	 * Flushes before closing so that buffered bytes reach the file; an IOException from either
	 * call is swallowed.
	 */
	static void closeQuietly(final OutputStream output) {
		if (output != null) {
			try {
				// make sure data is pushed out of buffer
				output.flush();

				output.close();
			} catch (final IOException ignored) {
				// ignore
			}
		}
	}

	/**
	 * Writes the asset to the path "where", relative to the files directory, replacing any
	 * existing file. Returns false on any IOException, including a missing asset; both streams are
	 * closed either way, output first.
	 */
	public static boolean copyAsset(Context context, String filename,
			String where) {

		File filesDir = getFilesDirectory(context);
		InputStream ins = null;
		FileOutputStream fos = null;

		try {

			ins = context.getAssets().open(filename);

			fos = new FileOutputStream(new File(filesDir,
					where));

			byte[] buffer = new byte[4096];
			int n = 0;

			while (-1 != (n = ins.read(buffer))) {
				fos.write(buffer, 0, n);
			}
		} catch (IOException e) {
			AppLogger.logError("ERR",
					"issue in coping binary from assets to data. " + e);
			return false;
		} finally {
			closeQuietly(fos);
			closeQuietly(ins);
		}
		return true;
	}
	
	/**
	 * Checks only the top level of the files directory, not local_music, and the ".mp3" match is
	 * case-sensitive; list() gives null for an unreadable directory, which yields false.
	 */
	public static boolean hasMp3Files(Context c) {
		File baseDir = new File(getFilesDirectory(c).getAbsolutePath());

		String fileList[] = baseDir.list();

		if (fileList != null) {
			if (fileList.length > 0) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].endsWith(".mp3")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * mkdir creates only the last level, which is enough because the files directory already
	 * exists.
	 */
	public static String getLocalMusicDir(Context c) {
		String dir = getFilesDirectory(c).getAbsolutePath() + File.separator
				+ localMusicDir;

		File file = new File(dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return file.getAbsolutePath();
	}

	public class LoadingThread extends Thread {
		ProgressDialog dialog;
		boolean showing = false;

		public LoadingThread(Context context) {
			dialog = new ProgressDialog(context);
			dialog.setTitle("Please wait");
			dialog.setMessage("Loading music...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		public void dismissDialog() {
			dialog.dismiss();
		}

		public void setShowing(boolean showing) {
			this.showing = showing;
		}

		@Override
		public void run() {
			super.run();
			if (showing) {
				dialog.show();
			} else {
				dialog.dismiss();
				this.dismissDialog();
			}
		}

	}
}
