/*
 * Downloads a song's file in the background and reports each stage to a PlaybackDispatcher whose
 * target is the Unity activity's sessionHelper. beforeWork posts onStart on the UI thread. doWork
 * runs downloadSong, which skips the transfer when the file already has the song's online size and
 * otherwise streams it over OkHttp, publishing percentage strings. updateProgress writes those
 * into the matching AdUtils.tabData entry. finishDownload then either clears that entry and the
 * queue slot and sends onResult, or sends onError. The flags isDownloaded, isDownloadRunning and
 * doesTimedOut are set on the worker thread and read in finishDownload.
 */
package com.master.pkmaster.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.widget.Toast;

import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.model.Song;
import com.master.pkmaster.playback.PlaybackDispatcher;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask extends BackgroundTask {

	/**
	 * Reads the static activity context when the object is created; the constructor assigns the
	 * same value again.
	 */
	Context con = UnityPlayerActivity.activityContext;
	public Song song;
	public long onlineSize = 0;
    public long downloadedSize = 0;
    boolean doesTimedOut = false;
    boolean isDownloaded = false;
    boolean isDownloadRunning = false;
    /**
     * Scale for published progress: each value is maxProgressSize times the bytes read, divided by
     * the online size, so 100 yields percentages.
     */
    public int maxProgressSize = 100;
    String Url;
    /**
     * Passed through to onProgress and onResult, and stays -1 unless a caller sets it.
     */
    public int tabIndex = -1;
    PlaybackDispatcher mDispatcher = new PlaybackDispatcher();
 
    /**
     * The context argument is ignored. UnityPlayerActivity.activityContext must already hold a
     * UnityPlayerActivity, because it is cast to reach sessionHelper, which becomes the
     * dispatcher's target.
     */
    public DownloadTask(Context context)
    {
    	con = UnityPlayerActivity.activityContext;
    	mDispatcher.setTarget(((UnityPlayerActivity)con).sessionHelper);
    }
    
    /**
     * Must be called before the task runs: downloadSong dereferences song, and Url is the key
     * matched against tabData fileName and the queued tasks' Url.
     */
    public void setSong(Song song, String Url)
    {
    	this.song = song;
    	this.Url = Url;
    }
    
	@Override
	protected void beforeWork() {
	    super.beforeWork();
	    AppLogger.logDebug("DODO", "onPreExecute() called");
		((UnityPlayerActivity)con).runOnUiThread(new Runnable() {
			public void run() {
				// Sent through runOnUiThread so that the dispatcher's onStart runs on the
				// activity's UI thread.
				mDispatcher.onStart(Url);
			}
		});

		maxProgressSize = 100;
	}
	
	@Override
	protected void afterWork(Object args) {
		String result = (String)args;
		finishDownload(result);
	}
	
	protected void finishDownload(String result) {
		AppLogger.logDebug("DODO", "onPostExecute() called");
		
		// On success, every tabData entry for this Url is removed. n-- steps back so the element
		// shifted into slot n is checked too; for example, entries [A, A, B] with Url A lose both
		// A's.
		if(isDownloaded)
		{
			for(int n=0; n<AdUtils.tabData.size(); n++)
			{
				if(AdUtils.tabData.get(n).fileName.equals(Url))
				{
					AdUtils.tabData.remove(n--);
				}
				else
				{
					AppLogger.logDebug("DEL", "URI ="+Url);
				}
			}
			mDispatcher.onResult(tabIndex, Url, "");
			removeFromQueue(Url);
		}
		// On failure, onError is sent only when a tab for this Url still exists, and only once
		// even if several tabs match.
		if(isDownloaded==false)
		{
			for(int n=0; n<AdUtils.tabData.size(); n++)
			{
				if(AdUtils.tabData.get(n).fileName.equals(Url))
				{
					mDispatcher.onError(Url);
					break;
				}
			}
		}
	}
	
	@Override
	protected void onWorkProgress(Object... args) {
		// Progress values arrive as strings from publishWorkProgress in downloadVideo.
		updateProgress((String[])args);
	}
	
	protected void updateProgress(String... args)
	{
		// Only the first tab whose fileName equals Url gets the new value (for example "50"
		// becomes 50.0f), and that value is forwarded to onProgress.
		for(int n=0 ; n< AdUtils.tabData.size(); n++)
		{
			if(AdUtils.tabData.get(n).fileName.equals(Url))
			{
				AdUtils.tabData.get(n).progress = Float.parseFloat(args[0]);
				mDispatcher.onProgress(tabIndex, Url, AdUtils.tabData.get(n).progress);
				break;
			}
		}
		AppLogger.logDebug("MMM", "Video onProgressUpdate() called"+Float.parseFloat(args[0]));
		
		// No tabs left to show the download, so stop it
		if(AdUtils.videoDownloadTasks.size()==0)
		cancelWork(true);
	}
	
	@Override
	protected Object doWork(Object... args) {
		String result = downloadSong((Void[])args);
		return result;
	}
	
    protected String downloadSong(Void... params) {
    	AppLogger.logDebug("DODO", "doInBackground() called");
    	File f = song.getFile();
    	
    	if(f.exists() && f.length()==song.getOnlineSize()) { // Check if a song exists in external memory and the downloaded size == online size
            AppLogger.logDebug("DODO", "Yes Song Available");
            isDownloaded = true;
    	} 
    	else { // Song Doesn't Exist - Start Downloading here
    		// The file is deleted whenever its length differs from the online size, so a partial
    		// file from an earlier run never reaches downloadVideo.
    		deleteFile(f.getAbsolutePath());
    		// Start Downloading
    		downloadVideo();
    	}

    	AppLogger.logDebug("DODO", "VideoDownloadRunning = "+isDownloadRunning);
    	// isDownloadRunning is set only by downloadVideo. After a transfer, isDownloaded keeps
    	// whatever downloadVideo set, and the toast appears only on a failure. When the cached
    	// file matched, isDownloaded is set to true again here.
    	if(isDownloadRunning)
    		showSlowConnectionToast(doesTimedOut, isDownloaded);
    	else
    		isDownloaded = true;
        
		return "";
    }
    
    /**
     * Shows a short toast on the UI thread only when isShow is true and a UnityPlayerActivity
     * instance exists.
     */
    public void showSlowConnectionToast(boolean isShow, boolean setDrawButton)
    {
    	AppLogger.logDebug("DODO", "Song DoesTimeOut = "+isShow);
    	if(isShow) { // Show Toast
        	if (UnityPlayerActivity.instance == null)
        		return;
        	
    		UnityPlayerActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(con, "Slow intetnet connection", Toast.LENGTH_SHORT).show();
				}
			});
    	}
    }
    
    public void downloadVideo() 
    {
    	// Marks that a transfer was attempted; downloadSong reads this flag afterwards.
    	isDownloadRunning = true;

        AppLogger.logDebug("DODO", "*******************");
        AppLogger.logDebug("DODO", "SongAddr = "+song.getUrl());
        AppLogger.logDebug("DODO", "SongDisplayName = "+song.getDisplayName());
        AppLogger.logDebug("DODO", "*******************");
        try {
        	URL url = song.getUrl();
			// This URLConnection only opens a connection; the bytes are fetched through OkHttp
			// below.
			URLConnection connection = url.openConnection();
            connection.connect();
            AppLogger.logDebug("DODO", "After connection");
            // Get size of the file to download
            onlineSize = song.getOnlineSize();
            AppLogger.logDebug("DODO", "online_size = "+onlineSize);
            AppLogger.logDebug("DODO", "MusicOutFile = "+song.getFile());
            downloadedSize = song.getFile().length();
            AppLogger.logDebug("REE", "online_video_size = "+onlineSize);
            AppLogger.logDebug("REE", "downloaded_video_size = "+downloadedSize);
            
            boolean isResumable = false;
            
            // Resumes only from a non-empty partial file: 300 of 1000 bytes sends Range bytes=300-
            // and appends. When called from downloadSong, the file was just deleted, so
            // downloadedSize is 0 and a full download overwrites it.
            if(downloadedSize>0 && downloadedSize<onlineSize)
            	isResumable = true;
            
            Request.Builder builder = new Request.Builder();
            if (isResumable)
            	builder.addHeader("Range", "bytes=" + downloadedSize + "-");
            
 	        Request request = builder.url(song.getUrl()).build();
 	        ThemeDataLoader themeLoader = new ThemeDataLoader();
 	        // The client comes from ThemeDataLoader.buildHttpClient. execute() blocks this worker
 	        // thread until the response arrives.
 	        OkHttpClient client = themeLoader.buildHttpClient();
	        Response response = client.newCall(request).execute();
	        ResponseBody body = response.body();
 	        body.source();
 	        
		    File fileDL = song.getFile();

     		// Write to output file
     		InputStream is2 = new BufferedInputStream(body.byteStream());
     		
     		AppLogger.logDebug("REE", "isResume = "+isResumable);
     		OutputStream out;
     		if(isResumable)
     			out = new FileOutputStream(fileDL, true);
     		else
     			out = new FileOutputStream(fileDL, false);
     		
     		int count;
     		byte[] data = new byte[1024];
     		long total = 0;

        	long totalSize = onlineSize;
            								
            // Copies in 1 KB chunks and checks for cancellation before each write, so a cancel
            // stops the loop and the stream closes are still reached. Example: 512000 of 1024000
            // bytes publishes 100*512000/1024000 = "50". An online size of 0 throws
            // ArithmeticException, which the generic catch treats like a timeout.
            while ((count = is2.read(data)) != -1) {
                if(isWorkCancelled()) 
                	break;
                // publishing the progress - downloaded size
                total = total + count;
                publishWorkProgress(String.valueOf((int) (maxProgressSize * total / totalSize)));
                out.write(data, 0, count);
                
            }
 

            out.flush();
            out.close();
            is2.close();
        } catch (SocketTimeoutException e) {
        	e.printStackTrace();
        	doesTimedOut = true;
        	AppLogger.logError("ERR", "[T Out] ERR = "+e.getMessage());
        }
        catch (Exception e)
        {
        	doesTimedOut = true;
        	AppLogger.logError("ERR", "ERR = "+e.getMessage());
        }
        
        if(doesTimedOut) 
        	return;

        // Check if video downloaded
        downloadedSize = song.getFile().length();
        
        // A length below onlineSize, an empty file included, counts as incomplete; any other
        // length takes the success branch.
        if(downloadedSize<onlineSize)
        {
        	// Download not completed;
			isDownloaded = false;
        }
        else
        {
        	// Download success
        	this.isDownloaded = true;
        	
			// The file's path and title go to notifyMediaScanner so that the media library indexes
			// the new file.
			String path = song.getFile().getAbsolutePath();
		    String title = song.getDisplayName();
		    long length = song.getFile().length();
		    
		    ContentValues values = new ContentValues();
			values.put(Media.DATA, path);
			values.put(Media.TITLE, title);
			values.put(Media.SIZE, length);
			values.put(Media.MIME_TYPE, "video/mp4");
			values.put(Media.ARTIST, "ffmpegGame");
			values.put(Media.IS_MUSIC, true);
	
			notifyMediaScanner(path, title);
        }
    }

    public void notifyMediaScanner(String path, String title)
    {
        // Ask the media library to pick up the downloaded file
        con.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        scanMediaFile(path);
    }
    
    public void deleteFile (String absPath)
    {
    	File f = new File (absPath);
    	if(f.exists())
    		f.delete();
    }
    /**
     * Removes only the first matching tab, but itemCount is decremented even when nothing matched
     * or tabs is null.
     */
    void removeFromQueue(String Uri)
    {
		if(AdUtils.videoDownloadTasks!=null)
		{
			// Tasks are matched by Url string equality, the same key used for tabData.
			for(int i=0; i< AdUtils.videoDownloadTasks.size(); i++)
			{
				if(AdUtils.videoDownloadTasks.get(i).Url.equals(Uri))
				{
					AdUtils.videoDownloadTasks.remove(i);
					break;
				}
			}
		}
    	AdUtils.itemCount--;
    }
    /**
     * Read by the anonymous client below, which starts the scan once connected and disconnects
     * after the scan of its own path completes.
     */
    public MediaScannerConnection scanner = null;
    /**
     * synchronized serialises the field assignment and connect across callers.
     */
    public synchronized void scanMediaFile(String path) {
        scanner = new MediaScannerConnection(con,  new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
            	try {
	                scanner.scanFile(path, null);  
            	
            	} catch(IllegalStateException e) {
            		AppLogger.logError("ERR", "ISe Msg = "+e.getMessage());
            		AppLogger.logError("ERR", "ISe Cause = "+e.getCause());
            	}
	            catch(Exception e) {
	            	AppLogger.logError("ERR", "Msg = "+e.getMessage());
	            	AppLogger.logError("ERR", "Cause = "+e.getCause());
	            }
            }
            
            public void onScanCompleted(String scannedPath, Uri uri) {
                if (scannedPath.equals(path)) {
                	scanner.disconnect();
                }
            }
        });
        scanner.connect();
    }
}
