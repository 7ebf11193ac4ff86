package com.obtevia.enigma.model;

import com.obtevia.android.opengl.MeterParams;

/**
 * The throttle meter's scale: 0 to 100 %, marked every 25.
 */
public class ThrottlePositionMeterParams extends MeterParams {

	public ThrottlePositionMeterParams() {
		minValue = 0;
		maxValue = 100;
		// Marks fall at 0, 25, 50, 75 and 100.
		scaleStep = 25;
	}
}
