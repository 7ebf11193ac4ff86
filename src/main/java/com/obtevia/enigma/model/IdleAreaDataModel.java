/*
 * Presents the idle-area injection map as a 21-by-32 table and as a 3D chart, and maps it to and
 * from a device memory image addressed in bytes. getStringWithOffset, setStringWithOffset and
 * compareStringWithOffset pick a region by address: injection words below 0x0540, then volt,
 * temperature and rate words, then the property block from 0x0600 up to 0x0800; any other address
 * reads as FFFF and is ignored on write. Table cells hold device words multiplied by 0.5, so reads
 * double a cell and writes halve a device word, and each word travels as four signed hex digits.
 * The property block goes through dataProperties: a prepare method serializes it before a
 * transfer, and an after method parses it back. Cells inside two rpm/throttle rectangles from the
 * application settings count as enabled and are colored by value; the rest draw black.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdleAreaDataModel extends InjectionDataModel implements DeviceIOData
{
	private final String LOG_TAG = "IdleAreaDataModel";
	/**
	 * Device words per throttle row; injection index i maps to row i / 32 and column i % 32.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * Table units per device word. (int)(1 / 0.5) gives the factor 2 used wherever a table value
	 * becomes a device word, and writes multiply by 0.5 to go back.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;
	private int NUM_THOROTTLE_PER_COLUMN_ON_DEVICE = 21;
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private List<Integer> values = new ArrayList<Integer>();
	/**
	 * Holds the header fields and their byte image for the property region at 0x0600; toBytes and
	 * fromBytes convert between the two forms.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	/**
	 * Returned by getDataType, so this is the type that prepareWritingToDevice puts into the
	 * property block.
	 */
	private String dataType = "ADJUST";
	private String dataType_SemiFull = "SUB";
	/**
	 * Stays 0, because setTargetMap ignores its argument.
	 */
	private int targetMap = 0;
	/**
	 * HashSets, so adding the same listener twice registers it once and noticeChanged calls it
	 * once.
	 */
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	private BaseApplication application;
	
    /**
     * Hue span and starting hue passed to ColorUtilsFirePlus for both the table cell colors and
     * the 3D surface colors.
     */
    private static final int HUE_WIDTH = 240;
    private static final int HUE_FOR_MIN = 240;
    private Context context;

	/**
	 * application and context are assigned after super returns and before createValue, so
	 * createValue runs with both set.
	 */
	public IdleAreaDataModel(Context context, BaseApplication application)
	{
		super(context, application);
		this.application = application;
		this.context = context;
		createValue();
	}
	
	private int countOfEngineSpeed()
	{
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	private int countOfThtottlePosision()
	{
		int scale = scaleOfThrottlePosition();
		// (100 - 0) / 5 + 1 = 21 throttle steps, the same formula as getRowCount.
		return (maxThrottlePosition() - minThrottlePosition())/scale + 1;
	}
	
	@Override
	public int getCount()
	{
		// 32 × 21 = 672 injection words, which fill exactly the 0x0540 bytes below the volt
		// region.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	@Override
	public int maxInjection()
	{
		return application.getMaxInjectionSub();
	}

	@Override
	public int minInjection()
	{
		return application.getMinInjectionSub();
	}
	
	@Override
	public int maxEngineSpeed()
	{
		// 8000 - 250 = 7750, so the 250 rpm columns run from 0 to 7750 and number 32.
		return 8000 - scaleOfEngineSpeed();
	}

	@Override
	public String getDataType()
	{
		return dataType;
	}

	@Override
	public int getAxisXMax()
	{
		return maxEngineSpeed();
	}

	@Override
	public int getAxisXMin()
	{
		return minEngineSpeed();
	}

	@Override
	public int getAxisYMax()
	{
		return maxInjection();
	}

	@Override
	public int getAxisYMin()
	{
		return minInjection();
	}

	@Override
	public int getAxisZMax()
	{
		return maxThrottlePosition();
	}

	@Override
	public int getAxisZMin()
	{
		return minThrottlePosition();
	}

	@Override
	public int getAxisXScaleForValue()
	{
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue()
	{
		return scaleOfThrottlePosition();
	}

	@Override
	public int getY(int x, int z)
	{
		// Passes z (throttle) before x (rpm) to getInjecton.
		return getInjecton(z, x);
	}

	@Override
	public String getAxisXName(int x)
	{
		// Shows thousands of rpm, right-aligned in two places: 7750 gives " 7".
		return String.format("%1$2d", x/1000);
	}

	@Override
	public String getAxisYName(int y)
	{
		return String.format("%-4d",y);
	}

	@Override
	public String getAxisZName(int z)
	{
		return String.format("%1$3d",z);
	}
	
	@Override
	public String getAxisXTitle()
	{
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle()
	{
		return context.getResources().getString(R.string.axis_name_injection_quantity);
	}

	@Override
	public String getAxisZTitle()
	{
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener listener)
	{
		chart3DModelListeners.add(listener);
	}

	@Override
	public void removeChart3DModelListener(Chart3DModelListener listener)
	{
		chart3DModelListeners.remove(listener);
	}

	@Override
	public void noticeChanged()
	{
		for(Chart3DModelListener l : chart3DModelListeners) {
			// Each listener gets its own event instance.
			l.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}
	
	private Integer getValueWithIndex(int index) {
		// Byte address to word index: bytes 0x0010 and 0x0011 both map to word 8. Indices outside
		// the table read as -1, which to4HexString renders as FFFF.
		index = index / 2;
		if( index >= 0 && index < getCount() )
			return getInjectionWithIndex(index);
		else
			return -1;
	}
	
	private Integer getValue2WithIndex(int index) {
		index = index / 2;
		if( index >= 0 && index < getVoltCount() ) {
			// Scaled by 2 like injection words; the 64-byte volt region holds 32 words, but only
			// indices 0 to 15 are real and the rest return -1.
			return getVoltWithIndex(index) * (int)(1 / UNIT_INJECTION_ON_DEVICE);
		} else
			return -1;
	}
	
	private Integer getValue3WithIndex(int index) {
		index = index / 2;
		if( index >= 0 && index < getTempCount() ) {
			// 31 temperature words sit in a 32-word region, so the last word reads as -1.
			return getTempWithIndex(index) * (int)(1 / UNIT_INJECTION_ON_DEVICE);
		} else
			return -1;
	}
	
	private Integer getValue4WithIndex(int index) {
		index = index / 2;
		if( index >= 0 && index < getRateCount() ) {
			// Rate words are not scaled; only index 0 exists, and the other 31 words of the region
			// read as -1.
			return getRateWithIndex(index);
		} else
			return -1;
	}
	
	private byte[] getByteValueWithOffset(int address,int length) {
		// Re-serializes the header fields first, so reads reflect the current fields rather than
		// the bytes last received.
		dataProperties.toBytes();
		int offset = address - getPropertyAddress();
		// length arrives doubled from getStringWithOffset and is halved here.
		return dataProperties.getBytes( offset, length / 2);
	}
	
	private void setValueWithIndex(Integer value, int index) {
		// Indices past the table are dropped without any report.
		index = index / 2;
		if( index >= 0 && index < getCount() )
			setInjectionWithIndex(value, index);
	}
	
	private void setValue2WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getVoltCount() ) {
			// Device word back to table units: 20 becomes 10, and an odd word such as 21 truncates
			// to 10 through the int cast.
			int x = (int)(value * UNIT_INJECTION_ON_DEVICE);
			setVoltWithIndex( x, index);
		}
	}
	
	private void setValue3WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getTempCount() ) {
			int x = (int)(value * UNIT_INJECTION_ON_DEVICE);
			setTempWithIndex( x, index);
		}
	}

	private void setValue4WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getRateCount() ) {
			setRateWithIndex( value, index);
		}
	}

	private void setByteValueWithOffset(byte[] bytes, int address, int length) {
		int offset = address - getPropertyAddress();
		// The length is halved before it reaches dataProperties, as in getByteValueWithOffset.
		dataProperties.setBytes(bytes, offset, length / 2);
	}
	
	private boolean compareValueWithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getCount() ) {
			// Uses the raw cell text, so an empty cell, or a column beyond the table, counts as
			// matching any device word.
			String x = getInjectionWithIndexAt(index);
			if( "".equals(x))
				return true;
			Integer a = Integer.valueOf(x).intValue();
			// Example: cell "10" matches device word 20, sent as 0014.
			int b = a * (int)(1 / UNIT_INJECTION_ON_DEVICE);
			if(b != value)
				return false;
		}
		// Indices outside the table always match, so the FFFF padding is never checked.
		return true;
	}
	
	private boolean compareValue2WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getVoltCount() ) {
			int x = getVoltWithIndex(index);
			if (x * (int) (1 / UNIT_INJECTION_ON_DEVICE) == value.intValue())
				return true;
			else
				return false;
		}
		// Volt indices 16 and above are padding and always match.
		return true;
	}

	private boolean compareValue3WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getTempCount() ) {
			int x = getTempWithIndex(index);
			if (x * (int) (1 / UNIT_INJECTION_ON_DEVICE) == value.intValue()) {
				return true;
			} else
				return false;
		}
		return true;
	}
	
	private boolean compareValue4WithIndex(Integer value, int index) {
		index = index / 2;
		if( index >= 0 && index < getRateCount() ) {
			int x = getRateWithIndex(index);
			if (x == value.intValue()) {
				return true;
			} else
				return false;
		}
		return true;
	}

	private boolean compareByteValueWithOffset(String str, int address, int length) {
		int offset = address - getPropertyAddress();
		String received = "";
		try {
			// Does not call toBytes itself; it compares against the bytes dataProperties currently
			// holds, such as those from the toBytes in prepareVerifyingToDevice. Letter case is
			// ignored.
			received = new String(dataProperties.getBytes( offset, length / 2), "ISO8859_1");
			if(!str.equalsIgnoreCase(received))
				return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Start of the 32-word volt region. The temperature region starts 0x40 bytes later, and the
	 * rate region 0x40 bytes after that.
	 */
	private Integer getVoltAddress() {
		return 0x0540;
	}
	
	private Integer getTempAddress() {
		return 0x0580;
	}
	
	private Integer getRateAddress() {
		return 0x05C0;
	}
	
	// ２つ目のマップ
	private Integer getTwoBankOffset() {
		return 0x0800;
	}
	@Override
	public void setTargetMap(int map) {
		// The argument is ignored and the map stays 0.
		targetMap = 0;
	}
	
	@Override
	public int getTargetMap() {
		return targetMap;
	}

	@Override
	public Integer getPropertyAddress()
	{
		return 0x0600;
	}
	
	@Override
	public Integer getBankCount()
	{
		return 1 + 1;
	}

	@Override
	public Integer getEEpromAddress()
	{
		return 0x2800;
	}

	@Override
	public String getStringWithOffset(int address, int length)
	{
		StringBuffer buff = new StringBuffer();
		// length is in bytes and each word takes four hex digits, so the loop emits length / 2
		// words: address 0x0010 with length 4 reads words 8 and 9 as eight characters.
		if( address < getVoltAddress() ) {
			for(int i=0;i<length*2;i+=4) {
				int v = getValueWithIndex(address + i / 2);
				buff.append(to4HexString(v));
			}
		} else if( address >= getVoltAddress() && address < getTempAddress() && hasVolt() ) {
			int x = (address - getVoltAddress());
			for(int i=0;i<length*2;i+=4) {
				int v = getValue2WithIndex(x + i /2 );
				buff.append(to4HexString(v));
			}
		} else if( address >= getTempAddress() && address < getRateAddress() && hasTemp() ) {
			int x = (address - getTempAddress());
			for(int i=0;i<length*2;i+=4) {
				int v = getValue3WithIndex( x + i/2);
				buff.append(to4HexString(v));
			}
		} else if( address >= getRateAddress() && address < getPropertyAddress() && hasRate() ) {
			int x = (address - getRateAddress());
			for(int i=0;i<length*2;i+=4) {
				int v = getValue4WithIndex( x + i/2);
				buff.append(to4HexString(v));
			}
		} else if( address >= getPropertyAddress() && address < getTwoBankOffset() ) {
			try {
				String s = new String( getByteValueWithOffset(address, length * 2), "ISO8859_1");
				buff.append(s);
			} catch (UnsupportedEncodingException e) {
				for(int i =0;i<length;i++) {
					buff.append(new String(" "));
				}
			}
		} else {
			// Any other address yields FFFF for each word.
			for(int i=0;i<length*2;i+=4)
				buff.append(to4HexString(-1));
		}
		// Trims the result to exactly length * 2 characters.
		return buff.substring(0, length * 2);
	}
	
	@Override
	public boolean setStringWithOffset(String str, int address)
	{
		if( address < getVoltAddress() ) {
			// str is read in groups of four hex digits. A trailing group shorter than four
			// characters makes substring throw, and that exception is not caught here. A bad digit
			// returns false after the earlier words have already been stored.
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					setValueWithIndex(value,address + i/2);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else if( address >= getVoltAddress() && address < getTempAddress() && hasVolt() ) {
			int x = (address - getVoltAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					setValue2WithIndex(value, x + i /2 );
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else if( address >= getTempAddress() && address < getRateAddress() && hasTemp() ) {
			int x = (address - getTempAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					setValue3WithIndex(value, x + i /2 );
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else if( address >= getTempAddress() && address < getPropertyAddress() && hasRate() ) {
			int x = (address - getRateAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					setValue4WithIndex(value, x + i /2 );
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else if( address >= getPropertyAddress() && address < getTwoBankOffset() ) {
			try {
				// Property text is stored byte for byte as ISO-8859-1 characters.
				byte[] bytes = str.getBytes("ISO8859_1");
				setByteValueWithOffset( bytes, address, str.length());
			} catch (UnsupportedEncodingException e) {
				return false;
			}
		}
		// Addresses outside every region are accepted and ignored, and the call still returns
		// true.
		return true;
	}
	
	/**
	 * The checks stop at the first mismatch. The property text is compared only when
	 * compareProperty is set, otherwise that region always passes.
	 */
	@Override
	public boolean compareStringWithOffset(String str, int address, boolean compareProperty)
	{
		// Each branch uses the same address ranges as setStringWithOffset, but only reads the
		// model.
		if( address < getVoltAddress() ) {
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					if(! compareValueWithIndex(value,address + i/2 ))
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
		} else if( address >= getVoltAddress() && address < getTempAddress() && hasVolt() ) {
			int x = (address - getVoltAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					if(! compareValue2WithIndex(value,x + i/2 ))
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
		} else if( address >= getTempAddress() && address < getRateAddress() && hasTemp() ) {
			int x = (address - getTempAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					if(! compareValue3WithIndex(value,x + i/2 ))
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
		} else if( address >= getRateAddress() && address < getPropertyAddress() && hasRate() ) {
			int x = (address - getRateAddress());
			for(int i=0;i<str.length();i+=4) {
				try {
					Integer value = intValueFrom4HexString(str, i);
					if(! compareValue4WithIndex(value, x + i/2 ))
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
		} else if( address >= getPropertyAddress() && address < getTwoBankOffset() ) {
			if(compareProperty) {
				if(! compareByteValueWithOffset(str, address, str.length()))
					return false;
			}
		}
		// Addresses outside every region pass, including word regions switched off by hasVolt,
		// hasTemp or hasRate.
		return true;
	}

	@Override
	public void prepareWritingToDevice()
	{
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Stamps the current time, so each write carries a fresh savedTime.
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice()
	{
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Uses the model's saved time instead of the clock, so the serialized header holds the
		// same savedTime that afterVerifyingFromDevice compares with getSavedTime.
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}
	
	@Override
	public void afterReadingFromDevice()
	{
		// Parses the bytes held by dataProperties, such as those stored by setStringWithOffset,
		// into header fields before copying them to the model.
		dataProperties.fromBytes();
		setVersion(dataProperties.version);
		setModelName(dataProperties.modelName);
		setDataType(dataProperties.dataType);
		setTitle(dataProperties.title);
		setComment(dataProperties.comment);
		setSavedTime(dataProperties.savedTime);
	}
	
	@Override
	public boolean afterVerifyingFromDevice()
	{
		// Checks the fields in a fixed order and logs only the first mismatch.
		dataProperties.fromBytes();
		if (! getVersion().equals(dataProperties.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " +dataProperties.version );
			return false;
		} else if (! getModelName().equals(dataProperties.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " +dataProperties.modelName );
			return false;
		} else if (! getDataType().equals(dataProperties.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType );
			return false;
		} else if (! getTitle().equals(dataProperties.title)) {
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
			return false;
		} else if (! getComment().equals(dataProperties.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
			return false;
		} else if (! getSavedTime().equals(dataProperties.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
			return false;
		}
			
		return true;
	}

	@Override
	public String getDeviceSavedTime()
	{
		// Holds the value from the last fromBytes, or the time set by the last prepare call.
		return dataProperties.savedTime;
	}

	@Override
	public int getInjectionWithIndex(int index)
	{
		// Row-major with 32 columns: index 35 is row 1, column 3.
		int col = index % countOfEngineSpeed();
		int row = index / countOfEngineSpeed();
		if(col >= getColumnCount())
			return 0;
		String s = getValue(row,col).toString();
		if("".equals(s))
			return 0;
		int value = Integer.valueOf(s).intValue();
		// An empty cell reads as 0; a cell holding 10 gives device word 20.
		return value * (int)(1 / UNIT_INJECTION_ON_DEVICE);
	}

	private String getInjectionWithIndexAt(int index)
	{
		int col = index % countOfEngineSpeed();
		int row = index / countOfEngineSpeed();
		if(col >= getColumnCount())
			return "";
		return getValue(row,col).toString();
	}

	@Override
	public void setInjectionWithIndex(int item, int index)
	{
		int col = index % countOfEngineSpeed();
		int row = index / countOfEngineSpeed();
		if(col >= getColumnCount())
			return;
		// Stores half the device word as a float: 20 becomes 10.0.
		setValue(item * UNIT_INJECTION_ON_DEVICE,row,col);
	}
	
	@Override
	public int getColumnCount()
	{
		int scale = scaleOfEngineSpeed();
		// (7750 - 0) / 250 + 1 = 32, so every column index produced by index % 32 is in range.
		return (maxEngineSpeed() - minEngineSpeed())/scale + 1;
	}

	@Override
	public int getRowCount()
	{
		int scale = scaleOfThrottlePosition();
		return (maxThrottlePosition() - minThrottlePosition())/scale + 1;
	}

	@Override
	public Object adjustValue(Object value, int row, int col)
	{
		try {
			// Values above maxInjection or below minInjection come back clamped as an Integer;
			// text that is not an integer is returned unchanged.
			Integer i = Integer.valueOf( value.toString() ).intValue();
			if( i > maxInjection() )
				return maxInjection();
			if( i < minInjection() )
				return minInjection();
		} catch (Exception e) {
		}
		return value;
	}

	@Override
	public Object getColumnName(int col)
	{
		// Column 4 is named "1000".
		return "" + (minEngineSpeed()+scaleOfEngineSpeed() * col);
	}

	@Override
	public Object getRowName(int row)
	{
		// Rows are listed top-down from full throttle: row 0 is "100%" and row 20 is "0%".
		return scaleOfThrottlePosition() * (getRowCount()-row-1) + "%";
	}

	@Override
	public Integer colorFor(int row, int column) {
		// Display rows run down from 100%, while isCellEnable counts throttle steps up from 0%,
		// hence the flip; display row 0 is checked as step 20.
		if(isCellEnable(getRowCount() - 1 - row, column)) {
			Object v = getValueAt(row,column);
			Integer value = 0;
			try {
				value = Integer.valueOf(v.toString());
			} catch( Exception e) {
				// Cells that are not numeric are colored as 0.
				value = 0;
			}
			int minInjectionValue = application.getMinInjectionSubForColor();
			int maxInjectionValue = application.getMaxInjectionSubForColor();
			return ColorUtilsFirePlus.valueToARGB(maxInjectionValue,minInjectionValue,value,HUE_WIDTH,HUE_FOR_MIN);
		} else {
			// Opaque black marks cells outside both enabled rectangles.
			return Color.argb(0xff,0x00,0x00,0x00);
		}
	}

	@Override
	public Integer activeCellColor(int row, int column)
	{
		Object v = getValueAt(row,column);
		int value = 0;
		try {
			value = Integer.valueOf(v.toString()).intValue();
		} catch( NumberFormatException  e) {
		}
		// Cells that are not numeric count as 0 and get the blue color; only negative values get
		// the orange-red one.
		if(value >= 0) {
			return Color.argb(0xff,0x00,0x33,0xcc);
		} 
		return Color.argb(0xff,0xcc,0x33,0x00);
	}

	@Override
	public DrawingColor colorForY(int y)
	{
		int minInjectionValue = application.getMinInjectionSubForColor();
		int maxInjectionValue = application.getMaxInjectionSubForColor();
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(maxInjectionValue,minInjectionValue,y,HUE_WIDTH,HUE_FOR_MIN);
		// Scales the 0–255 channels down to 0–1 floats.
		return new DrawingColor(rgb[0]/255f,rgb[1]/255f,rgb[2]/255f);
	}
	
	@Override
	public Boolean isCellEnable(int row,int col) {
		// Settings become cell indices by integer division: a start of 1000 rpm is column 4, and a
		// finish of 10 % throttle is step 2.
		int startRpm1 = application.getIdleAreaStartRpm1() / scaleOfEngineSpeed();
		int finishRpm1 = application.getIdleAreaFinishRpm1() / scaleOfEngineSpeed();
		int startTps1 = application.getIdleAreaStartTps1() / scaleOfThrottlePosition();
		int finishTps1 = application.getIdleAreaFinishTps1() / scaleOfThrottlePosition();

		int startRpm2 = application.getIdleAreaStartRpm2() / scaleOfEngineSpeed();
		int finishRpm2 = application.getIdleAreaFinishRpm2() / scaleOfEngineSpeed();
		int startTps2 = application.getIdleAreaStartTps2() / scaleOfThrottlePosition();
		int finishTps2 = application.getIdleAreaFinishTps2() / scaleOfThrottlePosition();

		// Both rectangles include every edge, and a cell in either rectangle is enabled.
		if( (row >= startTps1 && row <= finishTps1 && col >= startRpm1 && col <= finishRpm1) ||
				(row >= startTps2 && row <= finishTps2 && col >= startRpm2 && col <= finishRpm2) ) {
					return true;
			}
		return false;
	}

    @Override
    protected String to4HexString(int value)
    {
        // Casting to short keeps the low 16 bits, and Formatter prints a negative short in its
        // unsigned 16-bit form: -1 gives FFFF and 20 gives 0014.
        return String.format("%1$04x", (short) (value)).toUpperCase();
    }
    
    // Reads four hex digits as a signed 16-bit value
    private Integer intValueFrom4HexString(String str, int index) throws NumberFormatException
    {
        int value = Integer.valueOf(str.substring(index, index + 4), 16);
        // "FFFF" parses to 65535 and becomes -1, while "0014" stays 20. Text that is not hex
        // throws NumberFormatException, which callers turn into false.
        if (value >= 0x8000) {
            value = (short) value;
        }
        return value;
    }
    
	@Override
	public boolean hasVolt() {
		// The volt, temperature and rate regions are all gated by the same application flag.
		return application.hasIdleTempVoltRate();
	}

	@Override
	public boolean hasTemp() {
		return application.hasIdleTempVoltRate();
	}

	@Override
	public boolean hasRate() {
		return application.hasIdleTempVoltRate();
	}

	@Override
	public int getRateMax() {
		return application.getIdleRateMax();
	}

	@Override
	public int getRateMin() {
		return application.getIdleRateMin();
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
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public int getRateCount() {
		return 1;
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}
	
	@Override
	public int getTempCount() {
		// Used as the index bound for the temperature region, as getVoltCount is for the volt
		// region.
		return 31;
	}
	
	@Override
	public int getVoltCount() {
		return 16;
	}

	@Override
	public boolean hasTwoMap() {
		return false;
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

	@Override
	public float ratePointAdjust() {
		return 10.0f;
	}

	/**
	 * Changing 250 alters maxEngineSpeed, getColumnCount, the column names and the column indices
	 * in isCellEnable.
	 */
	@Override
	public int scaleOfEngineSpeed() {
		return 250;
	}

	/**
	 * Changing 5 alters getRowCount and getCount, and with them how many injection words fill the
	 * space below 0x0540.
	 */
	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}

	@Override
	public float tempPointAdjust() {
		return 1.0f;
	}

	@Override
	public float voltPointAdjust() {
		return 1.0f;
	}
}
