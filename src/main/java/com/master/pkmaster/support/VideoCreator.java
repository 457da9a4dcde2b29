/*
 * Gets an ffmpeg binary ready for the device's CPU ABI, builds a soundtrack that covers a
 * slideshow video's length, and muxes that soundtrack into the video. Setup runs through start →
 * initialize → loadPrefAndEnsureFfmpeg → ensureFfmpeg. That chain reuses a binary of valid size,
 * or copies the ABI zip out of assets, unzips it in FfmpegExtractTask and hands over to
 * tryPrepareFfmpeg/loadFfmpegLibrary. prepareSongForVideo2 shows the progress dialog, copies the
 * song into a work folder, repeats it and cuts it to length. It pairs with createVideoWithAudio
 * through MyApplication flags so that the side finishing second calls muxAudioAndVideo. All state
 * is static and shared: appContext, activity, the dialog views, stage, totalSeconds and the
 * progress fields; initialize must run first because it sets deviceAbi and ffmpegZipName.
 */
package com.master.pkmaster.support;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.ffmpeg.CpuArch;
import com.master.pkmaster.ffmpeg.FfmpegBinary;
import com.master.pkmaster.ffmpeg.FfmpegLoadListener;
import com.master.pkmaster.ffmpeg.FfmpegLoader;
import com.master.pkmaster.ffmpeg.ProcessUtil;
import com.master.pkmaster.ffmpeg.exceptions.FfmpegLoadException;
import com.master.pkmaster.view.ProgressDrawable;
import com.master.pkmaster.view.loading.ShimmerAnimator;
import com.master.pkmaster.view.loading.ShimmerTextView;
import com.brinetia.AudioM4aConverter;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VideoCreator {
    /**
     * Set by initialize; holds "pref_key_file_size", the minimum zip length, as a string.
     */
    public static PrefsHelper preferences;
    /**
     * Multipliers that turn the minute and second strings of prepareSongForVideo2 into
     * milliseconds, e.g. 1.5 min → 90000 ms.
     */
    public static float millisPerMinute = 60000.0F;
    public static float millisPerSecond = 1000.0F;

    /**
     * Cast to Activity for runOnUiThread in prepareSongForVideo2 and runFfmpegWithProgress, so it
     * must be an Activity whenever those run.
     */
    public static Context activity;
    /**
     * Created by showVideoDialog and hidden by dismissDialog.
     */
    static Dialog progressDialog;
    /**
     * Full path of the ABI zip, derived in initialize from FfmpegBinary.getBaseName(deviceAbi)
     * plus ".zip"; the copy target of copyAssetsZip.
     */
    static String ffmpegZipName;
    /**
     * "x86", "armeabi-v7a" or null, as returned by detectAbi in initialize.
     */
    static String deviceAbi = null;
    static int retryCount = 0;
    /**
     * Reassigned by prepareSongForVideo2 on both the calling thread and the worker thread;
     * getMediaDuration and the asset reads use it.
     */
    private static Context appContext;
    static ImageView logoView;
    static ProgressDrawable loaderDrawable;
    static SeekBar progressBar;
    static ShimmerTextView progressText;
    /**
     * Matches ffmpeg progress text such as "time=00:01:30.50": two-digit hours, minutes, seconds
     * and hundredths.
     */
    static String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * 0 while the song is being copied, 1 from the duration step on; runFfmpegWithProgress only
     * parses stderr lines while this is 1.
     */
    static int stage;
    /**
     * Returned by parseProgressTime for lines that carry no "time=" field, so the bar holds its
     * last value.
     */
    static float lastProgress = 0.0F;
    /**
     * Denominator for progress percentages; set to the cut length in seconds (video seconds + 2).
     */
    static float totalSeconds;
    /**
     * Colour components blended by applyAnimatedColor in step with the animated percentage.
     */
    static final float[] fromColor = new float[3];
    static final float[] toColor = new float[3];
    static final float[] currentColor = new float[3];
    /**
     * Start value of the next progress animation; moved to the target each time an animation
     * starts.
     */
    static float lastPercent = 0.0F;
    /**
     * False while a progress animation runs; animateProgressTo drops new targets until it is true
     * again.
     */
    static boolean animationIdle = true;
    /**
     * On API Q and above, the audio file handed to AudioM4aConverter: the copied song, or the
     * merged file once repeats are appended.
     */
    public static String currentInput;
    /**
     * Scratch folder for the song copy, the concat list and the merged audio.
     */
    private static File workDir = new File(StoragePaths.baseDir, ".123");
    /**
     * ffmpeg concat list, one "file '...'" line per repeat, filled by appendToInputList.
     */
    private static File inputListFile = new File(workDir, "input.txt");
    /**
     * Repeated song; ffmpeg concat output below Q, raw byte append target on Q and above.
     */
    private static File mergedAudioFile = new File(workDir, "input.mp3");
    /**
     * Plain copy of the chosen song, from assets or from a file path.
     */
    private static File tempAudioFile = new File(workDir, "temp.mp3");

    /**
     * Maps CpuArch's ABI to the folder/zip name used by FfmpegBinary. Any ABI other than x86 or
     * ARMv7 yields null and a long "Device not supported" toast.
     */
    public static String detectAbi() {
        String abi = null;
        switch (CpuArch.getAbi()) {
            case x86:
                abi = "x86";
                break;
            case ARMv7:
                abi = "armeabi-v7a";
                break;
        }
        if (TextUtils.isEmpty(abi)) {
            Toast.makeText(appContext, "Device not supported", Toast.LENGTH_LONG).show();
        }
        return abi;
    }

    /**
     * Only the upper bound is clamped. The int cast happens before the multiply, so 45.7 shows
     * "45.70 %", sets the bar to 45 and the drawable level to 4500. It touches dialog views, so it
     * needs showVideoDialog to have run and must be called on the UI thread.
     */
    public static void updateProgress(float progPercent) {
        if (!(progPercent <= 100.0F)) {
            progPercent = 100.0F;
        }

        progressText.setText(String.format(Locale.ENGLISH, "%.2f", progPercent) + " %");
        progressBar.setProgress((int) progPercent);
        loaderDrawable.setLevel((int) progPercent * 100);
    }

    /**
     * Unzips the ffmpeg archive off the main thread, then on the main thread checks the binary's
     * size. A binary that is too small is deleted and, while the zip is there, a fresh task is
     * started, with no limit on attempts. Otherwise it goes on to loading.
     */
    static class FfmpegExtractTask extends AsyncTask<Void, Void, Void> {
        /**
         * ABI detected again on the worker thread; only ffmpegFile is built from it.
         */
        String abi;
        /**
         * Expected location of the extracted binary, checked by size once extraction ends.
         */
        File ffmpegFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Tells the Unity object "LoadLib" that the download step is done before the unzip
            // starts.
            UnityPlayer.UnitySendMessage("LoadLib", "DownloadCompleted", "1");
        }

        /**
         * The zip is opened as the root directory plus deviceAbi + ".zip" and unpacked into that
         * same directory; the boolean result of unzip is not looked at here.
         */
        protected Void extractInBackground(Void... voidArr) {
            abi = detectAbi();
            ffmpegFile = new File(FfmpegBinary.getBaseName(abi) + File.separator + "ffmpeg");
            unzip(FfmpegBinary.getRootDir() + File.separator, deviceAbi + ".zip");
            return null;
        }

        protected void onExtractFinished(Void v) {
            // The retry happens only while the zip still exists. With the zip gone, loading is
            // attempted whatever the binary's size.
            if (!isFfmpegValid(ffmpegFile.getAbsolutePath()) && new File(ffmpegZipName).exists()) {
                deleteRecursively(ffmpegFile);
                new FfmpegExtractTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Toast.makeText(appContext, "Again Try Extract", Toast.LENGTH_SHORT).show();
            } else {
                tryPrepareFfmpeg(appContext);
            }
            super.onPostExecute(v);
        }

        /**
         * AsyncTask hook that just forwards to extractInBackground.
         */
        @Override
        protected Void doInBackground(Void... voidArr) {
            return extractInBackground(voidArr);
        }

        /**
         * AsyncTask hook on the main thread that forwards to onExtractFinished.
         */
        @Override
        protected void onPostExecute(Void v) {
            onExtractFinished(v);
        }
    }

    /**
     * With the zip present and at least fileSize bytes long (18439556 by default), it is
     * extracted. A shorter zip is deleted and this call ends with nothing started. A missing zip
     * is copied from assets, which starts extraction itself.
     */
    public static void ensureFfmpegZip(long fileSize) {
        if (new File(ffmpegZipName).exists()) {
            File ffmpegZip = new File(ffmpegZipName);
            if (ffmpegZip.length() >= fileSize) {
                new FfmpegExtractTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            deleteRecursively(ffmpegZip);
            return;
        }
        copyAssetsZip();
    }

    /**
     * The animated value is a percentage (0–100), so dividing by 100 gives the blend fraction:
     * from 0.2 to 1.0 at value 50 gives 0.2 + 0.8 × 0.5 = 0.6. The same value drives the progress
     * text and bar.
     */
    private static void applyAnimatedColor(ValueAnimator animation) {
        currentColor[0] = fromColor[0] + (toColor[0] - fromColor[0]) * (float) animation.getAnimatedValue() / 100.0F;
        currentColor[1] = fromColor[1] + (toColor[1] - fromColor[1]) * (float) animation.getAnimatedValue() / 100.0F;
        currentColor[2] = fromColor[2] + (toColor[2] - fromColor[2]) * (float) animation.getAnimatedValue() / 100.0F;
        updateProgress((float) animation.getAnimatedValue());
    }

    /**
     * The order matters: preferences and deviceAbi must be set before ffmpegZipName is built and
     * before loadPrefAndEnsureFfmpeg reads the stored size.
     */
    public static void initialize(Context context) {
        appContext = context;
        preferences = PrefsHelper.getSlideshowPrefs(context);
        deviceAbi = detectAbi();
        ffmpegZipName = FfmpegBinary.getBaseName(deviceAbi) + ".zip";
        loadPrefAndEnsureFfmpeg(appContext);
    }

    /**
     * Loads straight away when an ffmpeg file exists in the app's files folder (size not checked),
     * or when the ABI binary exists at a valid size. An undersized ABI binary is deleted first. In
     * both of the other cases the zip route handles it, so the passed context is not used.
     */
    public static void ensureFfmpeg(Context context, long fileSize) {
        if (new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg").exists() || (new File(FfmpegBinary.getBaseName(deviceAbi) + File.separator + "ffmpeg").exists() && isFfmpegValid(new File(FfmpegBinary.getBaseName(deviceAbi) + File.separator + "ffmpeg").getAbsolutePath()))) {
            tryPrepareFfmpeg(appContext);
        } else if (new File(FfmpegBinary.getBaseName(deviceAbi) + File.separator + "ffmpeg").exists() && !isFfmpegValid(new File(FfmpegBinary.getBaseName(deviceAbi) + File.separator + "ffmpeg").getAbsolutePath())) {
            deleteRecursively(new File(FfmpegBinary.getBaseName(deviceAbi) + File.separator + "ffmpeg"));
            ensureFfmpegZip(fileSize);
        } else {
            ensureFfmpegZip(fileSize);
        }
    }

    /**
     * Pairs with prepareSongForVideo2 through the isVideoReady/isAudioReady flags: whichever side
     * finishes second does the mux. Both sides set and check the flags under the VideoCreator
     * class lock, so each sees the other's flags and audio path whole. isMuxStarted is set
     * before muxing so the other side skips it, and the mux runs at most once per flag reset.
     */
    public static void createVideoWithAudio(final Context context, String parth, final String mainVideoPath, final String mainOutputPath, final String UnityVideoParth) {

        AppLogger.logDebug("TRTR", "createVideo() small called");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Both paths are relative to StoragePaths.baseDir.
                String mainVideo = StoragePaths.baseDir + File.separator + mainVideoPath;
                String mainOutput = StoragePaths.baseDir + File.separator + mainOutputPath;
                synchronized (VideoCreator.class) {
                    MyApplication.isVideoReady = true;

                    AppLogger.logDebug("TRTR", "MyApplication.IS_AUDIO_READY = " + MyApplication.isAudioReady);
                    AppLogger.logDebug("TRTR", "MyApplication.IS_VIDEO_READY == true");
                    if (MyApplication.isAudioReady) {
                        if (!MyApplication.isMuxStarted) {
                            MyApplication.isMuxStarted = true;
                            // cutAudioPath is published by prepareSongForVideo2 once the audio is cut.
                            // Success is reported, and the made video deleted, only once the muxed
                            // output file exists.
                            muxAudioAndVideo(mainVideo, MyApplication.cutAudioPath, mainOutput);
                            if (new File(mainOutput).exists()) {
                                UnityPlayer.UnitySendMessage("addAudio", "addAudioSuccess", "1");
                                new File(mainVideo).delete();
                            }
                            // The cut audio is removed after a mux attempt whether or not output
                            // was produced.
                            if (new File(MyApplication.cutAudioPath).exists()) {
                                new File(MyApplication.cutAudioPath).delete();
                            }

                        }
                    } else {
                        AppLogger.logDebug("VideoTime", "Audio Not Ready");
                    }
                }
            }
        }).start();

    }


    /**
     * Parses the length from showMini (minutes) and showSecond (seconds), e.g. "1" and "30" give
     * 60000 + 30000 = 90000 ms. It shows the dialog on the UI thread and does the rest on a new
     * thread. isSdcard "1" reads fileNameOrPath as a file path, anything else as an asset name.
     * videoPath and finalVideoPath are relative to StoragePaths.baseDir. A non-numeric length
     * throws on the caller's thread after the flags are reset.
     */
    public static void prepareSongForVideo2(final Context context, String showMini, String showSecond, final String fileNameOrPath, String videoPath, String finalVideoPath, final String isSdcard) {

        AppLogger.logDebug("TRTR", "prepareSongForVideo() called");

        VideoCreator.appContext = context;
        // A new build starts: neither its video nor its audio is ready, and nothing is muxed yet.
        MyApplication.isVideoReady = MyApplication.isAudioReady = MyApplication.isMuxStarted = false;

        float showMiniMillis = Float.parseFloat(showMini) * VideoCreator.millisPerMinute;
        float showSecondMillis = Float.parseFloat(showSecond) * VideoCreator.millisPerSecond;
        float totalDuretion = showMiniMillis + showSecondMillis;
        AppLogger.logDebug("VideoTime", "Video Duretion: " + totalDuretion);
        AppLogger.logDebug("VideoTime", "Mini : " + showMiniMillis + " Sec : " + showSecondMillis + " Total Video second : " + (int)(totalDuretion / 1000));

        // Kept so later ffmpeg progress can be posted back to this Activity's UI thread.
        activity = context;
        ((Activity) activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVideoDialog(activity);
            }

        });

        // Any exception on this thread ends the build with "addAudioFail" sent to Unity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Progress parsing stays off during the copy.
                    stage = 0;
                    final String videoOutputPath = StoragePaths.baseDir + File.separator + videoPath;
                    final String finalOutputPath = StoragePaths.baseDir + File.separator + finalVideoPath;
                    appContext = context;

                    if (!workDir.exists()) {
                        workDir.mkdirs();
                    }

                    // Drops the previous song copy so the output stream starts a fresh file.
                    try {
                        if (tempAudioFile.exists()) {
                            FfmpegBinary.deleteFile(tempAudioFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    InputStream in = null;
                    try {
                        // If the song cannot be opened, in stays null and the read below throws,
                        // which the outer catch turns into addAudioFail.
                        if (isSdcard.equals("1")) {
                            in = new FileInputStream(fileNameOrPath);
                        } else {
                            in = appContext.getAssets().open(fileNameOrPath);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(tempAudioFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    byte[] buf = new byte[1024];
                    int len;
                    try {
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both files are written in append mode later, so leftovers from a previous
                    // build must go first.
                    mergedAudioFile.delete();
                    inputListFile.delete();

                    stage = 1;
                    // Song length in milliseconds, taken from MediaPlayer.
                    int songMillis = getMediaDuration(tempAudioFile.getAbsolutePath());
                    int totalDuretions = (int) (showMiniMillis + showSecondMillis);

                    // Below Q, ffmpeg concatenates the copy listed k + 1 times, where k is the
                    // smallest count with songMillis × k ≥ video length. Song 40000 ms and video
                    // 90000 ms write 4 lines: 160000 ms of audio.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        AppLogger.logDebug("VideoTime", "Calculate Video Duretion: " + totalDuretions);
                        int k = 0;
                        while (true) {
                            appendToInputList(String.format("file '%s'", tempAudioFile));
                            if (totalDuretions <= songMillis * k) {
                                break;
                            }
                            k++;
                        }

                        // The concat demuxer reads the list; "-safe 0" lets it accept the absolute
                        // paths written there, and "-c copy" joins the repeats without
                        // re-encoding.
                        runFfmpegWithProgress(new String[]{FfmpegBinary.getExecutablePath(appContext),
                                "-f", "concat", "-safe", "0", "-i", inputListFile.getAbsolutePath(),
                                "-c", "copy", "-preset", "ultrafast", "-ac", "2", mergedAudioFile.getAbsolutePath()});

                    } else {

                        // On Q and above, no ffmpeg runs for merging; the song bytes are appended
                        // in Java.
                        currentInput = tempAudioFile.getAbsolutePath();

                        // Append the song to itself until it covers the whole video
                        if(totalDuretions > songMillis){
                            int k = 0;
                            if(totalDuretions >songMillis){
                                // The integer division truncates before the +1: 90000 / 40000 = 2,
                                // so k = 3 copies, 120000 ms. When the song is already long enough
                                // this block is skipped and currentInput stays the plain copy.
                                k = (int)((float)(totalDuretions /songMillis)+1);
                            }
                            OutputStream oot = null;
                            try {
                                // Append mode onto the file emptied above, so the merged file
                                // holds exactly k copies.
                                oot = new FileOutputStream(new File(Objects.requireNonNull(mergedAudioFile).getAbsolutePath()), true);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            while(k>0){
                                InputStream inn = null;
                                try {
                                    // currentInput still names the plain copy inside this loop, so
                                    // each pass appends one whole song.
                                    inn = new FileInputStream(currentInput);
                                    byte[] buff = new byte[1024];
                                    int readLen = 0;
                                    while ((readLen = inn.read(buff)) != -1) {
                                        assert oot != null;
                                        oot.write(buff, 0, readLen);
                                        oot.flush();
                                    }
                                    inn.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                k--;
                            }
                            if (oot != null) {
                                try {
                                    assert oot != null;
                                    oot.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // From here the converter reads the merged file.
                            currentInput = mergedAudioFile.getAbsolutePath();

                        }
                    }

                    // A timestamp in the name keeps each build's cut audio separate, so a leftover
                    // cut from an earlier build is not overwritten.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String audioCutPath = StoragePaths.baseDir + File.separator + "cut_" + timestamp + "_audio.m4a";
                    stage = 1;
                    // Whole seconds plus a 2-second margin: 90000 ms → 90 → 92. The same value
                    // becomes the progress denominator.
                    int second = (int) (totalDuretions / 1000);
                    AppLogger.logDebug("VideoTime", "Calculate Video Second : " + second);
                    second = second + 2;
                    totalSeconds = second;
                    // Only used below Q, where the merged file was produced by the concat run.
                    String[] audioCMD = {FfmpegBinary.getExecutablePath(appContext), "-i", mergedAudioFile.getAbsolutePath(), "-ss", "0", "-t", String.valueOf(second), "-preset", "ultrafast", audioCutPath};
                    // Below Q, ffmpeg cuts the first `second` seconds. On Q and above,
                    // currentInput (original or merged) is transcoded up to the same length.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        runFfmpegWithProgress(audioCMD);
                    } else {
                        // The length goes over in microseconds, as long arithmetic: 92 s →
                        // 92000000.
                        AudioM4aConverter.instance.transcodeToM4a(currentInput, audioCutPath, second * 1000000L);
                    }
                    // cutAudioPath is published together with isAudioReady under the class lock,
                    // so createVideoWithAudio sees the path whenever it sees the flag.
                    synchronized (VideoCreator.class) {
                        MyApplication.isAudioReady = true;
                        MyApplication.cutAudioPath = audioCutPath;
                        AppLogger.logDebug("TRTR", "MyApplication.IS_AUDIO_READY = true;");
                        AppLogger.logDebug("TRTR", "MyApplication.IS_VIDEO_READY = " + MyApplication.isVideoReady);

                        // If the video is not ready yet, the cut audio is left on disk for
                        // createVideoWithAudio to mux and delete.
                        if (MyApplication.isVideoReady) {
                            if (!MyApplication.isMuxStarted) {
                                MyApplication.isMuxStarted = true;
                                muxAudioAndVideo(videoOutputPath, audioCutPath, finalOutputPath);
                                if (new File(finalOutputPath).exists()) {
                                    UnityPlayer.UnitySendMessage("addAudio", "addAudioSuccess", "1");
                                    new File(videoOutputPath).delete();
                                }
                                if (new File(audioCutPath).exists()) {
                                    new File(audioCutPath).delete();
                                }

                            }

                        } else {
                            AppLogger.logDebug("VideoTime", "Video Not Ready");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage("addAudio", "addAudioFail", "0");
                }

            }
        }).

                start();
    }


    /**
     * Depth-first: children are deleted before their folder, because File.delete only removes
     * empty folders. A plain file is just deleted.
     */
    static void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File subdir : directory.listFiles()) {
                deleteRecursively(subdir);
            }
        }
        directory.delete();
    }

    /**
     * Copies until end of stream in 1024-byte chunks; the caller owns both streams and closes
     * them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Writes track 0 of the video and track 0 of the audio into an MP4, all video samples first
     * and then all audio samples. Both tracks must be added before start(). Each sample must fit
     * in a 16 MiB (16777216-byte) buffer. Failures report addAudioFail and leave no output file;
     * success is reported by the callers.
     */
    public static void muxAudioAndVideo(String videoPath, String soundPath, String finalPath) {

        AppLogger.logDebug("TRTR", "simpleDemo() called start");

        // Tells the Unity loader object to show progress value "102" when muxing starts.
        UnityPlayer.UnitySendMessage("Loading_Progress_audio_add_Loader", "UpdateProgressVal", "102");

        try {
            final File outputFile = new File(finalPath);
            // The output file is created up front, so every failure path below deletes it again.
            outputFile.createNewFile();
            String outputPath = outputFile.getAbsolutePath();

            MediaExtractor mediaExtractor = new MediaExtractor();
            File videoFile = new File(videoPath);
            // The video is given to the extractor through a file descriptor with an explicit
            // length, while the audio is opened by path.
            FileDescriptor fd = new FileInputStream(videoFile).getFD();
            mediaExtractor.setDataSource(fd, 0L, videoFile.length());
            MediaExtractor audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(soundPath);

            MediaMuxer mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaExtractor.selectTrack(0);
            MediaFormat videoFormat = mediaExtractor.getTrackFormat(0);
            int videoTrack = mediaMuxer.addTrack(videoFormat);

            audioExtractor.selectTrack(0);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
            int audioTrack = mediaMuxer.addTrack(audioFormat);

            ByteBuffer byteBuffer1 = ByteBuffer.allocate(16777216);
            ByteBuffer byteBuffer2 = ByteBuffer.allocate(16777216);
            MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
            // Both extractors start at the first sync sample so the tracks line up at time zero.
            mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // start() must come after both addTrack calls; no track can be added afterwards.
            mediaMuxer.start();

            boolean sign1 = false;
            while (!sign1) {
                // Samples are read into the buffer at byte 100 and the offset tells the muxer to
                // read from that same position.
                bufferInfo1.offset = 100;
                bufferInfo1.size = mediaExtractor.readSampleData(byteBuffer1, 100);
                // A negative size from readSampleData marks the end of the track and ends the
                // loop.
                if (bufferInfo1.size < 0) {
                    sign1 = true;
                    bufferInfo1.size = 0;
                    break;
                } else if (bufferInfo1.size >= 0 && bufferInfo2.size >= 0) {
                    bufferInfo1.presentationTimeUs = mediaExtractor.getSampleTime();
                    bufferInfo1.flags = mediaExtractor.getSampleFlags();
                    mediaMuxer.writeSampleData(videoTrack, byteBuffer1, bufferInfo1);
                    mediaExtractor.advance();
                }
            }

            boolean sign2 = false;
            while (!sign2) {
                bufferInfo2.offset = 100;
                bufferInfo2.size = audioExtractor.readSampleData(byteBuffer2, 100);
                if (bufferInfo2.size < 0) {
                    sign2 = true;
                    bufferInfo2.size = 0;
                    break;
                } else if (bufferInfo1.size >= 0 && bufferInfo2.size >= 0) {
                    bufferInfo2.presentationTimeUs = audioExtractor.getSampleTime();
                    bufferInfo2.flags = audioExtractor.getSampleFlags();
                    mediaMuxer.writeSampleData(audioTrack, byteBuffer2, bufferInfo2);
                    audioExtractor.advance();
                }
            }

            // stop() finishes the MP4 file; success is judged by the callers from the file's
            // existence.
            mediaMuxer.stop();
            mediaMuxer.release();
        } catch (IOException ip) {
            new File(finalPath).delete();
            UnityPlayer.UnitySendMessage("addAudio", "addAudioFail", "0");
        } catch (Exception e) {
            e.printStackTrace();
            new File(finalPath).delete();
            UnityPlayer.UnitySendMessage("addAudio", "addAudioFail", "0");
        }

        AppLogger.logDebug("TRTR", "simpleDemo() called END");

    }

    /**
     * Drains stdout before waitFor so the child cannot stall on a full pipe. The exit code is not
     * checked.
     */
    public static void runCommand(String[] command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        StringBuilder buff = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            buff.append(line + "\n");
        }
        reader.close();
        process.waitFor();
    }

    /**
     * Judges a binary only by its byte length, with a minimum for each ABI found in the path. A
     * missing file has length 0 and fails, and a path naming neither ABI always fails.
     */
    public static boolean isFfmpegValid(String path) {
        File f = new File(path);

        if (path.contains("armeabi-v7a")) {
            return f.length() >= 18439556;
        }
        if (path.contains("x86")) {
            return f.length() >= 21898044;
        }

        return false;
    }

    /**
     * Copies the asset whose name contains the device ABI's zip name ("x86.zip" or
     * "armeabi-v7a.zip") to ffmpegZipName. Extraction starts even if the copy failed.
     */
    public static void copyAssetsZip() {
        AppLogger.logDebug("ERR", "copyAssets() called");
        AssetManager assetManager = appContext.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            AppLogger.logError("tag", "Failed to get asset file list.___" + e);
            e.printStackTrace();
        }
        if (files != null) {
            // Every asset whose name contains the ABI zip name is written to the same target, so
            // with several matches the last one copied is kept.
            for (String fileName : files) {
                if (fileName.contains(deviceAbi + ".zip")) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(fileName);
                        out = new FileOutputStream(new File(ffmpegZipName));
                        copyStream(in, out);
                    } catch (IOException e) {
                        AppLogger.logError("tag", "Failed to copy asset file: " + fileName + "___" + e);
                        e.printStackTrace();
                        AppLogger.logError("ERR", "Msg = " + e.getMessage());
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        new FfmpegExtractTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The size is stored as a string. With no stored value, 18439556 is used and saved, so later
     * starts read it back. A stored value that is not a number throws NumberFormatException.
     */
    public static void loadPrefAndEnsureFfmpeg(Context context) {
        long fileSize = Long.parseLong(preferences.getString("pref_key_file_size", "-1"));
        if (fileSize == -1) {
            fileSize = 18439556;
            preferences.putString("pref_key_file_size", 18439556 + "");
            context = appContext;
        }
        ensureFfmpeg(context, fileSize);
    }

    /**
     * Entries are unpacked relative to path with their stored names, and directory entries are
     * created as they come. Any IOException stops the unpack and returns false, leaving the files
     * already written in place.
     */
    private static boolean unzip(String path, String zipname) {
        try {
            FileInputStream fis;
            fis = new FileInputStream(path + zipname);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(path + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Ensures the app's base folder exists, then keeps the loader in MyApplication. Only onSuccess
     * acts: it lists the ffmpeg file in the app's files folder, sets mode 744 so the owner can
     * execute it, and lists it again.
     */
    public static void loadFfmpegLibrary(Context context) throws FfmpegLoadException {
        File appDir = new File(StoragePaths.baseDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        MyApplication.ffmpegLoader = FfmpegLoader.create(context);
        MyApplication.ffmpegLoader.load(new FfmpegLoadListener() {

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onSuccess() {
                try {
                    String[] listCommand = new String[]{"/system/bin/ls", "-l", appContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg"};
                    String[] chmodCommand = new String[]{"/system/bin/chmod", "744", appContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg"};
                    runCommand(listCommand);
                    runCommand(chmodCommand);
                    runCommand(listCommand);
                    AppLogger.logDebug("FFF", "FFMPEG Load onSuccess() called");
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(String s) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Entry point for setup; same as initialize.
     */
    public static void start(Context context) {
        initialize(context);
    }

    /**
     * Does nothing when no dialog was built or it is already hidden.
     */
    public static void dismissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Synchronized so that concurrent posts see one animationIdle value. Targets that arrive while
     * an animation runs are dropped. At 20 %, a target of 35 animates 20→35 over 300 ms; 37
     * arriving meanwhile is ignored, and the next accepted target starts from 35.
     */
    private static synchronized void animateProgressTo(float percent) {
        if (animationIdle) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(lastPercent, percent);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(animation -> applyAnimatedColor(animation));
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    animationIdle = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animationIdle = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animationIdle = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            valueAnimator.start();
            lastPercent = percent;
        }
    }

    /**
     * Blocks the calling thread until ffmpeg exits, reading its stderr, where ffmpeg prints its
     * "time=" progress. Each parsed percentage is posted to the UI thread for animation. An
     * IOException is only logged, and the process is destroyed in every case.
     */
    private static void runFfmpegWithProgress(final String[] command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            while (!ProcessUtil.isFinished(process)) {
                String line;
                BufferedReader bufferedErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((line = bufferedErrorReader.readLine()) != null) {

                    if (stage == 1) {
                        final float percent = parseProgressTime(line);
                        ((Activity) activity).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateProgressTo(percent);
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ProcessUtil.destroy(process);
        }
    }

    /**
     * The last "time=" match on a line wins: "time=00:01:30.50" gives 90.5 s, and with
     * totalSeconds 92 that is 90.5 × 100 / 92 ≈ 98.37 %. A line that contains "time=" but no full
     * match returns 0 and stores it.
     */
    private static float parseProgressTime(String serverResponse) {
        Pattern p = Pattern.compile(timePattern);
        Matcher matcher = p.matcher(serverResponse);
        if (!TextUtils.isEmpty(serverResponse) && serverResponse.contains("time=")) {
            float progress = 0.0f;
            while (matcher.find()) {
                String time = matcher.group();
                time = time.substring(time.lastIndexOf('=') + 1);
                String[] splited = time.split(":");
                float seconds = Float.valueOf(splited[0]) * 3600 + Float.valueOf(splited[1]) * 60 + Float.valueOf(splited[2]);
                progress = (seconds * 100) / totalSeconds;
            }
            lastProgress = progress;
            return progress;
        }
        return lastProgress;
    }

    /**
     * A load failure is only logged; nothing is retried or reported.
     */
    public static void tryPrepareFfmpeg(final Context context) {
        try {
            loadFfmpegLibrary(context);
        } catch (FfmpegLoadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the duration in milliseconds. If MediaPlayer cannot open the file, create returns
     * null and the call below throws, which prepareSongForVideo2 reports as addAudioFail.
     */
    private static int getMediaDuration(String uriOfFile) {
        AppLogger.logDebug("Media", uriOfFile);
        MediaPlayer metaRetriever = MediaPlayer.create(appContext, Uri.parse(uriOfFile));
        int duration = metaRetriever.getDuration();
        metaRetriever.release();
        return duration;
    }

    /**
     * Must run on the UI thread. Builds a non-cancelable dialog and stores its views in the static
     * fields used by updateProgress. Below Q the shimmer texts show and the bar is hidden; on Q
     * and above only the bar shows.
     */
    public static void showVideoDialog(Context context) {
        progressDialog = new Dialog(context, R.style.DialogTheme_dark);
        progressDialog.setContentView(R.layout.video_makeing_dialog);
        progressDialog.setCancelable(false);

        logoView = (ImageView) progressDialog.findViewById(R.id.iv_logo_loder);
        loaderDrawable = new ProgressDrawable(context, R.drawable.no_video, false);
        logoView.setImageDrawable(loaderDrawable);
        loaderDrawable.setAnimated(false);
        loaderDrawable.setLevel(100);

        loaderDrawable.setStrokeWidth(20);
        loaderDrawable.setRadius(200);
        loaderDrawable.setDashCount(5);

        ShimmerTextView tv = (ShimmerTextView) progressDialog.findViewById(R.id.tv_createvideo);
        tv.setReflectionColor(context.getResources().getColor(R.color.white));
        tv.setGradientX(45f);
        ShimmerAnimator shimmerAnimator = new ShimmerAnimator();
        shimmerAnimator.setDuration(1000);
        shimmerAnimator.start(tv);

        progressText = (ShimmerTextView) progressDialog.findViewById(R.id.tv_progress);
        progressText.setReflectionColor(context.getResources().getColor(R.color.white));
        progressText.setGradientX(45f);
        ShimmerAnimator shimmerAnimator_progress = new ShimmerAnimator();
        shimmerAnimator_progress.setDuration(1000);
        shimmerAnimator_progress.start(progressText);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            progressDialog.findViewById(R.id.Progress_bar).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.tv_createvideo).setVisibility(View.VISIBLE);
            progressDialog.findViewById(R.id.tv_progress).setVisibility(View.VISIBLE);
        } else {
            progressDialog.findViewById(R.id.Progress_bar).setVisibility(View.VISIBLE);
            progressDialog.findViewById(R.id.tv_createvideo).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.tv_progress).setVisibility(View.GONE);
        }

        progressBar = (SeekBar) progressDialog.findViewById(R.id.sb_video_progress);
        // Consuming every touch stops the user from dragging the progress bar.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        if (progressDialog != null) {
            if (!progressDialog.isShowing())
                progressDialog.show();

        }
    }

    /**
     * Appends one line to the concat list, creating the folder and file when absent; each call
     * opens and closes its own writer.
     */
    private static void appendToInputList(String value) {
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        File tempFile = new File(inputListFile.getAbsolutePath());
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(tempFile, true));
            buf.append(value);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
