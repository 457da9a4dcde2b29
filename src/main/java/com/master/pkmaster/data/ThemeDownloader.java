/*
 * Fetches the sound file first and the bundle file second, counting the bytes of both into one
 * percentage; the bundle is tried only when the sound file completed. Percentages travel as
 * strings through publishProgress, update the matching AdUtils.downloadStates entry and go to the
 * dispatcher. onPostExecute chooses between the result and error callbacks from isDownloaded, and
 * removes the task from AdUtils.themeItems, lowering AdUtils.pageIndex.
 */
package com.master.pkmaster.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.download.DownloadDispatcher;
import com.master.pkmaster.model.DownloadInfo;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one theme's sound and bundle files on a background task, resuming a partial file
 * with an HTTP Range request, and reports start, progress, result or error through the
 * dispatcher keyed by the theme's bundle file name. TheameDownloadService runs it; when it ends
 * it takes itself and its state out of the AdUtils queues.
 */
public class ThemeDownloader extends AsyncTask<Void, String, String> {

    DownloadInfo info;
    String assetFileName;
    /** First argument of the progress and result callbacks. */
    public int categoryIndex = -1;
    DownloadDispatcher mDispatcher = new DownloadDispatcher();
    /**
     * The sum of both expected file sizes, used as the denominator of every percentage.
     */
    long totalSize;
    /**
     * Bytes counted so far across both files, including bytes already on disk that are kept or
     * resumed.
     */
    long doneSize;
    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    boolean isDownloaded = false;

    /**
     * The context is not used. setTarget is skipped when no UnityPlayerActivity instance exists.
     */
    public ThemeDownloader(Context context) {
        if (UnityPlayerActivity.instance != null)
            mDispatcher.setTarget(UnityPlayerActivity.instance.adManager);
    }

    /**
     * Only stores the request; the service executes the task. A null info (a malformed URL) is
     * reported as an error when the task runs.
     */
    public void setRequest(DownloadInfo info, String assetFileName) {
        this.info = info;
        this.assetFileName = assetFileName;
    }

    /**
     * The service executes the task from its own thread, so the start is reported on the UI
     * thread.
     */
    @Override
    protected void onPreExecute() {
        AppLogger.logDebug("THDL", "onPreExecute() " + assetFileName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mDispatcher.onStart(assetFileName);
            }
        });
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The empty result still reaches onPostExecute, where isDownloaded is false and onError
        // fires.
        if (info == null)
            return "";
        // For example, a 2,000,000-byte sound file and an 8,000,000-byte bundle give a totalSize
        // of 10,000,000.
        totalSize = info.getSoundFileSize() + info.getAnimFileSize();
        // && short-circuits, so a failed sound file skips the bundle download entirely.
        isDownloaded = downloadFile(info.getSoundUrl(), info.getSoundFile(), info.getSoundFileSize())
                && downloadFile(info.getAnimUrl(), info.getAnimFile(), info.getAnimFileSize());
        return "";
    }

    /**
     * A file already at its size is kept; a shorter one is resumed from its length, a longer one
     * downloaded again. True when the file ends at its expected size.
     */
    boolean downloadFile(URL url, File file, long size) {
        // For example, an expected size of 1000 with 400 bytes on disk requests "bytes=400-". A
        // file of 1000 bytes is counted and kept, and a file of 1200 bytes is deleted and fetched
        // in full.
        long have = file.exists() ? file.length() : 0;
        if (have > size) {
            file.delete();
            have = 0;
        }
        try {
            if (have < size) {
                // The folders are created before the stream opens, because FileOutputStream fails
                // when the parent folder is missing.
                file.getParentFile().mkdirs();
                Request.Builder builder = new Request.Builder();
                if (have > 0)
                    builder.addHeader("Range", "bytes=" + have + "-");
                Response response = new ThemeDataLoader().buildHttpClient()
                        .newCall(builder.url(url).build()).execute();
                try {
                    if (!response.isSuccessful())
                        return false;
                    // A server that ignores the Range header sends the whole file again.
                    boolean append = have > 0 && response.code() == 206;
                    // Kept bytes are counted only when the answer is appended. With a 200 answer
                    // the file is rewritten from byte 0, and those bytes are counted as they
                    // arrive.
                    if (append)
                        doneSize += have;
                    InputStream in = response.body().byteStream();
                    try (OutputStream out = new FileOutputStream(file, append)) {
                        byte[] data = new byte[8192];
                        int count;
                        int lastPercent = -1;
                        // isCancelled is checked after each read, so a cancel stops the copy
                        // within one buffer. The partial file stays on disk and can be resumed
                        // later.
                        while ((count = in.read(data)) != -1 && !isCancelled()) {
                            out.write(data, 0, count);
                            doneSize += count;
                            // For example, doneSize 2,500,000 of 10,000,000 gives 25. The
                            // totalSize check avoids dividing by zero when both sizes are 0.
                            int percent = totalSize > 0 ? (int) (100 * doneSize / totalSize) : 0;
                            // Publishing only when the whole percent changes limits progress
                            // callbacks to about 101 per task.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                publishProgress(String.valueOf(percent));
                            }
                        }
                    }
                } finally {
                    response.close();
                }
            } else {
                // The whole file is already on disk. Counting it makes the bundle's percentages
                // start after the sound file's share.
                doneSize += have;
            }
        } catch (Exception e) {
            AppLogger.logError("THDL", "ERR = " + e.getMessage());
            return false;
        }
        // A stream cut short or a cancel leaves the file shorter than expected, so success needs
        // the exact size.
        return file.length() == size;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // The values arrive as the strings published in downloadFile.
        float progress = Float.parseFloat(values[0]);
        // Every entry with the same file name is updated, not just the first one.
        for (int i = 0; i < AdUtils.downloadStates.size(); i++) {
            if (AdUtils.downloadStates.get(i).assetFileName.equals(assetFileName)) {
                AdUtils.downloadStates.get(i).progress = progress;
            }
        }
        mDispatcher.onProgress(categoryIndex, assetFileName, progress);
    }

    /**
     * On success the queue entries go first, so the next download may start from the result
     * callbacks. On error they stay for the error callbacks, which reset the cards from them and
     * clear the queues.
     */
    @Override
    protected void onPostExecute(String result) {
        AppLogger.logDebug("THDL", "onPostExecute() " + assetFileName + " done = " + isDownloaded);
        if (isDownloaded) {
            removeFromQueue();
            mDispatcher.onResult(categoryIndex, assetFileName, result);
        } else {
            mDispatcher.onError(assetFileName);
            removeFromQueue();
        }
    }

    void removeFromQueue() {
        for (int i = 0; i < AdUtils.downloadStates.size(); i++) {
            if (AdUtils.downloadStates.get(i).assetFileName.equals(assetFileName)) {
                // Only the first matching state is removed. The break also stops the loop from
                // skipping the element that shifts into index i.
                AdUtils.downloadStates.remove(i);
                break;
            }
        }
        // pageIndex is lowered only when this task was actually in themeItems, so a second call
        // cannot lower it again.
        if (AdUtils.themeItems.remove(this))
            AdUtils.pageIndex--;
    }
}
