/*
 * Checks that the acceleration enrichment and pump quantity charts take the bottom of their y
 * scale from preferences and run up to 2000. Both models are built over arrays from one
 * AccelEnrichmentData after the preferences are written, so they read the new minimum.
 */
package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.AccelEnrichmentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scales of the line charts that the setting screens draw.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartScaleTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Test
	public void accelerationChartsScaleFromTheirMinimumToTheirMaximum() {
		// commit() writes at once, so the models built below already see both minimums.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accelEnrichmentMin", "100")
				.putString("pumpQuantityMin", "100").commit();
		AccelEnrichmentData data = new AccelEnrichmentData(app);
		AccelEnrichmentModel enrichment = new AccelEnrichmentModel(data.getEnrichments(), app);
		PumpQuantityModel quantity = new PumpQuantityModel(data.getQuantities(), app);

		assertEquals("100", enrichment.getYScaleTitle(0));
		// Index 4 is the top line, 2000, with 100 at index 0.
		assertEquals("2000", enrichment.getYScaleTitle(4));
		// a point at the minimum is drawn on the lowest line of the scale
		enrichment.setYWithX(100, 0);
		assertEquals(enrichment.getYWithIndex(0), enrichment.getYWithX(0));
		assertEquals("100", quantity.getYScaleTitle(0));
		assertEquals("2000", quantity.getYScaleTitle(4));
	}
}
