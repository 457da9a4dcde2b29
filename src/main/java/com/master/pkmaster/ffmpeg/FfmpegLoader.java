/*
 * load picks the build from CpuArch and starts an InstallTask on the thread pool. The task does
 * nothing when a non-empty executable already exists. Otherwise it copies the build file to a
 * .part file, renames it into place and marks it executable. Step messages and the outcome return
 * through the listener on the main thread.
 */
package com.master.pkmaster.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.master.pkmaster.ffmpeg.exceptions.FfmpegLoadException;
import com.master.pkmaster.support.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the extracted ffmpeg build of the device's ABI (FfmpegBinary.getBaseName(abi) +
 * "/ffmpeg") as the executable in filesDir, off the main thread. A binary already installed there
 * is kept.
 */
public class FfmpegLoader {
    private final Context context;

    private FfmpegLoader(Context context) {
        this.context = context;
    }

    public static FfmpegLoader create(Context context) {
        // The application context is kept so that a loader outliving an activity does not hold on
        // to that activity.
        return new FfmpegLoader(context.getApplicationContext());
    }

    /**
     * Throws when the device has no ffmpeg build at all. Otherwise the outcome goes to the
     * listener: onSuccess once the executable is in place, onFailure when the build is missing or
     * cannot be copied.
     */
    public void load(FfmpegLoadListener listener) throws FfmpegLoadException {
        CpuArch arch = CpuArch.getAbi();
        if (arch == CpuArch.NONE) {
            throw new FfmpegLoadException("Device not supported");
        }
        // The thread pool lets the install run without waiting behind other AsyncTasks on the
        // serial executor.
        new InstallTask(listener, new File(FfmpegBinary.getBaseName(arch.abiName), "ffmpeg"))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * doInBackground returns null on success, otherwise the failure message.
     */
    class InstallTask extends AsyncTask<Void, String, String> {
        FfmpegLoadListener listener;
        File source;
        File target;

        InstallTask(FfmpegLoadListener listener, File source) {
            this.listener = listener;
            this.source = source;
            this.target = new File(FfmpegBinary.getExecutablePath(context));
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Any non-empty file counts as installed, without checking its content or executable
            // flag; an empty file is replaced.
            if (target.exists() && target.length() > 0) {
                publishProgress("ffmpeg already installed: " + target);
                return null;
            }
            if (!source.exists()) {
                return "ffmpeg binary not found: " + source;
            }
            publishProgress("Copying " + source + " to " + target);
            // Written under another name first, so a broken copy never passes as installed.
            File part = new File(target.getPath() + ".part");
            try {
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // The finally block also runs when a read or write fails, and the IOException
                    // then reaches the catch below.
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                // The partial copy is removed so that the next load starts from nothing.
                part.delete();
                return "ffmpeg copy failed: " + e.getMessage();
            }
            // If either call returns false, the task reports an install failure. || stops after a
            // failed rename, so setExecutable only runs on the renamed file.
            if (!part.renameTo(target) || !target.setExecutable(true)) {
                return "ffmpeg install failed: " + target;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            // Each publishProgress call passes one message, so only the first value is read.
            listener.onMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(String failure) {
            // A null result is the success signal, so every failure path in doInBackground returns
            // a message.
            if (failure == null) {
                listener.onSuccess();
            } else {
                AppLogger.logError("FfmpegLoader", failure);
                listener.onFailure(failure);
            }
            listener.onFinish();
        }
    }
}
