/*
 * Checks that the map screens hand their data to the dwell and graph screens they open, that dwell
 * edits come back to the map's model, and how the 3D chart places and colors map points. open
 * picks a menu item, checks that the started intent names the expected screen, pauses the map and
 * builds that screen from the same intent. field finds a row's percent field by list index and row
 * index. The first test sets values in each model before opening, so the text shown reveals how
 * each list scales them.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.obtevia.android.opengl.Chart3DRenderer;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.InjectionDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The dwell and graph screens that the map screens open: each with its map's data, and an edit in
 * a dwell list back in the map's data.
 */
@RunWith(RobolectricTestRunner.class)
public class DwellGraphTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Test
	public void eachItemOpensItsScreenWithItsMapsData() {
		// Stored and committed before the first screen is built, so every screen in this test
		// starts with it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hasIdleTempVoltRate", "YES").commit();

		ActivityController<IgnitionFullActivity> full = Robolectric.buildActivity(IgnitionFullActivity.class).setup();
		// Ignition dwell rows show tenths: 125 appears as "12.5" and the temperature -15 as
		// "-1.5". The sub map does the same, showing -55 as "-5.5". Fuel and idle show whole
		// numbers (300, 40, -30).
		full.get().ignitionFullDataModel.getDwellDatas()[3].percent = 125;
		full.get().ignitionFullDataModel.getTempDatas()[2].value = -15;
		AbstractActivity dwell = open(full, R.id.action_dwellSetting, DwellActivity.class).get();
		assertEquals(app.getString(R.string.action_dwell_setting), dwell.getSupportActionBar().getTitle());
		assertEquals("12.5", field(dwell, 0, 3).getText().toString());
		assertEquals("-1.5", field(dwell, 1, 2).getText().toString());
		assertGraph(full, full.get().ignitionFullDataModel, 300, R.id.action_graphIgnitionFull);

		ActivityController<IgnitionSubActivity> sub = Robolectric.buildActivity(IgnitionSubActivity.class).setup();
		sub.get().ignitionSubDataModel.getDwellDatas()[3].percent = -55;
		dwell = open(sub, R.id.action_dwelladjust, DwellActivity.class).get();
		assertEquals(app.getString(R.string.action_to_dwellSub), dwell.getSupportActionBar().getTitle());
		assertEquals("-5.5", field(dwell, 0, 3).getText().toString());
		assertGraph(sub, sub.get().ignitionSubDataModel, -20, R.id.action_graphIgnitionSub);

		ActivityController<FuelActivity> fuel = Robolectric.buildActivity(FuelActivity.class).setup();
		fuel.get().fuelDataModel.getDwellDatas()[10].percent = 300;
		dwell = open(fuel, R.id.action_accelOff, DwellActivity.class).get();
		assertEquals("300", field(dwell, 0, 10).getText().toString());
		assertGraph(fuel, fuel.get().fuelDataModel, 150, R.id.action_graphFuel);

		ActivityController<IdleAreaActivity> idle = Robolectric.buildActivity(IdleAreaActivity.class).setup();
		idle.get().idleAreaDataModel.getVoltDatas()[2].percent = 40;
		idle.get().idleAreaDataModel.getTempDatas()[5].value = -30;
		dwell = open(idle, R.id.action_idleTempVoltRate, DwellActivity.class).get();
		assertEquals("40", field(dwell, 0, 2).getText().toString());
		assertEquals("-30", field(dwell, 1, 5).getText().toString());
	}

	@Test
	public void anEditInADwellListReachesTheMapsData() {
		ActivityController<IgnitionFullActivity> map = Robolectric.buildActivity(IgnitionFullActivity.class).setup();
		IgnitionFullDataModel model = map.get().ignitionFullDataModel;
		// Row 6 holds 30, so that clearing its field can be seen to leave the value as it was.
		model.setDwellWithIndex(30, 6);
		ActivityController<? extends AbstractActivity> dwellScreen = open(map, R.id.action_dwellSetting, DwellActivity.class);
		AbstractActivity dwell = dwellScreen.get();
		field(dwell, 0, 5).setText("7.5");
		field(dwell, 1, 2).setText("-2.5");
		// a field without a number leaves the value as it was
		field(dwell, 0, 6).setText("");
		// The dwell screen is paused and the map resumed before the model is read.
		dwellScreen.pause();
		map.resume();

		// "7.5" is stored as 75 and "-2.5" as -25 in the temperature list. 75 is 0x4B, which is
		// found as "004B" in the two bytes at 0x0540 + 5 × 2 = 0x054A.
		assertEquals(75, model.getDwellWithIndex(5));
		assertEquals(-25, model.getTempWithIndex(2));
		assertEquals(30, model.getDwellWithIndex(6));
		// what a write sends to the unit: the dwell rows from 0x0540
		assertEquals("004B", model.getStringWithOffset(0x054A, 2));
	}

	@Test
	public void theGraphScalesEachAxisAndDimsThePointsOutOfUse() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idleSparkMap", "YES").commit();
		IgnitionFullDataModel model = new IgnitionFullDataModel(app, app);
		// the spark areas start at 2000 rpm: 0 rpm is out of use, 2000 in use
		model.setInjection(model.getAxisYMax(), 0, 0);
		// Both points get the top Y value, so only whether each is in use, not its height, sets
		// the colors checked below.
		model.setInjection(model.getAxisYMax(), 0, 2000);
		Chart3DRenderer renderer = new Chart3DRenderer(model, model);

		// The first point and point (31, 20) land on opposite corners of the cube that runs from
		// -0.5 to 0.5 on each axis.
		assertArrayEquals(new float[] { -0.5f, 0.5f, 0.5f }, renderer.vertex(0, 0), 1e-6f);
		assertArrayEquals(new float[] { 0.5f, -0.5f, -0.5f }, renderer.vertex(31, 20), 1e-6f);
		// Point (0, 0) is the 0 rpm one and gets the dimmed color. Point (4, 0) is the 2000 rpm
		// one and gets the normal color, both for the top Y value.
		assertArrayEquals(rgba(model.colorInvisibledForY(model.getAxisYMax())), renderer.color(0, 0), 0f);
		assertArrayEquals(rgba(model.colorForY(model.getAxisYMax())), renderer.color(4, 0), 0f);
	}

	/**
	 * Picks the map's item, which opens the screen; the map leaves (and saves its data) as the
	 * screen starts.
	 */
	private ActivityController<? extends AbstractActivity> open(ActivityController<? extends AbstractActivity> map, int item, Class<?> screen) {
		assertTrue(AppTesting.clickMenu(map.get(), item));
		Intent intent = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Pausing the map is when it saves its data, and that happens before the screen is built
		// from the intent.
		map.pause();
		return Robolectric.buildActivity(screen.asSubclass(AbstractActivity.class), intent).setup();
	}

	private void assertGraph(ActivityController<? extends AbstractActivity> map, InjectionDataModel model, int value, int item) {
		// Resumed first, since the last open left the map paused, and again at the end for the
		// next open.
		map.resume();
		model.setInjection(value, 50, 3000);
		AbstractActivity graph = open(map, item, GraphActivity.class).get();
		// The graph's data must hold the value set in the map's model at (50, 3000).
		assertEquals(value, ((InjectionDataModel) graph.getInOutData()).getInjecton(50, 3000));
		map.resume();
	}

	private static EditText field(AbstractActivity dwell, int list, int row) {
		// dwellLayout holds one child per list, and each child has a dwellRowLayout whose children
		// are the rows.
		ViewGroup rows = ((ViewGroup) dwell.findViewById(R.id.dwellLayout)).getChildAt(list).findViewById(R.id.dwellRowLayout);
		return ((ViewGroup) rows.getChildAt(row)).findViewById(R.id.dwellPercentEditText);
	}

	private static float[] rgba(DrawingColor color) {
		// An opaque alpha of 1 is appended so the result compares with the renderer's
		// four-component color.
		return new float[] { color.red, color.green, color.blue, 1f };
	}
}
