/*
 * Runs as an AsyncTask. doInBackground streams the HTTP body to disk on a worker thread and
 * publishes a percentage after each chunk; the UI-thread callbacks pass that on to the relay.
 * onPostExecute then clears the song from two shared AdUtils queues, matching songDownloads by URL
 * and audioItems by task identity, and reports the path only if the download succeeded. The
 * constructor casts UnityPlayerActivity.activityContext, so that activity must exist before one of
 * these is created.
 */
package com.master.pkmaster.music;

import android.content.Context;
import android.os.AsyncTask;

import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one queued song. FileDownloadService runs it with {url, display name, row, duration};
 * the mp3 is saved as "<display name>.mp3" in the music folder. Progress (0 to 100) and then the
 * saved path go through a ProgressRelay to UnityPlayerActivity's notificationHelper, which hands
 * them to the music screen's tab sourceId. When it ends, the song leaves the download queue and
 * its download state, so a failed song can be started again.
 */
public class DownloadOptions extends AsyncTask<String, Float, String> {

    public int sourceId;
    public String sourceName;
    String url;
    ProgressRelay relay = new ProgressRelay();
    OnlineMusicDownloader downloader = new OnlineMusicDownloader();

    /**
     * The context argument is not used; like DownloadTask, the relay reports to the Unity
     * activity.
     */
    public DownloadOptions(Context context) {
        relay.setListener(((UnityPlayerActivity) UnityPlayerActivity.activityContext).notificationHelper);
    }

    /**
     * Returns the saved file's path, or null when the download failed (the partial file is
     * deleted).
     */
    @Override
    protected String doInBackground(String... p) {
        // Kept in a field because onProgressUpdate and onPostExecute use it to identify the song
        // to the relay and in the queue.
        url = p[0];
        // The downloader's prefix and extension wrap p[1] to form the file name; FileOutputStream
        // overwrites any existing file with that name.
        File file = new File(downloader.getMusicDir(), downloader.prefix + p[1] + downloader.extension);
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = new ThemeDataLoader().buildHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            // A failed status or a missing body becomes an IOException, and the catch below turns
            // it into a deleted file and a null result.
            if (!response.isSuccessful() || body == null) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            long size = body.contentLength();
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                total += count;
                // contentLength is -1 when the server sends no length, and then no progress is
                // published; e.g. 2048 of 8192 bytes gives 25.0.
                if (size > 0) {
                    publishProgress(100f * total / size);
                }
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            AppLogger.logError("ERR", "Song download failed: " + e.getMessage());
            file.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        relay.notifyUpdate(sourceId, url, values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        // Removes only the first entry whose label equals the URL, so other entries with the same
        // URL stay queued.
        for (int i = 0; i < AdUtils.songDownloads.size(); i++) {
            if (AdUtils.songDownloads.get(i).label.equals(url)) {
                AdUtils.songDownloads.remove(i);
                break;
            }
        }
        for (int i = 0; i < AdUtils.audioItems.size(); i++) {
            if (AdUtils.audioItems.get(i).task == this) {
                // The service hands out the queue by index, so its index steps back with it.
                AdUtils.audioItems.remove(i);
                if (AdUtils.visibleCount > 0) {
                    AdUtils.visibleCount--;
                }
                break;
            }
        }
        // On failure the relay gets no path, only the progress values sent earlier.
        if (path != null) {
            relay.notifyUpdate(sourceId, url, path);
        }
    }
}
