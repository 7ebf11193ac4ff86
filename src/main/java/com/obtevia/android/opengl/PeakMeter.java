package com.obtevia.android.opengl;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bar meter (the throttle meter): a bar from the minimum of params up to the value, with a mark
 * that holds the peak and falls back towards the value by PEAK_FALL at each new value.
 */
public class PeakMeter extends AnalogMeter {

	/**
	 * In value units per setValue call.
	 */
	static final int PEAK_FALL = 1;
	private static final float BAR_BOTTOM = -0.1f;
	private static final float BAR_TOP = 0.6f;

	private Integer peakValue = null;

	@Override
	public void setValue(Integer value) {
		super.setValue(value);
		// The peak jumps up with the value and resets with null; otherwise it falls, but never
		// below the value, e.g. a peak of 50 with values of 40 goes to 49, then 48.
		if (value == null || peakValue == null || value >= peakValue) {
			peakValue = value;
		} else {
			peakValue = Math.max(value, peakValue - PEAK_FALL);
		}
	}

	@Override
	protected void drawMeter(GL10 gl) {
		OpenGLUtils.drawFillRectangle(gl, xOf(params.getMinValue()), BAR_BOTTOM, xOf(params.getMaxValue()), BAR_TOP,
				FACE_COLOR);
		for (int scale = params.getMinValue(); scale <= params.getMaxValue(); scale += params.getScaleStep()) {
			// Ticks hang 0.15 below the bar and are 0.02 wide.
			OpenGLUtils.drawFillRectangle(gl, xOf(scale) - 0.01f, BAR_BOTTOM - 0.15f, xOf(scale) + 0.01f, BAR_BOTTOM,
					SCALE_COLOR);
		}
		if (value != null) {
			OpenGLUtils.drawFillRectangle(gl, xOf(params.getMinValue()), BAR_BOTTOM, xOf(value), BAR_TOP,
					NEEDLE_COLOR);
			// setValue keeps peakValue non-null whenever it stores a non-null value.
			OpenGLUtils.drawFillRectangle(gl, xOf(peakValue) - 0.015f, BAR_BOTTOM, xOf(peakValue) + 0.015f, BAR_TOP,
					RED_ZONE_COLOR);
		}
	}

	@Override
	protected void drawTexts(GL10 gl) {
		for (int scale = params.getMinValue(); scale <= params.getMaxValue(); scale += params.getScaleStep()) {
			drawText(gl, String.valueOf(scale / params.getScaleUnit()), xOf(scale), -0.55f, scaleFontSize, Color.WHITE);
		}
	}

	private float xOf(int value) {
		// Spans -0.9 to 0.9 of the half width; e.g. an aspect ratio of 2 gives x from -1.8 to 1.8.
		return aspectRatio * (-0.9f + 1.8f * params.ratioOf(value));
	}
}
