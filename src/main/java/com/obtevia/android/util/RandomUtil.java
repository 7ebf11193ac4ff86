package com.obtevia.android.util;

import java.util.Random;

public class RandomUtil {
	private static final Random random = new Random();

	/**
	 * A random number from 0 to max, zero-padded to the given number of digits, e.g. "07".
	 */
	public static String stringValue(int max, int digits) {
		// nextInt(max + 1) gives 0 to max inclusive; max must be 0 or more.
		return String.format("%0" + digits + "d", random.nextInt(max + 1));
	}
}
