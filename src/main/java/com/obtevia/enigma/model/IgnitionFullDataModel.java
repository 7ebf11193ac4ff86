/*
 * Ignition map model for a two-bank device. It holds a 21-row by 32-column grid of values in
 * tenths: throttle 0–100% in 5% steps against engine speed 0–15500 rpm in 500 rpm steps. It also
 * holds dwell, temperature and a property header. The transfer methods split byte addresses into
 * blocks: map values below 0x0540, dwell to 0x0580, temperature to 0x0600, and the serialized
 * DeviceDataProperty to 0x0800, each number sent as four hex digits of a signed 16-bit value. The
 * prepare and after methods must bracket each transfer so the header bytes and the model fields
 * stay in step. The same grid feeds a table, whose row 0 is the highest throttle, and a 3D chart
 * with hue colours and idle-spark masking.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class IgnitionFullDataModel extends InjectionDataModel
							implements DeviceIOData {
	private final String LOG_TAG = "IgnitionFullDataModel";
	static final int MIN_INJECTION_FOR_COLOR = 0;
	static final int MAX_INJECTION_FOR_COLOR = 600;
	/**
	 * Hue start and hue span passed to ColorUtilsFirePlus for each colour this model builds.
	 */
	private static final int HUE_FOR_MIN = 240;
	private static final int HUE_WIDTH = 240;
	/**
	 * The device stores each throttle row as 32 values, the same as getColumnCount, which gives
	 * (15500 - 0) / 500 + 1 = 32.
	 */
	private final int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * Scale between device and model units; at 1 the multiplications and the (int)(1f/...) factors
	 * below leave values unchanged.
	 */
	private final float UNIT_INJECTION_ON_DEVICE = 1f;
	/**
	 * Holds the header (version, model name, type, title, comment, saved time) and its byte image
	 * for addresses 0x0600 up to 0x0800; the prepare and after methods move data between it and
	 * the model.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	
	private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Returned by getDataType and copied into the header before writing or verifying.
	 */
	private String dataType = "IGNITION";
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	private Context context;
	private BaseApplication application;
	/**
	 * Four significant digits with half-even rounding, used when getValueAt builds the shown
	 * value.
	 */
	MathContext _mathContext = new MathContext(4,RoundingMode.HALF_EVEN);
	/**
	 * US symbols keep '.' as the decimal separator on any device locale, which Float.valueOf
	 * relies on when colorFor and activeCellColor parse these strings back.
	 */
	DecimalFormat _format = new DecimalFormat("###0.0", new DecimalFormatSymbols(Locale.US));
	/**
	 * Divisor for toDisplayValue; an integer divided by 10 always has a finite decimal, so the
	 * exact divide never throws.
	 */
	BigDecimal ten = new BigDecimal("10.0");
	private Integer runningPosition;
	// 0 selects the main map
	private int targetMap = 0;

	private int countOfEngineSpeed(){
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	/**
	 * (100 - 0) / 5 + 1 = 21 throttle rows.
	 */
	private int countOfThtottlePosision(){
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}
	/**
	 * 32 x 21 = 672 map values; at two bytes each that is 1344 = 0x0540 bytes, exactly where the
	 * dwell block starts.
	 */
	public int getCount() {
		return countOfEngineSpeed() * countOfThtottlePosision();
	}
	/**
	 * Limits come from application settings in tenths of the shown unit; the table divides them by
	 * 10 for display.
	 */
	@Override
	public int maxInjection() {
		return application.getMaxIgnitionFull(); 
	}

	@Override
	public int minInjection(){
		return application.getMinIgnitionFull(); 
	}
	

	/**
	 * 16000 - 500 = 15500 rpm, the last of 32 columns starting at 0.
	 */
	@Override
	public int maxEngineSpeed(){
		return 16000 - scaleOfEngineSpeed();
	}
	
	/* InjectionDataModel override start */
	@Override
	public String getDataType() {
		return dataType;
	}

	// 3D Model Data start
	@Override
	public int getAxisXMax() {
		return maxEngineSpeed();
	}
	@Override
	public int getAxisXMin() {
		return minEngineSpeed();
	}
	@Override
	public int getAxisYMax() {
		return maxInjection();
	}
	@Override
	public int getAxisYMin() {
		return minInjection();
	}
	@Override
	public int getAxisZMax() {
		return maxThrottlePosition();
	}
	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}
	@Override
	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}
	@Override
	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}
	/**
	 * Passes z (throttle) first and x (engine speed) second to getInjecton.
	 */
	@Override
	public int getY(int x, int z){
		return getInjecton(z, x);
	}
	/**
	 * Engine speed is labelled in thousands, so 1500 gives " 1"; the Y label shows tenths with one
	 * decimal, so 255 gives "25.5".
	 */
	@Override
	public String getAxisXName(int value) {
		return String.format("%1$2d", value/1000);
	}
	@Override
	public String getAxisYName(int value) {
		return String.format("%1$-3.1f", Float.valueOf(value/10f));
	}
	@Override
	public String getAxisZName(int value) {
		return String.format("%1$3d", value);
	}
	@Override
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}
	@Override
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_ignition_quantity);
	}
	@Override
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.add(l);
	}
	@Override
	public void removeChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.remove(l);
	}
	/**
	 * Builds a fresh event for each listener. HashSet order is unspecified, and a listener that
	 * adds or removes listeners from its callback makes the iterator throw
	 * ConcurrentModificationException.
	 */
	@Override
	public void noticeChanged() {
		Iterator<Chart3DModelListener> i = chart3DModelListeners.iterator();
		while(i.hasNext()) {
			Chart3DModelListener l = i.next();
			Chart3DMOdelEvent e = new Chart3DMOdelEvent(this);
			l.chartModelChanged(e);
		}
	}

	/**
	 * Fields are set before createValue, so any override it reaches that reads application or
	 * context finds them assigned.
	 */
	public IgnitionFullDataModel(Context context, BaseApplication application) {
		super(context, application);
		this.context = context;
		this.application = application;
		createValue();
	}
	/**
	 * The index is a byte offset within the block and each value takes two bytes, so byte 6 maps
	 * to value 3. Out-of-range positions give -1, which to4HexString sends as FFFF.
	 */
	private Integer getValueWithIndex(int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getCount()) {
			return getInjectionWithIndex(realIndex);
		}
		return -1;
	}
	/**
	 * Same byte-to-value mapping over the 32 dwell values.
	 */
	private Integer getValue2WithIndex(int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getDwellCount()) {
			return getDwellWithIndex(realIndex);
		}
		return -1;
	}
	/**
	 * Same mapping over the 31 temperature values; the unit factor here is 1.
	 */
	private Integer getValue3WithIndex(int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getTempCount()) {
			return getTempWithIndex(realIndex) * (int)(1f/UNIT_INJECTION_ON_DEVICE);
		}
		return -1;
	}
	/**
	 * Re-serializes the header first so reads reflect the current fields. The offset is taken
	 * relative to 0x0600; size counts hex characters, so size / 2 bytes come back.
	 */
	private byte[] getByteValueWithOffset(int offset,int size){
		dataProperties.toBytes();
		int from = offset-getPropertyAddress();
		int length = size/2;
		return dataProperties.getBytes(from, length);
	}
	/**
	 * Writes past the 672 map values are dropped.
	 */
	private void setValueWithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getCount()) {
			setInjectionWithIndex(value,realIndex);
		}
	}
	private void setValue2WithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getDwellCount()) {
			setDwellWithIndex(value,realIndex);
		}
	}
	private void setValue3WithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getTempCount()) {
			setTempWithIndex((int)(value*UNIT_INJECTION_ON_DEVICE),realIndex);
		}
	}
	/**
	 * Unlike the getter, this does not call toBytes; the bytes become fields only in
	 * afterReadingFromDevice. The length passed on is half the size given.
	 */
	private void setByteValueWithOffset(byte[] data,int offset,int size){
		int from = offset-getPropertyAddress();
		int length = size/2;
		dataProperties.setBytes(data, from, length);
	}
	/**
	 * Positions past the map count as matching, so only real cells can fail a comparison.
	 */
	private boolean compareValueWithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getCount()) {
			if(getInjectionWithIndex(realIndex) != value) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Dwell and temperature comparisons follow the same rule over their own counts.
	 */
	private boolean compareValue2WithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getDwellCount()) {
			if(getDwellWithIndex(realIndex) != value) {
				return false;
			}
		}
		return true;
	}
	private boolean compareValue3WithIndex(Integer value,int index){
		int realIndex = index / 2;
		if(realIndex >= 0 && realIndex < getTempCount()) {
			if(getTempWithIndex(realIndex) * (int)(1f/UNIT_INJECTION_ON_DEVICE) != value) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads size / 2 header bytes as ISO-8859-1 and compares them to the text, ignoring case; an
	 * unsupported charset counts as a mismatch.
	 */
	private boolean compareByteValueWithOffset(String value,int offset,int size){
		boolean ret = true;
		int from = offset-getPropertyAddress();
		try {
			String received = new String(dataProperties.getBytes(from, size/2),"ISO8859_1");
			if(value.equalsIgnoreCase(received)) {
				ret = true;
			}else{
				ret = false;
			}
		} catch (UnsupportedEncodingException e) {
			ret  = false;
		}
		
		return ret;
	}
	
	

	/**
	 * Block starts are dwell at 0x0540, temperature at 0x0580 and header at 0x0600; 0x0800 is the
	 * upper bound of the header block.
	 */
	private Integer getDwellAddress(){
		return 0x0540;
	}
	private Integer getTempAddress(){
		return 0x0580;
	}
	private Integer getTwoBankOffset(){
		return 0x0800;
	}
	
	@Override
 	public void setTargetMap(int value) {
 		this.targetMap = value;
 	}
	@Override
	public int getTargetMap() {
		return this.targetMap;
	}
	@Override
	public Integer getPropertyAddress(){
		return 0x0600;
	}
	@Override
	public Integer getBankCount(){
		return 2;
	}

	/**
	 * Device memory base chosen by targetMap: 0 gives 0x6800, and any other value gives 0x9800.
	 */
	@Override
	public Integer getEEpromAddress() {
		return this.targetMap == 0 ? 0x6800 : 0x9800;
	}
	/**
	 * Size is in bytes and the result is size * 2 hex characters. Each loop step emits four
	 * characters for one two-byte value. For example, offset 0x0544 with size 4 becomes offset 4,
	 * and indexes 4 and 6 give dwell values 2 and 3. The final substring trims the two extra
	 * characters that an odd size produces.
	 */
	@Override
	public String getStringWithOffset(int offset,int size) {
		StringBuffer sb = new StringBuffer();
		if(offset < getDwellAddress()) {
			for(int i = 0; i < size * 2; i += 4) {
				sb.append(to4HexString(getValueWithIndex(i/2 + offset)));
			}
		}else if(offset >= getDwellAddress() && offset < getTempAddress()){
			offset = offset - getDwellAddress();
			for(int i = 0; i < size * 2; i += 4) {
				sb.append(to4HexString(getValue2WithIndex(i/2 + offset)));
			}
		}else if(offset >= getTempAddress() && offset < getPropertyAddress()){
			offset = offset - getTempAddress();
			for(int i = 0; i < size * 2; i += 4) {
				sb.append(to4HexString(getValue3WithIndex(i/2 + offset)));
			}
		}else if(offset >= getPropertyAddress() && offset < getTwoBankOffset()){
			try {
				sb.append(new String(getByteValueWithOffset(offset,size*2),"ISO8859_1"));
			} catch (UnsupportedEncodingException e) {
				for(int i = 0;i < size;i++){
					sb.append(new String(" "));
				}
			}
		}else{
			// Addresses from 0x0800 up read as FFFF for each value.
			for(int i = 0; i < size * 2; i += 4) {
				sb.append(to4HexString(-1));
			}
		}

		return sb.substring(0,size * 2);
	}
	/**
	 * Reverses getStringWithOffset: each four hex characters become one signed value, written to
	 * the block the offset falls in. The first malformed group returns false, and values before it
	 * stay written. Offsets from 0x0800 up are accepted without change.
	 */
	@Override
	public boolean setStringWithOffset(String data, int offset) {
		if(offset < getDwellAddress()) {
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					setValueWithIndex(value, offset + i/2);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getDwellAddress() && offset < getTempAddress()){
			offset = offset - getDwellAddress();
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					setValue2WithIndex(value, offset + i/2);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getTempAddress() && offset < getPropertyAddress()){
			offset = offset - getTempAddress();
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					setValue3WithIndex(value, offset + i/2);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getPropertyAddress() && offset < getTwoBankOffset()){
			try {
				// Each character below 256 becomes one byte under ISO-8859-1;
				// setByteValueWithOffset is given half the character count as its length.
				byte[] bytes = data.getBytes("ISO8859_1");
				setByteValueWithOffset(bytes,offset,data.length());
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			
		}
		return true;
	}
	/**
	 * Checks device data against the model value by value, using the same address split; any
	 * mismatch or bad hex returns false. The header block is compared only when isComment is set.
	 * Otherwise the header block passes, as do addresses from 0x0800 up.
	 */
	@Override
	public boolean compareStringWithOffset(String data, int offset, boolean isComment) {

		if(offset < getDwellAddress()) {
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					if(!compareValueWithIndex(value, offset + i/2)){
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getDwellAddress() && offset < getTempAddress()){
			offset = offset - getDwellAddress();
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					if(!compareValue2WithIndex(value, offset + i/2)){
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getTempAddress() && offset < getPropertyAddress()){
			offset = offset - getTempAddress();
			for(int i = 0; i < data.length(); i += 4) {
				try {
					int value = intValueFrom4HexString(data, i);
					if(!compareValue3WithIndex(value, offset + i/2)){
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}else if(offset >= getPropertyAddress() && offset < getTwoBankOffset() && isComment){
			if(!compareByteValueWithOffset(data,offset,data.length())){
				return false;
			}
		}
		return true;
	}


	/**
	 * Call before sending: copies the model header into the properties, stamps the current time
	 * and serializes.
	 */
	@Override
	public void prepareWritingToDevice(){
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}
	/**
	 * Keeps the stored saved time instead of the clock, so the bytes match those written earlier
	 * and afterVerifyingFromDevice can compare them.
	 */
	@Override
	public void prepareVerifyingToDevice(){
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}

	/**
	 * Call after all header bytes have arrived through setStringWithOffset: parses them and copies
	 * each field into the model.
	 */
	@Override
	public void afterReadingFromDevice() {
		DeviceDataProperty p = dataProperties;
		p.fromBytes();
		setVersion(p.version);
		setModelName(p.modelName);
		setDataType(p.dataType);
		setTitle(p.title);
		setComment(p.comment);
		setSavedTime(p.savedTime);
	}

	/**
	 * Parses the received bytes and checks the fields in order: version, model name, type, title,
	 * comment, saved time. The first mismatch is logged and returns false.
	 */
	@Override
	public boolean  afterVerifyingFromDevice() {
		DeviceDataProperty p = dataProperties;
		p.fromBytes();
		if(!getVersion().equals(p.version)) {
			Logger.e(LOG_TAG,"Version get = " + getVersion() + " receive = " + p.version);
			return false;
		}
		
		if(!getModelName().equals(p.modelName)) {
			Logger.e(LOG_TAG,"modelName get = " + getModelName() + " receive = " + p.modelName);
			return false;
		}
		if(!getDataType().equals(p.dataType)) {
			Logger.e(LOG_TAG,"DataType get = " + getDataType() + " receive = " + p.dataType);
			return false;
		}
		
		if(!getTitle().equals(p.title)) {
			Logger.e(LOG_TAG,"Title get = " + getTitle() + " receive = " + p.title);
			return false;
		}
		if(!getComment().equals(p.comment)) {
			Logger.e(LOG_TAG,"Comment get = " + getComment() + " receive = " + p.comment);
			return false;
		}
		if(!getSavedTime().equals(p.savedTime)) {
			Logger.e(LOG_TAG,"SavedTime get = " + getSavedTime() + " receive = " + p.savedTime);
			return false;
		}
		
		return true;
	}

	/**
	 * Reflects whichever of prepare or fromBytes last filled the properties.
	 */
	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	/**
	 * The index counts row-major in device layout, so 70 gives row 2, column 6. Columns at or past
	 * getColumnCount read as 0, and with 32 columns none are. Stored values are parsed through
	 * their string form.
	 */
	@Override
	public int getInjectionWithIndex(int index) {
		int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;

		if(column >= getColumnCount()) return 0;

		String ret = getValue(row, column).toString();
		if(ret == "") return 0;

		return Integer.valueOf(ret) * (int)(1f/UNIT_INJECTION_ON_DEVICE);
	}

	/**
	 * Same row and column split; out-of-range columns are dropped.
	 */
	@Override
	public void setInjectionWithIndex(int value, int index) {
		int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if(column >= getColumnCount()) return;

		setValue((float)value*UNIT_INJECTION_ON_DEVICE, row, column);

	}
	/**
	 * One dwell value per engine-speed column, 32 in all.
	 */
	@Override
	public int getDwellCount() {
		return countOfEngineSpeed();
	}

	/* InjectionDataModel override end */

	@Override
	public int getColumnCount(){
		return (maxEngineSpeed() - minEngineSpeed())/ scaleOfEngineSpeed() + 1;
	}
	@Override
	public int getRowCount(){
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}

	/* Used by Table */
	@Override
	public Object adjustValue(Object target,int row,int column) {
		// Compares in tenths: input 70.0 becomes 700, and if that is above maxInjection it returns
		// maxInjection / 10 as a Float. In-range or unparseable input comes back unchanged.
		int newValue;
		Object ret = target;
		try {
			newValue = (int)(Float.valueOf(target.toString()) * 10f);
			if(newValue > maxInjection()) {
				ret = (maxInjection()/10f);
			}else if(newValue < minInjection()) {
				ret = (minInjection()/10f);
			}
		}catch(Exception e) {
			ret = target;
		}
		return ret;
	}
	/**
	 * Column 3 gives 0 + 3 x 500 = "1500".
	 */
	@Override
	public Object getColumnName(int column) {
		return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
	}
	/**
	 * Rows are listed top-down from the highest throttle: row 0 is "100%" and row 20 is "0%".
	 */
	@Override
	public Object getRowName(int row) {
		return "" + scaleOfThrottlePosition() * (getRowCount() - row - 1) + "%";
	}
	/**
	 * Reads the reversed data row and shows tenths: 255 becomes 25.5, rounded to four significant
	 * digits and formatted with one decimal.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		float v = ((Integer)getValue(getRowCount() - row - 1, column)).floatValue()/10f;
		BigDecimal b = new BigDecimal(v,_mathContext);
		return _format.format(b);
	}
	/**
	 * Truncates the parsed tenths toward zero and writes to the reversed row; non-numeric input
	 * throws NumberFormatException.
	 */
	@Override
	public void setValueAt(Object target, int row, int column) {
		setValue((int)(Float.valueOf(target.toString()) * 10f), getRowCount() - row - 1, column);
	}
	/**
	 * 253 / 10.0 = 25.3, formatted as "25.3".
	 */
	@Override
	public String toDisplayValue(int injection) {
		BigDecimal value = new BigDecimal(injection);
		return _format.format(value.divide(ten));
	}
	/**
	 * "25.3" gives 253; unparseable input gives 0.
	 */
	@Override
	public int fromDisplayValue(String newValue) {
		int ret = 0;
		try {
			ret = (int)(Float.valueOf(newValue) * 10f);
		}catch(Exception e) {
			ret = 0;
		}
		return ret;
	}
	@Override
	public int getMaxValue() {
		return maxInjection();
	}
	/* Used by Table end */

	/* Used by Menu and Title */
	@Override
	public String getIncOrDecTitle() {
		return context.getResources().getString(R.string.title_inc_or_dec_ignitionFull);
	}
	@Override
	public String getIncTitle() {
		return context.getResources().getString(R.string.action_inc_ignitionFull);
	}
	@Override
	public String getDecTitle() {
		return context.getResources().getString(R.string.action_dec_ignitionFull);
	}
	@Override
	public String getInputTitle() {
		return context.getResources().getString(R.string.action_input_ignitionFull);
	}
	/* Used by Menu and Title end*/

	/* Used by inputDialog */
	@Override
	public String validate(Object value) {
		// Empty text and a lone minus return null, the accepted result.
		if("".equals(value)) return null;
		if("-".equals(value)) return null;
		// Unparseable text leaves i null and falls through to the range message. Its bounds use
		// integer division, so a limit of 455 shows as 45.
		Number i = null;
		try {
			if(value instanceof Float) {
				i = (Float)value;
			}else{
				i = Float.valueOf(value.toString());
			}
		}catch (NumberFormatException ne) {
			//Validation should be OK.
		}if(i != null &&
				i.floatValue()*10f >= (float)minInjection() && i.floatValue()*10f <= (float)maxInjection()) {
			return null; 
		}
		return context.getString(R.string.message_alert_outof_injection,(minInjection()/10),(maxInjection()/10));
	}
	/* Used by inputDialog end */

	@Override
	public Integer colorFor(int row,int column) {
		// Colour comes from the shown value turned back into tenths, placed on the application's
		// colour range.
		Object value = getValueAt(row, column);
		Integer aValue = 0;
		try {
			aValue = (int)(Float.valueOf(value.toString()) * 10f);
		} catch (Exception e) {
			aValue = 0;
		}
		int min = application.getMinIgnitionFullForColor();
		int ret = ColorUtilsFirePlus.valueToARGB(
				application.getMaxIgnitionFullForColor(), min, 
				aValue, 
				HUE_FOR_MIN, HUE_WIDTH);
		// Subtracting Integer.MIN_VALUE flips bit 31, the top alpha bit, so cells outside the
		// idle-spark areas drop from alpha 0xFF to 0x7F. The shown row is turned back into a data
		// row first.
		return ret - ((isCellVisible(this.getRowCount() - 1 -row, column))?0:Integer.MIN_VALUE);
	}
	@Override
	public Integer activeCellColor(int row, int column) {
		// Only the sign matters: zero or above is blue and below zero is orange-red. A failed
		// parse keeps 0 and so gives blue.
		Object value = getValueAt(row, column);
		Integer aValue = 0;
		try {
			aValue = (int) (Float.valueOf(value.toString()) * 10f);
		} catch (NumberFormatException ne) {}
		int ret = 0;
		if (aValue >= 0) {
			ret = Color.argb(0xff, 00, 0x33, 0xcc);
		} else {
			ret = Color.argb(0xff, 0xcc, 0x33, 00);
		}
		return ret;
	}
	/**
	 * Scales components from 0–255 to 0–1 floats for DrawingColor.
	 */
	@Override
	public DrawingColor colorForY(int value) {
		int min = application.getMinIgnitionFullForColor();
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(application.getMaxIgnitionFullForColor(), min, value, HUE_FOR_MIN, HUE_WIDTH);
		return new DrawingColor((float)rgb[0]/255f,(float)rgb[1]/255f,(float)rgb[2]/255f);
	}

	/**
	 * Row-major index over the model grid, or null past the last row or column.
	 */
	private Integer indexOf(int row, int column) {
		if(row >= this.getRowCount() || column >= this.getColumnCount()) {
			return null;
		}
		return getColumnCount() * row + column;
	}

	/**
	 * Takes cell indices in data order, where row 0 is 0% throttle. When the idle-spark display is
	 * off, every cell is visible. Otherwise the bounds become indices by integer division:
	 * 1000–2000 rpm gives columns 2–4 and 0–10% gives rows 0–2. A cell inside either inclusive
	 * rectangle is visible.
	 */
	private Boolean isCellVisible(int row, int column) {
		boolean visible = true;		
		if (!this.application.showIdleSparkMap()) return visible;
		int startRpm1 = this.application.getSparkStartRpm1() / scaleOfEngineSpeed();
		int finishRpm1 = this.application.getSparkFinishRpm1() / scaleOfEngineSpeed();
		int startTps1 = this.application.getSparkStartTps1() / scaleOfThrottlePosition();
		int finishTps1 = this.application.getSparkFinishTps1() / scaleOfThrottlePosition();
		int startRpm2 = this.application.getSparkStartRpm2() / scaleOfEngineSpeed();
		int finishRpm2 = this.application.getSparkFinishRpm2() / scaleOfEngineSpeed();
		int startTps2 = this.application.getSparkStartTps2() / scaleOfThrottlePosition();
		int finishTps2 = this.application.getSparkFinishTps2() / scaleOfThrottlePosition();
		if (row >= startTps1 && row <= finishTps1
				&& column >= startRpm1 && column <= finishRpm1) {
			return visible;
		} else if (row >= startTps2 && row <= finishTps2
				&& column>= startRpm2 && column <= finishRpm2) {
			return visible;
		}
		visible = false;
		return visible;
	}

	/**
	 * Same two rectangles, tested in raw rpm and throttle units instead of cell indices.
	 */
	@Override
	public boolean isYVisible(int rpm, int tps) {
		boolean visible = true;

		if (!this.application.showIdleSparkMap()) return visible;
		if (rpm >= this.application.getSparkStartRpm1()
				&& rpm <= this.application.getSparkFinishRpm1()
				&& tps >= this.application.getSparkStartTps1()
				&& tps <= this.application.getSparkFinishTps1()) {
			return visible;
		} else if (rpm >= this.application.getSparkStartRpm2()
				&& rpm <= this.application.getSparkFinishRpm2()
				&& tps >= this.application.getSparkStartTps2()
				&& tps <= this.application.getSparkFinishTps2()) {
			return visible;
		}
		visible = false;
		return visible;
	}

	/**
	 * Passes alpha 153 to the colour helper; only the first three components reach DrawingColor.
	 */
	@Override
	public DrawingColor colorInvisibledForY(int value) {
		int min = application.getMinIgnitionFullForColor();
		int alpha = 153; 
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(application.getMaxIgnitionFullForColor(), min, value, HUE_FOR_MIN, HUE_WIDTH,alpha);
		return new DrawingColor((float)rgb[0]/255f,(float)rgb[1]/255f,(float)rgb[2]/255f);
	}


	/**
	 * The short cast keeps negatives within 16 bits: -1 gives "FFFF" and 300 gives "012C".
	 */
	@Override
	protected String to4HexString(int value){
		return String.format("%1$04x", (short)value).toUpperCase();
	}

	/**
	 * Inverse of to4HexString: values of 0x8000 and above are read as negative, so "FF38" gives
	 * -200.
	 */
	private Integer intValueFrom4HexString(String value, int offset) throws NumberFormatException {
		int ret = Integer.valueOf(value.substring(offset,offset + 4), 16);
		if(ret >= 32768) ret = (short)ret;
		return ret;
	}
	/**
	 * Temperature, dwell and map values each carry one implied decimal, a factor of 10.
	 */
	@Override
	public float tempPointAdjust() {
		return 10f;
	}
	@Override
	public float dwellPointAdjust() {
		return 10f;
	}
	@Override
	public boolean hasDwell() {
		return true;
	}
	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}
	@Override
	public int getAxisXScale() {
		return 1000;
	}
	@Override
	public int getAxisYScale() {
		return 20;
	}
	@Override
	public int getAxisZScale() {
		return 20;
	}
	/**
	 * 31 temperature values take 62 bytes from 0x0580, inside the block that ends at 0x0600.
	 */
	@Override
	public int getTempCount() {
		return 31;
	}
	@Override
	public float pointAdjust() {
		return 10f;
	}
	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}
	@Override
	public boolean hasTemp() {
		return true;
	}
	@Override
	public boolean hasTwoMap() {
		return true;
	}
	/**
	 * Grid steps of 500 rpm per column and 5% throttle per row set the counts, names and labels
	 * above.
	 */
	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}
	@Override
	public int maxThrottlePosition() {
		return 100;
	}
	@Override
	public int minEngineSpeed() {
		return 0;
	}
	@Override
	public int minThrottlePosition() {
		return 0;
	}
}
