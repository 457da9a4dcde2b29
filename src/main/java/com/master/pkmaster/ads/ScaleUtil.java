package com.master.pkmaster.ads;

public class ScaleUtil {

	public static int scale(double seconds, int sampleRate, int samplesPerFrame) {
		// Adds 0.5 to round to nearest: 2 seconds at 44100 Hz with 1152 samples per frame give
		// frame 76.56, which becomes 77.
		return (int) (seconds * 1.0d * sampleRate / samplesPerFrame + 0.5d);
	}
}
