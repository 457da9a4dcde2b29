package com.master.pkmaster.ads;

public class ScaleUtil {

	public static int scale(double screenWidth, int size, int baseWidth) {
		// Adds 0.5 to round to nearest: width 1080, size 35, base 720 gives 52.5, which becomes
		// 53.
		return (int) (screenWidth * 1.0d * ((double) size) / ((double) baseWidth) + 0.5d);
	}
}
