package com.obtevia.enigma.model;

import com.obtevia.android.opengl.MeterParams;
import com.obtevia.enigma.BaseApplication;

/**
 * The tachometer's scale: 0 to the application's maximum engine speed, marked and labelled every
 * 1000 rpm in thousands; the red zone starts at the application's RPM warning while one is set,
 * until the unit's rev limit replaces it.
 */
public class EngineSpeedMeterParams extends MeterParams {

	public EngineSpeedMeterParams(BaseApplication application) {
		minValue = 0;
		maxValue = application.maxEngineRPM();
		scaleStep = 1000;
		scaleUnit = 1000;
		// A warning of 0 or below leaves the red zone at the base class's value.
		if (application.getRPMWarning() > 0) {
			redZoneValue = application.getRPMWarning();
		}
	}
}
