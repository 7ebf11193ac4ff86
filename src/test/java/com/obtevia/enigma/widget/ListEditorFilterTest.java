package com.obtevia.enigma.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.IdleVoltModel;
import com.obtevia.enigma.model.PumpQuantityModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListEditorFilterTest {

	@Test
	public void listEditorsRefuseAValuePastTheirMaximum() {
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
		EditText quantity = (EditText) row.findViewById(R.id.pumpQuantityEditText);
		quantity.setText("200");
		quantity.append("0");
		quantity.append("0");
		assertEquals("2000", quantity.getText().toString());
		assertEquals(Integer.valueOf(2000), changed[0]);
		assertEquals(Integer.valueOf(1), changed[1]);
		pumpAdapter.getView(0, row, grid);
		assertEquals(Integer.valueOf(0), changed[1]);
		assertTrue(pumpAdapter.getWidth() > 0 && pumpAdapter.getHeight() > 0);

		// idle volt (a first-commit adapter): decimal input up to the application's 1000
		DwellData[] volts = { new DwellData(90) };
		new IdleVoltModel(volts, application);
		View voltRow = new IdleVoltAdapter(activity, R.layout.edit_dwell, volts).getView(0, null, grid);
		EditText volt = (EditText) voltRow.findViewById(R.id.dwellPercentEditText);
		volt.setText("1000");
		volt.append("0");
		assertEquals("1000", volt.getText().toString());
		volt.setText("");
		volt.append("-");
		assertEquals("", volt.getText().toString());

		// air temperature: a percent field, up to the application's 200 tenths, 20.0
		AirTempFuelAdjustModel airTemp = new AirTempFuelAdjustModel(activity, application);
		View airRow = new AirTempFuelAdjustAdapter(activity, R.layout.edit_dwell, airTemp.getCollections()).getView(0, null, grid);
		EditText air = (EditText) airRow.findViewById(R.id.dwellPercentEditText);
		air.setText("3");
		air.append("5");
		assertEquals("3", air.getText().toString());
	}
}
