/*
 * Checks and ends ffmpeg child processes without blocking on them.
 */
package com.master.pkmaster.ffmpeg;

/**
 * Helpers for the ffmpeg processes started with Runtime.exec.
 */
public class ProcessUtil {

    /**
     * exitValue() throws while the process still runs.
     */
    public static boolean isFinished(Process process) {
        try {
            // Returns the exit code at once when the process has ended, so this polls instead of
            // waiting as waitFor would.
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * Accepts null, for a process that never started.
     */
    public static void destroy(Process process) {
        if (process != null) {
            process.destroy();
        }
    }

    public static void destroyProcess(Process process) {
        destroy(process);
    }
}
