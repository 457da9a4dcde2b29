/*
 * Lets a caller follow the ffmpeg install, showing its steps and reacting to the result.
 */
package com.master.pkmaster.ffmpeg;

/**
 * Callbacks of FfmpegLoader.load, all on the main thread: onStart, then onMessage for each step,
 * then onSuccess or onFailure, then onFinish.
 */
public interface FfmpegLoadListener {

    void onStart();

    void onMessage(String message);

    void onSuccess();

    void onFailure(String message);

    void onFinish();
}
