/*
 * A checked exception that holds only a message, so callers of load must handle it.
 */
package com.master.pkmaster.ffmpeg.exceptions;

/**
 * Thrown by FfmpegLoader.load when ffmpeg cannot run on this device at all.
 */
public class FfmpegLoadException extends Exception {

    public FfmpegLoadException(String message) {
        super(message);
    }
}
