/*
 * Holds a grid of integer injection values indexed by throttle position and engine speed, and
 * serves it to a table editor, a 3D chart and device I/O. Cells live in one row-major list:
 * storage row 0 is the lowest throttle step, and each column is an engine-speed step. The table
 * interface flips rows so the highest throttle shows on top. Device I/O addresses cells by a flat
 * index with 32 speeds per row and doubled units. createValue must run before any write, because
 * setValue replaces list entries in place. Cell writes and running-cell moves notify table
 * listeners with the flipped row, while noticeChanged notifies chart listeners.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.io.AbstractInOutData;
import com.obtevia.enigma.io.InjectionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InjectionDataModel extends AbstractInOutData implements
		TableModel, Chart3DModel, ColorProvider, InjectionData, Validator,
		IncOrDecCellDialog.ValueFilter {

	private final String LOG_TAG = "InjectionDataModel";

	private Context context;
	private BaseApplication application;

	/**
	 * Row width of the device's flat index. It stays 32 even when getColumnCount is smaller, so
	 * slots past the last column read as 0 and ignore writes.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * One device unit is half a model unit. Reads from the model multiply by 2, and writes from
	 * the device multiply by 0.5.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;

	/**
	 * Row-major cell storage, where the index is getColumnCount() * row + column and row 0 is the
	 * lowest throttle. It stays empty until createValue fills it.
	 */
	private List<Integer> values = new ArrayList<Integer>();

	private DeviceDataProperty dataProperties = new DeviceDataProperty();

	private String dataType = "ADJUST";
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	static final int MAX_INJECTION_FOR_COLOR = 2500;
	static final int MIN_INJECTION_FOR_COLOR = -2500;

	static Map<String, ModelParams> models = new HashMap<String, ModelParams>();

	static class ModelParams {
		ModelParams(int min, int max) {
			minInjection = min;
			maxInjection = max;
		}
		public int minInjection;
		public int maxInjection;
	}

	private Map<Integer, DrawingColor> colorMap = new TreeMap<Integer, DrawingColor>();
	private static final int HUE_FOR_MIN = 255;
	private static final int HUE_WIDTH = 300;
	private static final int HUE_FOR_MIN_FIREPLUS = 240;
	private static final int HUE_WIDTH_FIREPLUS = 240;
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Storage index (not display row) of the cell the engine is currently running in, or null when
	 * no cell is highlighted.
	 */
	private Integer runningPosition = null;

	/**
	 * These four arrays are null until createValue builds them, sized by the count methods.
	 */
	private DwellData[] dwellDatas;
	private DwellData[] voltDatas;
	private CollectionData[] tempDatas;
	private CollectionData[] rateDatas;

	public InjectionDataModel(Context context, BaseApplication application) {

		colorMap.put(-1500, new DrawingColor(0, 0, 1));
		colorMap.put(-700, new DrawingColor(0, 1, 0));
		colorMap.put(-450, new DrawingColor(0.5f, 1, 0));
		colorMap.put(-200, new DrawingColor(1, 1, 0));
		colorMap.put(200, new DrawingColor(1, 1, 1));
		colorMap.put(400, new DrawingColor(1, 180.0f / 256, 0));
		colorMap.put(600, new DrawingColor(1, 0.5f, 0));
		colorMap.put(800, new DrawingColor(1, (float) 85 / 256, 0));
		colorMap.put(1100, new DrawingColor(1, 0.25f, 0.25f));
		colorMap.put(1500, new DrawingColor(1, 0, 0));
		colorMap.put(Integer.MAX_VALUE, new DrawingColor(0.5f, 0, 0));
		this.context = context;
		this.application = application;
	}
	
	/**
	 * Sizes the grid with zeros, one per row-column pair, and builds the auxiliary arrays. It
	 * appends rather than replacing, so a second call doubles the list and leaves the index
	 * formula pointing at the first block.
	 */
	public void createValue() {
		for (int i = 0; i < getRowCount(); i++) {
			for (int j = 0; j < getColumnCount(); j++) {
				values.add(0);
			}
		}
		dwellDatas = new DwellData[getDwellCount()];
		for (int i = 0; i < getDwellCount(); i++) {
			// Dwell breakpoints follow engine-speed steps: 0, 500, 1000 and so on.
			dwellDatas[i] = new DwellData(i * this.scaleOfEngineSpeed());
		}

		voltDatas = new DwellData[getVoltCount()];
		for (int i = 0; i < getVoltCount(); i++) {
			// Voltage breakpoints start at 90 in steps of 5, while temperature and rate start at
			// -10 in steps of 5.
			voltDatas[i] = new DwellData(i * 5 + 90);
		}

		tempDatas = new CollectionData[getTempCount()];
		for (int i = 0; i < getTempCount(); i++) {
			tempDatas[i] = new CollectionData(i * 5 + -10);
		}

		rateDatas = new CollectionData[getRateCount()];
		for (int i = 0; i < getRateCount(); i++) {
			rateDatas[i] = new CollectionData(i * 5 + -10);
		}
	}

	@Override
	public void setInjection(int value, int throttlePosision, int engineSpeed) {
		// Physical inputs become grid steps by integer division. For example, throttle 52 and
		// speed 3250 give row (52-0)/5 = 10 and column (3250-0)/500 = 6, so values between steps
		// land on the lower cell.
		setValue(value, (throttlePosision - this.minThrottlePosition())
				/ this.scaleOfThrottlePosition(), (engineSpeed - this
				.minEngineSpeed()) / this.scaleOfEngineSpeed());
	}

	@Override
	public int getInjecton(int throttlePosision, int engineSpeed) {
		String value = getValue(
				(throttlePosision - this.minThrottlePosition())
						/ this.scaleOfThrottlePosition(),
				(engineSpeed - this.minEngineSpeed())
						/ this.scaleOfEngineSpeed()).toString();
		// getValue yields the empty literal for a disabled or unstored cell, and toString returns
		// that same string, so such cells read as 0.
		return value == "" ? 0 : Integer.valueOf(value);
	}

	@Override
	public int getInjectionWithIndex(int index) {
		// For example, device index 70 gives row 70/32 = 2 and column 70%32 = 6.
		int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;

		if (column >= getColumnCount()) {
			return 0;
		}
		String value = getValue(row, column).toString();
		int v = value == "" ? 0 : Integer.valueOf(value);
		// convert to device units
		int r = (int) (1 / UNIT_INJECTION_ON_DEVICE);
		return v * r;
	}

	@Override
	public void setInjectionWithIndex(int value, int index) {
		int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if (column >= getColumnCount()) {
			return;
		}
		// convert from device units
		setValue(value * UNIT_INJECTION_ON_DEVICE, row, column);
	}

	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	private int countOfThtottlePosision() {
		// With throttle 0..100 in steps of 5, this gives 21 rows.
		return (this.maxThrottlePosition() - this.minThrottlePosition())
				/ this.scaleOfThrottlePosition() + 1;
	}

	@Override
	public int getCount() {
		// The device slot count is 32 × 21 = 672, whatever the real column count.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	@Override
	public int maxInjection() {
		return this.application.getMaxInjectionSub();
	}

	@Override
	public int minInjection() {
		return this.application.getMinInjectionSub();
	}

	@Override
	public int maxEngineSpeed() {
		// The last column sits one step below the application's RPM limit. With a limit of 16000
		// the top speed is 15500, which gives 32 columns and fills every device slot.
		return this.application.maxEngineRPM() - this.scaleOfEngineSpeed();
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public int getAxisXMax() {
		return this.maxEngineSpeed();
	}

	@Override
	public int getAxisXMin() {
		return this.minEngineSpeed();
	}

	@Override
	public int getAxisYMax() {
		return this.maxInjection();
	}

	@Override
	public int getAxisYMin() {
		return this.minInjection();
	}

	@Override
	public int getAxisZMax() {
		return this.maxThrottlePosition();
	}

	@Override
	public int getAxisZMin() {
		return this.minThrottlePosition();
	}

	@Override
	public int getAxisXScaleForValue() {
		return this.scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue() {
		return this.scaleOfThrottlePosition();
	}

	@Override
	public int getY(int x, int z) {
		// The chart's x axis is engine speed and its z axis is throttle, so the arguments swap
		// into getInjecton's throttle-first order.
		return getInjecton(z, x);
	}

	@Override
	public String getAxisXName(int value) {
		// Labels show thousands of rpm, padded to width 2. For example, 6500 shows as " 6".
		return String.format("%1$2d", value / 1000);
	}

	@Override
	public String getAxisYName(int value) {
		return String.format("%-4d", value);
	}

	@Override
	public String getAxisZName(int value) {
		return String.format("%1$3d", value);
	}

	@Override
	public String getAxisXTitle() {
		return this.context.getResources().getString(
				R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle() {
		return this.context.getResources().getString(
				R.string.axis_name_injection_quantity);
	}

	@Override
	public String getAxisZTitle() {
		return this.context.getResources().getString(
				R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.add(listener);
	}

	@Override
	public void removeChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.remove(listener);
	}

	@Override
	public void noticeChanged() {
		for (Chart3DModelListener listener : chart3DModelListeners) {
			// Each listener receives its own event instance.
			listener.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	// TableModel Methods
	@Override
	public int getColumnCount() {
		// For example, a maximum of 15500 gives 15500/500 + 1 = 32 columns.
		return (this.maxEngineSpeed() - this.minEngineSpeed())
				/ this.scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (this.maxThrottlePosition() - this.minThrottlePosition())
				/ this.scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Display row 0 maps to storage row getRowCount()-1, the highest throttle. setValueAt
		// applies the same flip.
		return this.getValue(this.getRowCount() - rowIndex - 1, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		this.setValue(aValue, this.getRowCount() - rowIndex - 1,
				columnIndex);
	}

	@Override
	public Object adjustValue(Object value, int rowIndex, int columnIndex) {
		// Clamps numeric input into [minInjection, maxInjection]. Text that does not parse as an
		// integer is returned unchanged rather than rejected.
		try {
			Integer intValue = Integer.valueOf(value.toString());
			if (intValue > this.maxInjection()) {
				value = this.maxInjection();
			} else if (intValue < this.minInjection()) {
				value = this.minInjection();
			}
		} catch (Exception e) {
		}
		return value;
	}

	@Override
	public Object getColumnName(int index) {
		// Column names are the starting rpm of each step. For example, index 3 gives "1500".
		return (this.minEngineSpeed() + index
				* this.scaleOfEngineSpeed())
				+ "";
	}

	@Override
	public Object getRowName(int index) {
		// The row name undoes the display flip. Index 0 of 21 rows gives 5 × 20 = "100%".
		return (this.scaleOfThrottlePosition() * (this.getRowCount()
				- index - 1))
				+ "%";
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		 this.tableModelListeners.add(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		 this.tableModelListeners.remove(listener);
	}

	@Override
	public boolean isRunningAt(int row, int column) {
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos - " + row + "/"
				+ column + "/" + this.runningPosition + "/");
		if (this.runningPosition == null)
			return false;
		// The display row is converted back to a storage index so it can be compared with
		// runningPosition.
		int position = this.indexOf(this.getRowCount() - row - 1, column);
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos/index - " + row
				+ "/" + column + "/" + this.runningPosition + "/" + position);
		return position == this.runningPosition;
	}

	@Override
	public String validate(Object value) {
		// A null result means the input is acceptable. An empty or lone "-" entry passes, so
		// partial typing is not flagged. Anything unparsable or outside the injection range
		// returns the localized range message.
		if ("".equals(value))
			return null;
		if ("-".equals(value))
			return null;
		Integer intValue = null;
		try {
			if (value instanceof Integer) {
				intValue = (Integer) value;
			} else {
				intValue = Integer.valueOf(value.toString());
			}
		} catch (NumberFormatException e) {
		}

		if (intValue == null || intValue < this.minInjection()
				|| intValue > this.maxInjection()) {
			return this.context.getString(
					R.string.message_alert_outof_injection,
					this.minInjection(), this.maxInjection());
		}
		return null;
	}

	// ColorProvider

	@Override
	public Integer colorFor(int rowIndex, int columnIndex) {
		// Unparsable cells are coloured as 0. The colour scale uses the application's colour
		// range, which is separate from the editing range.
		Object value = this.getValueAt(rowIndex, columnIndex);
		Integer intValue = 0;
		try {
			intValue = Integer.valueOf(value.toString());
		} catch (Exception e) {
		}
		int min = this.application.getMinInjectionSubForColor();
		int max = this.application.getMaxInjectionSubForColor();
		return ColorUtilsFirePlus.valueToARGB(max, min,
				intValue, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
	}

	@Override
	public Integer activeCellColor(int rowIndex, int columnIndex) {
		Object value = this.getValueAt(rowIndex, columnIndex);
		int intValue = 0;
		try {
			intValue = Integer.valueOf(value.toString());
		} catch (NumberFormatException e) {
		}
		// The highlight depends only on the sign: zero and positive values get the blue tone, and
		// negatives get the red tone.
		if (intValue >= 0) {
			return Color.argb(255, 0, 51, 204);
		} else {
			return Color.argb(255, 204, 51, 0);
		}
	}
	@Override
	public DrawingColor colorForY(int y) {
		int min = this.application.getMinInjectionSubForColor();
		int max = this.application.getMaxInjectionSubForColor();
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, y,
				HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
		// Converts 0..255 channel values to the 0..1 floats that DrawingColor takes.
		return new DrawingColor((float) rgb[0] / (float) 255,
				(float) rgb[1] / (float) 255, (float) rgb[2] / (float) 255);
	}

	@Override
	public DrawingColor colorInvisibledForY(int y) {
		// Uses the same colour computation as colorForY.
		int min = this.application.getMinInjectionSubForColor();
		int max = this.application.getMaxInjectionSubForColor();
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, y,
				HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
		return new DrawingColor((float) rgb[0] / (float) 255,
				(float) rgb[1] / (float) 255, (float) rgb[2] / (float) 255);
	}

	/**
	 * Returns null only for indices past the top row or the last column. Negative steps still
	 * produce an index, and getValue's size check turns a negative index into an empty result.
	 */
	private Integer indexOf(int row, int column) {
		if (row >= this.getRowCount() || column >= this.getColumnCount()) {
			return null;
		}

		return this.getColumnCount() * row + column;
	}

	public Object getValue(int row, int column) {
		// A disabled cell reads as an empty string and ignores writes in setValue.
		if (!isCellEnable(row, column)) {
			return "";
		}

		Integer index = this.indexOf(row, column);
		if (index == null) {
			return "";
		}
		if (index >= 0 && index < this.values.size()) {
			Logger.v(LOG_TAG, "get value  = " + this.values.get(index)
					+ " at row/column = " + row + "/" + column + ",index = "
					+ index);
			return this.values.get(index);
		}
		return "";
	}

	public void setValue(Object value, int row, int column) {
		if (!isCellEnable(row, column)) {
			return;
		}

		Integer index = this.indexOf(row, column);
		if (index == null) {
			return;
		}
		int intValue = 0;
		try {
			// Parsing through Float accepts decimal text. "12.7" stores 12 and "-3.5" stores -3,
			// because intValue truncates toward zero. Unparsable input stores 0.
			Float floatValue = Float.valueOf(value.toString());
			intValue = floatValue.intValue();
		} catch (Exception e) {
		}
		this.values.set(index, intValue);
		// Listeners receive the flipped display row, as from setRunningAt and clearRunning.
		for (TableModelListener listener : this.tableModelListeners) {
			listener.tableChanged(new TableModelEvent(this, this.getRowCount() - row - 1, column));
		}
	}

	@Override
	public String toDisplayValue(int value) {
		return String.valueOf(value);
	}

	@Override
	public int fromDisplayValue(String value) {
		int i = 0;
		try {
			i = Integer.valueOf(value);
		} catch (Exception e) {
		}
		return i;
	}

	@Override
	public int getMaxValue() {
		return this.maxInjection();
	}

	public int indexWithEngnieSpeedAndTPS(int engineSpeed, int tps) {
		// Converts raw engine speed and throttle to a storage index without clamping. For example,
		// 3000 rpm at 50% gives getColumnCount() × 10 + 6.
		return this.indexOf(
				(tps - this.minThrottlePosition()) / this
						.scaleOfThrottlePosition(), (engineSpeed - this
						.minEngineSpeed())
						/ this.scaleOfEngineSpeed());
	}

	public int columnWithEngineSpeed(int engineSpeed) {
		int column = (engineSpeed - this.minEngineSpeed())
				/ this.scaleOfEngineSpeed();
		// Clamps only at the top end, so speeds past the last step use the last column.
		if (column >= this.getColumnCount()) {
			column = this.getColumnCount() - 1;
		}
		return column;
	}

	public int rowWithThrottlePosition(int tps) {
		return Math.min((tps - this.minThrottlePosition()) / this.scaleOfThrottlePosition(),
				this.getRowCount() - 1);
	}

	public void setRunningAt(int tps, int engineSpeed) {
		// Engine speed above the last column is clamped to the last column, and throttle above
		// the last row to the last row.
		int column = this.columnWithEngineSpeed(engineSpeed);
		int row = this.rowWithThrottlePosition(tps);
		int position = this.indexOf(row, column);
		// Listeners are notified only when the cell actually changes, which avoids repeated
		// redraws while the engine stays in one cell.
		if (this.runningPosition == null
				|| (position != this.runningPosition)) {
			int prevRow = 0;
			int prevColumn = 0;
			if (this.runningPosition != null) {
				int prevIndex = this.runningPosition;
				// Recovers the previous storage row and column so that cell can be redrawn without
				// its highlight.
				prevRow = prevIndex / this.getColumnCount();
				prevColumn = prevIndex
						% this.getColumnCount();
			}
			this.runningPosition = position;
			Logger.v(LOG_TAG, "setRunningAt row/column/index = "
					+ this.runningPosition + "/" + row + "/" + column);
			for (TableModelListener listener : this.tableModelListeners) {
				// Each listener gets one event for the new cell and one for the previous cell,
				// both with flipped display rows.
				listener.tableChanged(new TableModelEvent(this, this.getRowCount() - row -1, column));
				if (this.runningPosition != null) {
					listener.tableChanged(new TableModelEvent(this, this
							.getRowCount() - prevRow - 1, prevColumn));
				}
			}
		}
	}

	/**
	 * Drops the highlight and fires one event for the cell that held it. Calling it when nothing
	 * is running does nothing.
	 */
	public void clearRunning() {
		if (this.runningPosition != null) {
			int index = this.runningPosition;
			int row = index / this.getColumnCount();
			int column = index % this.getColumnCount();
			this.runningPosition = null;
			for (TableModelListener listener : this.tableModelListeners) {
				listener.tableChanged(new TableModelEvent(this, this
						.getRowCount() - row - 1, column));
			}
		}
	}

	protected String nowDateString() {
		return this.formatDate(new Date());
	}

	private String formatDate(Date date) {
		// A new formatter is made on each call, so no formatter instance is shared between
		// callers.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(date);
	}

	public DwellData[] getDwellDatas() {
		return dwellDatas;
	}

	public DwellData[] getVoltDatas() {
		return voltDatas;
	}

	public CollectionData[] getTempDatas() {
		return tempDatas;
	}

	public CollectionData[] getRateDatas() {
		return rateDatas;
	}

	@Override
	public int getDwellWithIndex(int index) {
		// Bounds against the column count and the dwell array length, which getDwellCount makes
		// empty by default.
		if (index >= getColumnCount() || index >= getDwellCount()) {
			return 0;
		}
		return dwellDatas[index].percent;
	}

	@Override
	public void setDwellWithIndex(int value, int index) {
		// Uses the same bounds as getDwellWithIndex, so with the default count of 0 every write is
		// ignored.
		if (index >= getColumnCount() || index >= getDwellCount()) {
			return;
		}
		dwellDatas[index].percent = value;
	}

	@Override
	public int getTempWithIndex(int index) {
		// Only the upper bound is checked. With getTempCount at 0 every read returns 0, and the
		// volt and rate accessors below behave the same way.
		if (index >= getTempCount()) {
			return 0;
		}
		return tempDatas[index].value;
	}

	@Override
	public void setTempWithIndex(int value, int index) {
		if (index >= getTempCount()) {
			return;
		}
		tempDatas[index].value = value;
	}

	@Override
	public int getVoltWithIndex(int index) {
		if (index >= getVoltCount()) {
			return 0;
		}
		return voltDatas[index].percent;
	}

	@Override
	public void setVoltWithIndex(int value, int index) {
		if (index >= getVoltCount()) {
			return;
		}
		voltDatas[index].percent = value;
	}

	@Override
	public int getRateWithIndex(int index) {
		if (index >= getRateCount()) {
			return 0;
		}
		return rateDatas[index].value;
	}

	@Override
	public void setRateWithIndex(int value, int index) {
		if (index >= getRateCount()) {
			return;
		}
		rateDatas[index].value = value;
	}

	/**
	 * The gate used by getValue and setValue. Returning true enables every cell.
	 */
	public Boolean isCellEnable(int row, int column) {
		return true;
	}

	protected String to4HexString(int value) {
		// The short cast keeps the low 16 bits, and %x prints a negative short as its unsigned
		// form. For example, -1 gives "FFFF" and 300 gives "012C".
		short shortValue = (short) value;
		return String.format("%1$04x", shortValue).toUpperCase();
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	@Override
	public int getAxisYScale() {
		return 500;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}



	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public int minEngineSpeed() {
		return 0;
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int maxThrottlePosition() {
		return 100;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}

	@Override
	public boolean hasRowHeader() {
		return true;
	}

	
	
	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}

	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public float pointAdjust() {
		return 1.0f;
	}

	@Override
	public String getInputTitle() {
		return "";
	}

	@Override
	public boolean hasTemp() {
		return false;
	}

	@Override
	public boolean hasVolt() {
		return false;
	}

	@Override
	public boolean hasRate() {
		return false;
	}

	@Override
	public int getVoltCount() {
		// With the counts at 0, createValue builds empty volt, temp, dwell and rate arrays.
		return 0;
	}

	@Override
	public int getTempCount() {
		return 0;
	}

	public int getDwellCount() {
		return 0;
	}

	@Override
	public int getRateCount() {
		return 0;
	}

	@Override
	public boolean hasDwell() {
		return false;
	}

	@Override
	public String getIncTitle() {
		return "";
	}

	@Override
	public String getDecTitle() {
		return "";
	}

	@Override
	public String getIncOrDecTitle() {
		return "";
	}
	
	@Override
	public int getRateMin() {
		return 0;
	}

	@Override
	public int getRateMax() {
		return 0;
	}

	@Override
	public boolean isYVisible(int x, int z) {
		return true;
	}

	@Override
	public float dwellPointAdjust() {
		return 1.0f;
	}

	@Override
	public float voltPointAdjust() {
		return 1.0f;
	}

	@Override
	public float tempPointAdjust() {
		return 1.0f;
	}

	@Override
	public float ratePointAdjust() {
		return 1.0f;
	}
	
}
