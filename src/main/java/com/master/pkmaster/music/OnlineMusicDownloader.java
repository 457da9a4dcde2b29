/*
 * Copies a chosen audio file to temp.mp3 in a folder on external storage and hands the copy's path
 * to OnlineMusicActivity. The directory getters build paths from external storage plus the app
 * folder and create each directory on first use. DownloadThread does the copy off the UI thread.
 * It posts the shared ProgressThread to the handler before the copy to show its dialog, and again
 * afterwards to dismiss it. The handler is created along with the downloader, so the downloader
 * must be constructed on a thread with a Looper.
 */
package com.master.pkmaster.music;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.OnlineMusicActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class OnlineMusicDownloader {
	
	private static final String appFolder = MyApplication.appFolder;	

	// Helper funcs
	public final String getAppFolder() {
		return appFolder;
	}
	
	String spaceCode = "%20";
	String extension = ".mp3";
	String prefix = "";
	Handler handler = new Handler();
	ProgressThread progressThread;
	public static ArrayList<String> pathList = new ArrayList<String>();

	/**
	 * Closes neither stream; the caller owns both and closes them.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException {
    	
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        
    }

	/**
	 * Copies the file to temp.mp3 in the temp directory, overwriting the previous copy. Returns ""
	 * if the source cannot be opened or the copy fails.
	 */
	public String copyToTemp(String filename, Context context) {
		
            File file = null;
            InputStream inStream = null;
            OutputStream outStream = null;
        try {
            inStream = new FileInputStream(filename);

            String tempDir = getTempDir();
            file = new File(tempDir, "temp.mp3");

            outStream = new FileOutputStream(file);

            copyStream(inStream, outStream);

            inStream.close();

            outStream.flush();
            outStream.close();

        } catch (IOException ex) {
            // A temp file that was not fully written is not handed on.
            file = null;
            MusicLoader.closeQuietly(inStream);
            MusicLoader.closeQuietly(outStream);
        }
        
        if (file == null)
            return "";
        else
            return file.getAbsolutePath();
    }

	/**
	 * The returned path ends with a separator, so getMusicDir and getTempDir append their folder
	 * names directly; mkdirs also creates any missing parents.
	 */
	public final String getRootDir() {
		String dir = Environment.getExternalStorageDirectory()
				.toString() + File.separator + this.getAppFolder() + File.separator;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	public final String getMusicDir() {
		String dir = getRootDir() + "ffpaudio"
				+ File.separator;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}
	
	public final String getTempDir() {
		String dir = getRootDir() + "ffpTempAud"
				+ File.separator;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	public class ProgressThread extends Thread {
		ProgressDialog dialog;
		boolean showing = false;

		public ProgressThread(Context context) {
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
			if (showing){
				dialog.show();
			} else {
				dialog.dismiss();
				this.dismissDialog();
			}
		}


	}

	/**
	 * The context has to be an OnlineMusicActivity, because run casts it; after a failed copy the
	 * activity receives an empty string instead of a path.
	 */
	public class DownloadThread extends Thread {
		
		Context context;
		String path;

		public DownloadThread(Context context, String path) {
			this.context = context;
			// Replaces the downloader's single progressThread field, so a later DownloadThread
			// also takes over the dialog that an earlier one posts.
			progressThread = new ProgressThread(context);
			this.path = path;
		}

		@Override
		public void run() {
			super.run();
			progressThread.setShowing(true);			
			
			// Showing and dismissing are posted rather than done here, because this code runs off
			// the UI thread and dialogs are UI objects.
			handler.post(progressThread);
			
			((OnlineMusicActivity) context).sendSelectedPath(copyToTemp(path, context));
			
			progressThread.setShowing(false);
			
			handler.post(progressThread);
		}

	}
	
	/**
	 * The float overload carries a progress value and the String overload carries a message, both
	 * for the same progressId and label.
	 */
	public interface ProgressListener {
		void onUpdate(int progressId, String label, float val);
		void onUpdate(int progressId, String label, String message);
	}
	
}
