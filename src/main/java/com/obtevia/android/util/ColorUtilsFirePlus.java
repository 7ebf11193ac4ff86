package com.obtevia.android.util;

import android.graphics.Color;

/**
 * The colour scale of the map cells: a value from min to max runs along the hue wheel from
 * hueForMin over hueWidth degrees (240 and 240: blue, green, yellow, red).
 */
public class ColorUtilsFirePlus {

	public static int valueToARGB(int max, int min, int value, int hueForMin, int hueWidth) {
		return valueToARGB(max, min, value, hueForMin, hueWidth, 255);
	}

	public static int[] valueToRGBArray(int max, int min, int value, int hueForMin, int hueWidth) {
		return valueToRGBArray(max, min, value, hueForMin, hueWidth, 255);
	}

	/**
	 * With an alpha below 255 the colour is darkened as if drawn at that alpha over black.
	 */
	public static int[] valueToRGBArray(int max, int min, int value, int hueForMin, int hueWidth, int alpha) {
		int color = valueToARGB(max, min, value, hueForMin, hueWidth, 255);
		// Scales each part by alpha / 255 in integers, e.g. 255 at alpha 128 gives 128.
		return new int[] { Color.red(color) * alpha / 255, Color.green(color) * alpha / 255,
				Color.blue(color) * alpha / 255 };
	}

	private static int valueToARGB(int max, int min, int value, int hueForMin, int hueWidth, int alpha) {
		// Equal bounds give the colour of the minimum; e.g. 150 in 100 to 200 gives 0.5.
		float rate = max == min ? 0 : (float) (value - min) / (max - min);
		rate = Math.max(0, Math.min(1, rate));
		// Java's % keeps the sign, so 360 is added before wrapping; e.g. 240 - 0.5 * 240 = 120,
		// which is green.
		float hue = ((hueForMin - rate * hueWidth) % 360 + 360) % 360;
		// Full saturation and brightness.
		return Color.HSVToColor(alpha, new float[] { hue, 1, 1 });
	}
}
