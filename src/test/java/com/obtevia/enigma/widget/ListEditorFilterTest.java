/*
 * Checks the list editors used on the setting screens with rows built by each adapter's getView on
 * a GridView in a plain activity. Input filters refuse typing that would pass the maximum or break
 * the format, leaving the text as it was. A recycled row passes each edit to its listener only
 * once, and binding a row itself passes the shown value on with the row's position. Rows holding
 * tenths show them with a dot even under GERMANY. Each data array is passed to a model constructor
 * before its adapter is built, as the screens do.
 */
package com.obtevia.enigma.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.AccOffModel;
import com.obtevia.enigma.model.AccelEnrichmentModel;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempSparkDelayModel;
import com.obtevia.enigma.model.IdleVoltModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.PumpQuantityModel;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListEditorFilterTest {

	@Test
	public void listEditorsRefuseAValuePastTheirMaximum() {
		// A real activity supplies the inflater and theme the row layouts need.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BaseApplication application = (BaseApplication) activity.getApplication();
		GridView grid = new GridView(activity);

		// pump quantity: whole numbers up to the application's 2000, each change handed on by row
		PumpQuantityData[] quantities = { new PumpQuantityData(10), new PumpQuantityData(20) };
		new PumpQuantityModel(quantities, application);
		PumpQuantityAdapter pumpAdapter = new PumpQuantityAdapter(activity, R.layout.edit_pump, quantities);
		final Integer[] changed = new Integer[2];
		pumpAdapter.setOnValueChanged(new PumpQuantityAdapter.OnValueChanged() {
			@Override
			public void pumpQuentityChanged(Integer value, int position) {
				changed[0] = value;
				changed[1] = position;
			}
		});
		View row = pumpAdapter.getView(1, null, grid);
		EditText quantity = row.findViewById(R.id.pumpQuantityEditText);
		// "200" then two appended zeros: "2000" is accepted and "20000" refused, leaving "2000".
		quantity.setText("200");
		quantity.append("0");
		quantity.append("0");
		assertEquals("2000", quantity.getText().toString());
		assertEquals(Integer.valueOf(2000), changed[0]);
		// The listener receives the value and the position of the row being edited.
		assertEquals(Integer.valueOf(1), changed[1]);
		// Rebinding the same view to row 0 hands that row's value on, so the last position becomes
		// 0.
		pumpAdapter.getView(0, row, grid);
		assertEquals(Integer.valueOf(0), changed[1]);
		assertTrue(pumpAdapter.getWidth() > 0 && pumpAdapter.getHeight() > 0);

		// idle volt: decimal input up to the application's 1000
		DwellData[] volts = { new DwellData(90) };
		new IdleVoltModel(volts, application);
		View voltRow = new IdleVoltAdapter(activity, R.layout.edit_dwell, volts).getView(0, null, grid);
		EditText volt = voltRow.findViewById(R.id.dwellPercentEditText);
		volt.setText("1000");
		// "10000" passes the 1000 maximum, so the appended zero is dropped.
		volt.append("0");
		assertEquals("1000", volt.getText().toString());
		volt.setText("");
		// A minus sign alone is refused in the volt field.
		volt.append("-");
		assertEquals("", volt.getText().toString());

		// air temperature: a percent field, up to the application's 200 tenths, 20.0
		AirTempFuelAdjustModel airTemp = new AirTempFuelAdjustModel(activity, application);
		View airRow = new AirTempFuelAdjustAdapter(activity, R.layout.edit_dwell, airTemp.getCollections()).getView(0, null, grid);
		EditText air = airRow.findViewById(R.id.dwellPercentEditText);
		air.setText("3");
		// "35" would mean 35.0, 350 tenths, past the 200 limit, so the "5" is refused and "3"
		// stays.
		air.append("5");
		assertEquals("3", air.getText().toString());
	}

	@Test
	public void aRecycledRowHandsOnEachEditOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BaseApplication application = (BaseApplication) activity.getApplication();
		GridView grid = new GridView(activity);
		// One counter for all four adapters, whose listener interfaces name their method
		// differently.
		class Count implements AccOffAdapter.OnValueChanged, IdleVoltAdapter.OnValueChanged,
				AccelEnrichmentAdapter.OnValueChanged, InjectionDelayAdapter.OnValueChanged {
			int changes;
			public void dwellChanged(Integer value, int position) { changes++; }
			public void tempChanged(Integer value, int position) { changes++; }
			public void accelEnrichmentChanged(Integer value, int position) { changes++; }
			public void valueChanged(Integer value, int position) { changes++; }
		}
		Count count = new Count();
		DwellData[] speeds = { new DwellData(3000), new DwellData(4000) };
		new AccOffModel(speeds, application);
		AccOffAdapter accOff = new AccOffAdapter(activity, R.layout.edit_dwell, speeds);
		accOff.setOnValueChanged(count);
		DwellData[] volts = { new DwellData(90), new DwellData(100) };
		new IdleVoltModel(volts, application);
		IdleVoltAdapter volt = new IdleVoltAdapter(activity, R.layout.edit_dwell, volts);
		volt.setOnValueChanged(count);
		PumpQuantityData[] throttles = { new PumpQuantityData(10), new PumpQuantityData(20) };
		new AccelEnrichmentModel(throttles, application);
		AccelEnrichmentAdapter accel = new AccelEnrichmentAdapter(activity, R.layout.edit_pump, throttles);
		accel.setOnValueChanged(count);
		InjectionDelayAdapter delay = new InjectionDelayAdapter(activity, R.layout.edit_dwell,
				new InjectionDelayModel(activity, application).getCollections());
		delay.setOnValueChanged(count);

		// a row shown, recycled for another and back, as a scrolled grid does; then one edit
		ArrayAdapter<?>[] adapters = { accOff, volt, accel, delay };
		int[] fields = { R.id.dwellPercentEditText, R.id.dwellPercentEditText, R.id.pumpQuantityEditText,
				R.id.dwellPercentEditText };
		for (int i = 0; i < adapters.length; i++) {
			// The row is bound to 0, reused for 1, then back to 0, as a scrolled grid does.
			View row = adapters[i].getView(0, null, grid);
			adapters[i].getView(1, row, grid);
			adapters[i].getView(0, row, grid);
			// Reset after binding, since binding itself may hand a value on.
			count.changes = 0;
			((EditText) row.findViewById(fields[i])).setText("1");
			// A count above 1 would mean a rebind added a listener without removing the earlier
			// one.
			assertEquals(adapters[i].getClass().getSimpleName(), 1, count.changes);
		}
	}

	@Test
	public void tenthsRowsShowAndHandOnTheirValueUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		// GERMANY puts a comma in default-locale number formatting, which the rows must not show.
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			BaseApplication application = (BaseApplication) activity.getApplication();
			GridView grid = new GridView(activity);
			class Last implements AirTempFuelAdjustAdapter.OnValueChanged, EngineTempFuelAdjustAdapter.OnValueChanged,
					EngineTempSparkDelayAdapter.OnValueChanged {
				Integer value;
				public void valueChanged(Integer value, int position) { this.value = value; }
				public void tempChanged(Integer value, int position) { this.value = value; }
			}
			Last last = new Last();
			CollectionData[] air = new AirTempFuelAdjustModel(activity, application).getCollections();
			// -55 tenths is the value each row should show as "-5.5".
			air[0].value = -55;
			AirTempFuelAdjustAdapter airAdapter = new AirTempFuelAdjustAdapter(activity, R.layout.edit_dwell, air);
			airAdapter.setOnValueChanged(last);
			EngineTempFuelAdjustModel engineModel = new EngineTempFuelAdjustModel(activity, application);
			engineModel.getCollections()[0].value = -55;
			EngineTempFuelAdjustAdapter engine = new EngineTempFuelAdjustAdapter(activity, R.layout.edit_dwell,
					engineModel.getCollections());
			engine.setOnValueChanged(last);
			CollectionData[] temps = { new CollectionData(20, -55) };
			new EngineTempSparkDelayModel(temps, application);
			EngineTempSparkDelayAdapter spark = new EngineTempSparkDelayAdapter(activity, R.layout.edit_dwell, temps);
			spark.setOnValueChanged(last);

			for (ArrayAdapter<?> adapter : new ArrayAdapter<?>[] { airAdapter, engine, spark }) {
				last.value = null;
				View row = adapter.getView(0, null, grid);
				// The adapter's name in the message shows which one failed.
				assertEquals(adapter.getClass().getSimpleName(), "-5.5",
						((EditText) row.findViewById(R.id.dwellPercentEditText)).getText().toString());
				// Binding alone hands on the value in tenths, -55, not the shown text.
				assertEquals(Integer.valueOf(-55), last.value);
			}
		} finally {
			// Restored in finally so later tests do not run under GERMANY.
			Locale.setDefault(locale);
		}
	}
}
