/*
 * Checks two things about the map table models: a live throttle reading beyond the top of the axis
 * marks row 0, the top row, and spark map cells handle dotted values under a German locale.
 */
package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The map tables as their screens' TableView shows and edits them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTableTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aLiveThrottleAboveTheTopMarksTheTopRow() {
		FuelDataModel fuel = new FuelDataModel(app, app);
		RunningStatusAttribute status = new RunningStatusAttribute();
		status.throttlePosition = 103;
		status.engineSpeed = 3000;
		// 3000 rpm on the 250 step gives column 3000 / 250 = 12; throttle 103 scales past the top
		// of the axis.
		fuel.setRunningAt(status.getScaledThrottlePosition(), status.getScaledEngineSpeed250());
		// The top row, index 0, is marked rather than no row at all.
		assertTrue(fuel.isRunningAt(0, 12));
	}

	@Test
	@Config(qualifiers = "de")
	public void sparkCellsKeepTheirValueUnderACommaLocale() {
		for (InjectionDataModel model : new InjectionDataModel[] { new IgnitionSubDataModel(app, app),
				new IgnitionFullDataModel(app, app) }) {
			// Values are given with a dot even under the "de" qualifier and must still parse: a
			// 2.5 cell must colour differently from 0.0.
			model.setValueAt("0.0", 0, 6);
			int zero = model.colorFor(0, 6);
			// fromDisplayValue turns "2.5" into 25 tenths; adding a step of 10 gives 35, shown as
			// "3.5" with a dot.
			model.setValueAt("2.5", 0, 6);
			assertNotEquals(zero, (int) model.colorFor(0, 6));
			// the step dialog adds its step to the value that the cell shows
			assertEquals("3.5", model.toDisplayValue(model.fromDisplayValue(model.getValueAt(0, 6).toString()) + 10));
		}
	}
}
