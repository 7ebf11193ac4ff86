/*
 * Checks that the tachometer parameters read their red zone from preferences and their maximum
 * from the application, and that AnalogMeter maps values to needle angles linearly and clamps them
 * at the maximum.
 */
package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.preference.PreferenceManager;

import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.enigma.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterParamsTest {

	@Test
	public void tachometerTakesRedZoneAndMaximumFromTheApplication() {
		BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
		AnalogMeter meter = new AnalogMeter();
		meter.params = new EngineSpeedMeterParams(application);
		// Without an "RPMWarning" preference there is no red zone, and the maximum defaults to
		// 16000.
		assertNull(meter.params.getRedZoneValue());
		assertEquals(16000, meter.params.getMaxValue());

		PreferenceManager.getDefaultSharedPreferences(application).edit().putString("RPMWarning", "12000").commit();
		// The preference is read when the params are built, so a new object is needed to see
		// 12000.
		meter.params = new EngineSpeedMeterParams(application);
		assertEquals(Integer.valueOf(12000), meter.params.getRedZoneValue());
		meter.params.setRedZoneValue(13500);
		assertEquals(Integer.valueOf(13500), meter.params.getRedZoneValue());

		// the dial runs from 225 degrees at 0 rpm to -45 at the maximum, and stops there
		assertEquals(225f, meter.angleOf(0), 0.01f);
		// 270 degrees over 16000 rpm: 8000 gives 225 - 135 = 90, and 20000, past the maximum,
		// stops at -45.
		assertEquals(90f, meter.angleOf(8000), 0.01f);
		assertEquals(-45f, meter.angleOf(20000), 0.01f);
	}
}
