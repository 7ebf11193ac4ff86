package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lists' data files, saved as a screen leaves and read back as it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFileTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Test
	@Config(qualifiers = "de")
	public void valuesReadBackUnderACommaLocale() throws Exception {
		AirTempFuelAdjustModel air = (AirTempFuelAdjustModel) saveAndLoad(new AirTempFuelAdjustDataManager(app, app), -25);
		assertEquals(-25, air.getValue(3));
		EngineTempFuelAdjustModel engine = (EngineTempFuelAdjustModel) saveAndLoad(new EngineTempFuelAdjustDataManager(app, app), 125);
		assertEquals(125, engine.getValue(3));
		InjectionDelayModel delay = (InjectionDelayModel) saveAndLoad(new InjectionDelayDataManager(app, app), 40);
		assertEquals(40, delay.getValue(3));
		InjectionTimingModel timing = (InjectionTimingModel) saveAndLoad(new InjectionTimingDataManager(app, app), 300);
		assertEquals(300, timing.getValue(3));
	}

	/** Saves the manager's data with value at index 3 and loads it afresh. */
	private InOutData saveAndLoad(DataManager manager, int value) throws Exception {
		InOutData data = manager.newData();
		if (data instanceof AirTempFuelAdjustModel) ((AirTempFuelAdjustModel) data).setValue(value, 3);
		if (data instanceof EngineTempFuelAdjustModel) ((EngineTempFuelAdjustModel) data).setValue(value, 3);
		if (data instanceof InjectionDelayModel) ((InjectionDelayModel) data).setValue(value, 3);
		if (data instanceof InjectionTimingModel) ((InjectionTimingModel) data).setValue(value, 3);
		manager.save(data);
		InOutData loaded = manager.newData();
		manager.load(loaded);
		return loaded;
	}
}
