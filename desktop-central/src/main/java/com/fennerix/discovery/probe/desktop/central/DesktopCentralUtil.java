package com.fennerix.discovery.probe.desktop.central;

/**
 * This class is useful in case there are functions that might
 * end up being used by multiple components.
 */
public class DesktopCentralUtil {

	/**
	 * Returns numerator over denominator as a percentage,
	 * rounded to the nearest integer.
	 */
	public static int percentDone(int numerator, int denominator) {

		// Dividing as double keeps the fraction, so 1 of 3 gives 33 and 2 of 3 gives 67.
		return (int) Math.round((numerator / (double) denominator) * 100.0);
	}

}
