/*
 * Scales between dp and screen pixels by the display density, rounding to the nearest integer.
 */
package com.obtevia.android.util;

import android.content.Context;

/**
 * Conversions between density-independent pixels and screen pixels.
 */
public class DeviceUtils {

	public static int dpiToPx(int dpi, Context context) {
		return Math.round(dpi * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * At density 1.5, 10 px gives 6.67, rounded to 7.
	 */
	public static int pxTpDpi(int px, Context context) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}
}
