/*
 * Maps the device's supported ABIs to one of the ffmpeg build folders, or to NONE.
 */
package com.master.pkmaster.ffmpeg;

import android.os.Build;

/**
 * CPU family of the device, as far as the ffmpeg builds go: x86 for x86 and x86_64, ARMv7 for
 * armeabi-v7a and arm64-v8a (which runs 32-bit ARM binaries), NONE for anything else.
 */
public enum CpuArch {
    x86("x86"), ARMv7("armeabi-v7a"), NONE(null);

    /**
     * Name of the ffmpeg build folder for this family, null for NONE.
     */
    public final String abiName;

    CpuArch(String abiName) {
        this.abiName = abiName;
    }

    /**
     * The first supported ABI that has an ffmpeg build decides, in the device's order of
     * preference.
     */
    public static CpuArch getAbi() {
        // For example, the list [arm64-v8a, armeabi-v7a] returns ARMv7 at its first entry. A list
        // holding only armeabi or mips64 falls through to NONE.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                return x86;
            }
            if (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
                return ARMv7;
            }
        }
        return NONE;
    }
}
