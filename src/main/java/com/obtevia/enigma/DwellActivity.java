package com.obtevia.enigma;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.AccOffModel;
import com.obtevia.enigma.model.DwellModel;
import com.obtevia.enigma.model.EngineTempSparkDelayModel;
import com.obtevia.enigma.model.IdleTempModel;
import com.obtevia.enigma.model.IdleVoltModel;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.widget.AccOffAdapter;
import com.obtevia.enigma.widget.DwellAdapter;
import com.obtevia.enigma.widget.EngineTempSparkDelayAdapter;
import com.obtevia.enigma.widget.IdleTempAdapter;
import com.obtevia.enigma.widget.IdleVoltAdapter;

/**
 * The lists that a map keeps beside its table, each with its line chart: the dwell and the engine
 * temperature spark delay of the spark timing map, the dwell adjust of the spark adjust map, the
 * acceleration off of the fuel map, the idle voltage and temperature of the idle area map. The map
 * is the screen that opened this one. The lists are those of the map's current data, which the
 * map screen saves when it opens this screen and reads back on its return, so that its save and
 * write carry the edits made here. Below the idle area map's lists is a field for its rate.
 */
public class DwellActivity extends AbstractActivity {

	/**
	 * Made by the opening map's data manager, so its shape is that map's.
	 */
	private InjectionDataModel model;
	/** The idle area map's rate; null on the other maps' pages. */
	private EditText rateText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dwell);

		BaseApplication application = (BaseApplication) getApplication();
		// Set before loadData(): getInOutData() hands out this field and would give null until it
		// is set.
		model = (InjectionDataModel) getDataManager().newData();
		loadData();

		// Each chart model is made before its adapter's rows, which read the range it sets.
		Class<?> map = prevActivityClass();
		// Both spark maps show a dwell list. Only the full map also shows the engine temperature
		// spark delay list.
		if (map == IgnitionFullActivity.class || map == IgnitionSubActivity.class) {
			boolean full = map == IgnitionFullActivity.class;
			int title = full ? R.string.action_dwell_setting : R.string.action_to_dwellSub;
			setBarTitle(getString(title));
			// Range example: the full map uses getMinDwellSetting()..getMaxDwellSetting(), and the
			// sub map uses getMinDwellAdjust()..getMaxDwellAdjust().
			DwellModel dwell = new DwellModel(model.getDwellDatas(),
					full ? application.getMinDwellSetting() : application.getMinDwellAdjust(),
					full ? application.getMaxDwellSetting() : application.getMaxDwellAdjust(),
					model.dwellPointAdjust());
			DwellAdapter dwellAdapter = new DwellAdapter(this, R.layout.edit_dwell, model.getDwellDatas(), dwell);
			dwellAdapter.setOnValueChanged(addList(dwell, dwellAdapter, R.string.note_chart_engine_speed, title));
			if (full) {
				EngineTempSparkDelayModel temp = new EngineTempSparkDelayModel(model.getTempDatas(), application);
				EngineTempSparkDelayAdapter tempAdapter = new EngineTempSparkDelayAdapter(this, R.layout.edit_dwell, model.getTempDatas());
				tempAdapter.setOnValueChanged(addList(temp, tempAdapter, R.string.note_chart_engine_temp,
						R.string.axis_name_ignition_adjust_quantity));
			}
		} else if (map == FuelActivity.class) {
			setBarTitle(getString(R.string.action_to_accoff));
			// The fuel map's acceleration off list lives in the same getDwellDatas() list that the
			// spark maps use for dwell.
			AccOffModel accOff = new AccOffModel(model.getDwellDatas(), application);
			AccOffAdapter accOffAdapter = new AccOffAdapter(this, R.layout.edit_dwell, model.getDwellDatas());
			accOffAdapter.setOnValueChanged(addList(accOff, accOffAdapter, R.string.note_chart_engine_speed,
					R.string.action_to_accoff));
		} else {
			setBarTitle(getString(R.string.action_idle_temp_volt_rate));
			IdleVoltModel volt = new IdleVoltModel(model.getVoltDatas(), application);
			IdleVoltAdapter voltAdapter = new IdleVoltAdapter(this, R.layout.edit_dwell, model.getVoltDatas());
			voltAdapter.setOnValueChanged(addList(volt, voltAdapter, R.string.note_chart_volt,
					R.string.action_idle_temp_volt_rate));
			IdleTempModel temp = new IdleTempModel(model.getTempDatas(), application);
			IdleTempAdapter tempAdapter = new IdleTempAdapter(this, R.layout.edit_dwell, model.getTempDatas());
			tempAdapter.setOnValueChanged(addList(temp, tempAdapter, R.string.note_chart_engine_temp,
					R.string.action_idle_temp_volt_rate));
			LinearLayout layout = findViewById(R.id.dwellLayout);
			// The rate row reuses the edit_dwell row layout with its label replaced.
			View rate = getLayoutInflater().inflate(R.layout.edit_dwell, layout, false);
			((TextView) rate.findViewById(R.id.dwellEngineSpeedTextView)).setText(R.string.note_idle_rate);
			rateText = rate.findViewById(R.id.dwellPercentEditText);
			rateText.setFilters(new InputFilter[] { new IntRangeInputFilter(model.getRateMax(), model.getRateMin()) });
			// Only index 0 of the rate is shown and edited here.
			rateText.setText(String.valueOf(model.getRateWithIndex(0)));
			layout.addView(rate);
		}
	}

	@Override
	protected void onPause() {
		// The rate field's number goes into the map's data as the page is left; one without a
		// number leaves the rate as it was.
		if (rateText != null && rateText.getText().toString().matches("-?\\d+")) {
			// Written before saveData(), so the save carries the rate.
			model.setRateWithIndex(Integer.parseInt(rateText.getText().toString()), 0);
		}
		// Saved before super.onPause(), so the map screen reads the edits back on its return.
		saveData();
		super.onPause();
	}

	@Override
	protected DataManager getDataManager() {
		return mapDataManager(this);
	}

	@Override
	protected InOutData getInOutData() {
		return model;
	}

	/**
	 * The data manager of the map whose screen opened the given one; the idle area map's when no
	 * other map's did.
	 */
	static DataManager mapDataManager(AbstractActivity screen) {
		BaseApplication application = (BaseApplication) screen.getApplication();
		Class<?> map = screen.prevActivityClass();
		// Checked in this order. An opener that matches none of the three falls through to the
		// idle area manager.
		if (map == IgnitionFullActivity.class) {
			return new IgnitionFullDataManager(screen, application);
		}
		if (map == IgnitionSubActivity.class) {
			return new IgnitionSubDataManager(screen, application);
		}
		if (map == FuelActivity.class) {
			return new FuelDataManager(screen, application);
		}
		return new IdleAreaDataManager(screen, application);
	}

	/**
	 * Adds a list's chart and rows to the screen; the returned listener hands the rows' edits to
	 * the chart model.
	 */
	private ValueEdit addList(ChartModel chart, ArrayAdapter<?> adapter, int xAxisNote, int yAxisNote) {
		LinearLayout layout = findViewById(R.id.dwellLayout);
		View list = getLayoutInflater().inflate(R.layout.dwell_list, layout, false);

		LineChartView chartView = list.findViewById(R.id.dwellChartView);
		chartView.setModel(chart);
		chartView.setFontSize(DeviceUtils.dpiToPx(16, this));
		chartView.setXAxisNote(getString(xAxisNote));
		chartView.setYAxisNote(getString(yAxisNote));
		chartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

		LinearLayout rows = list.findViewById(R.id.dwellRowLayout);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built with no view to reuse, so every row keeps its own view and
			// listener.
			rows.addView(adapter.getView(i, null, rows));
		}
		layout.addView(list);
		// The listener holds the chart model and its view so it can redraw after each edit.
		return new ValueEdit(chart, chartView);
	}

	/**
	 * Writes a row's edit through the list's chart model into the map's data and redraws the
	 * chart. A field that holds no number leaves the value as it was.
	 */
	private static class ValueEdit implements DwellAdapter.OnValueChanged, AccOffAdapter.OnValueChanged,
			IdleVoltAdapter.OnValueChanged, IdleTempAdapter.OnValueChanged,
			EngineTempSparkDelayAdapter.OnValueChanged {
		private final ChartModel chart;
		private final View chartView;

		ValueEdit(ChartModel chart, View chartView) {
			this.chart = chart;
			this.chartView = chartView;
		}

		@Override
		public void dwellChanged(Integer value, int position) {
			// A null value is a field with no number, and the data is left as it was.
			if (value != null) {
				// The row position is the x index of the point whose y changes.
				chart.setYWithX(value, position);
				chartView.invalidate();
			}
		}

		@Override
		public void tempChanged(Integer value, int position) {
			// Temperature rows go through the same path as dwell rows.
			dwellChanged(value, position);
		}
	}
}
