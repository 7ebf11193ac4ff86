/*
 * Holds a nine-entry air temperature fuel adjustment table and exposes it both as a chart and as
 * device memory addressed by offset. Offsets below 0x200 map to table entries, two offset units
 * per entry starting at 384, and are exchanged as four-digit hex words. Offsets at or above 0x200
 * map into a DeviceDataProperty byte block that carries version, model name, data type, title,
 * comment and saved time. prepareWritingToDevice and prepareVerifyingToDevice fill and encode that
 * block from the inherited header fields. afterReadingFromDevice decodes it back into those
 * fields, and afterVerifyingFromDevice compares them. The Y limits are static, so every instance
 * shares them.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.io.AbstractInOutData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AirTempFuelAdjustModel extends AbstractInOutData implements ChartModel, DeviceIOData
{
	private final String LOG_TAG = "AirTempFuelAdjustModel";
	private CollectionData[] datas;
	private Context context;
	private BaseApplication application;
	private static int max;
	private static int min;
	private int targetMap = 0;
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private DeviceDataProperty dataProperties = new DeviceDataProperty();

	
	public AirTempFuelAdjustModel (Context context, BaseApplication application)
	{
		// There are nine entries, built with arguments from -10 to 70 in steps of 10. The chart
		// and the offset mapping address them by index 0 to 8.
		this.datas = new CollectionData[9];
		this.datas[0] = new CollectionData(-10);
		this.datas[1] = new CollectionData(0);
		this.datas[2] = new CollectionData(10);
		this.datas[3] = new CollectionData(20);
		this.datas[4] = new CollectionData(30);
		this.datas[5] = new CollectionData(40);
		this.datas[6] = new CollectionData(50);
		this.datas[7] = new CollectionData(60);
		this.datas[8] = new CollectionData(70);
		
		this.context     = context;
		this.application = application;
		// These assignments overwrite the static limits for every existing instance as well.
		max = application.getAirTempFuelAdjustMax();
		min = application.getAirTempFuelAdjustMin();
	}

	public CollectionData[] getCollections () {
		return datas;
	}
	
	/**
	 * NOTE: value is the real value * 10 (real value = value / 10)
	 */
	public void setValue (int value, int index) {
		this.datas[index].value = value;
	}

	public int getValue (int index) {
		return datas[index].value;
	}
	
	public int getParam (int index) {
		return datas[index].param;
	}

	public int getCount () {
		return datas.length;
	}
	
	public String getValueForFile (int index) {
		// Values are stored in tenths. 125 is written as "12.5", and Locale.US forces a dot as the
		// decimal separator.
		return String.format(Locale.US, "%.1f", datas[index].value/10.0f);
	}
	
	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getX(int index) {
		return datas[index].param;
	}

	@Override
	public int getYScaleCount() {
		return 5;
	}

	@Override
	public int getYWithIndex(int index) {
		// Ticks are absolute. With min -100 and max 100, index 1 gives -50, and getYScaleTitle
		// divides by 10 to show -5.
		return index * (getYMax() - getYMin()) / (getYScaleCount() - 1) + getYMin();
	}

	@Override
	public int getYWithX(int index) {
		// Out-of-range stored values are clamped for display only and are not changed.
		if (this.datas[index].value > getYMax()) return getYMax();
		if (this.datas[index].value < getYMin()) return getYMin();
		return this.datas[index].value;
	}

	@Override
	public void setYWithX(int y, int index) {
		if (y > getYMax()) y = getYMax();
		if (y < getYMin()) y = getYMin();
		this.datas[index].value = y;		
	}

	@Override
	public Object getXScaleTitle(int index) {
		return "" + String.format("%d", datas[index].param);
	}

	@Override
	public Object getYScaleTitle(int index) {
		return "" + getYWithIndex(index)/10;
	}

	// value data starts at offset 384
	private Integer getValueWithIndex (int index)
	{
		// Offset 384 maps to entry 0, 386 to entry 1 and 400 to entry 8. Offset 402 is out of
		// range and yields -1. Integer division truncates toward zero, so 383 also maps to entry
		// 0.
		int i = (index - 384) / 2;
		if (i < 0 || 
			i >= this.getCount()) 
			return -1;
		return this.getValue(i);
	}
	
	private byte[] getByteValueWithOffset (int offset, int length) 
	{
		// The properties are encoded first, so the bytes returned reflect their current fields.
		this.dataProperties.toBytes();
		// Byte positions in the header block are counted from 0x200.
		int i = offset - getPropertyAddress();
		return this.dataProperties.getBytes(i, length / 2);
	}

	private void setValueWithIndex (Integer value, int index)
	{
		int i = (index - 384) / 2;
		if (i < 0 || 
			i >= this.getCount()) 
			return;
		this.setValue(value, i);
	}

	private void setByteValueWithOffset (byte[] buf, int offset, int length)
	{
		int i = offset - getPropertyAddress();
		this.dataProperties.setBytes(buf, i, length / 2);
	}

	
	private boolean compareValueWithIndex (Integer value, int index)
	{
		// Offsets outside the table count as matching, so they never fail a verification.
		int i = (index - 384) / 2;
		if (i < 0 || 
			i >= this.getCount()) 
			return true;
		if (this.getValue(i) != value)
			return false;
		return true;
	}

	
	private boolean compareByteValueWithOffset (String value, int offset, int length)
	{
		int i = offset - getPropertyAddress();
		String msg1;
		try {
			// The text is compared without regard to case against the header bytes decoded as
			// ISO-8859-1.
			msg1 = new String(value);
			String msg2 = new String(this.dataProperties.getBytes(i, length / 2), "ISO8859_1");
			if (!msg1.equalsIgnoreCase(msg2)) {
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return true;
	}

	
	// only a single map is supported
	public void setTargetMap (int map)
	{
		// The argument is ignored, and the target stays 0.
		this.targetMap = 0;
	}
	
	public int getTargetMap ()
	{
		return this.targetMap;
	}
	
	public boolean hasTwoMap ()
	{
		return false;
	}
	
	public Integer getPropertyAddress ()
	{
		return 0x200;
	}

	public Integer getBankCount ()
	{
		return 1;
	}
	
	public Integer getEEpromAddress ()
	{
		return 0x4800;
	}
	
	public String getStringWithOffset (int offset, int length)
	{
		StringBuffer buf = new StringBuffer();
		if (offset < this.getPropertyAddress()) {
			// Each step of four hex characters covers one entry, and the offset advances by two.
			// For offset 384 and length 4, entries 384 and 386 produce eight characters. An
			// out-of-range entry contributes -1, which is written as "FFFF".
			for (int i = 0; i < (length * 2); i+=4) {
				buf.append(to4HexString(getValueWithIndex(i / 2 + offset)));
			}
		}
		else {
			try {
				buf.append( new String(getByteValueWithOffset(offset, length * 2), "ISO8859_1"));
			} catch (UnsupportedEncodingException e) {
				for (int i = 0; i < length; ++i)
					buf.append(new String(" "));
			}
		}
		// The result is cut to exactly two characters per requested length unit.
		return buf.substring(0, length * 2);				
	}
	
	public boolean setStringWithOffset (String msg, int offset)
	{
		if (offset < this.getPropertyAddress()) {
			// Every four hex characters are parsed into one entry. A bad digit returns false, and
			// any entries already written keep their new values.
			for (int index = 0; index < msg.length();) {
				try {
					setValueWithIndex(intValueFrom4HexString(msg, index), index / 2 + offset);
				} catch (NumberFormatException e) {
					return false;
				}
				index+=4;
			}
		} else {
			try {
				// Each character becomes one header byte under ISO-8859-1.
				setByteValueWithOffset(msg.getBytes("ISO8859_1"), offset,  msg.length());
			} catch (UnsupportedEncodingException e) {
				return false;
			}

		}
		return true;
	}

	
	
	public boolean compareStringWithOffset (String value, int offset, boolean isPrivate)
	{
		if (offset < this.getPropertyAddress()) {
			for (int i = 0; i < (value.length()); i+=4) {
				try {
					if (!compareValueWithIndex(intValueFrom4HexString(value, i), i / 2 + offset)) {
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}
		else {
			// The header block is compared only when isPrivate is set. Otherwise non-table offsets
			// always match.
			if (isPrivate) {				
				if (!compareByteValueWithOffset(value, offset, value.length()))
					return false;
			}
		}
		
		return true;
	}

	
	protected String nowDateString ()
	{
		Date date = new Date();
		return formatDate(date);
	}

	private String formatDate (Date date)
	{
    	// A new formatter is created on every call, using the default locale.
    	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);    	
		return dateFormat.format(date);
	}
	
	private String to4HexString (int value)
	{
		// Casting to short keeps the low 16 bits, so -5 is written as the two's-complement word
		// "FFFB".
		return String.format("%1$04x", (short)value).toUpperCase();
	}
	
	private Integer intValueFrom4HexString (String msg, int index)
		throws NumberFormatException
	{
		// Words of 0x8000 and above are sign-extended, so "FFFB" parses to 65531 and then to -5,
		// which reverses to4HexString.
		int value = Integer.valueOf(msg.substring(index, index + 4), 16);
		if (value < 0x8000) {
			return value;
		}
		return (int)(short)value;
	}

	
	@Override
	public void prepareWritingToDevice()
	{
		dataProperties.version    = this.getVersion();
		dataProperties.modelName  = this.getModelName();
		dataProperties.dataType   = this.getDataType();
		dataProperties.title      = this.getTitle();
		dataProperties.comment    = this.getComment();
		// Writing stamps the current time. Verifying reuses the stored saved time instead, so the
		// comparison matches what was written earlier.
		dataProperties.savedTime  = nowDateString();
		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice()
	{
		dataProperties.version    = this.getVersion();
		dataProperties.modelName  = this.getModelName();
		dataProperties.dataType   = this.getDataType();
		dataProperties.title      = this.getTitle();
		dataProperties.comment    = this.getComment();
		dataProperties.savedTime  = this.getSavedTime();
		dataProperties.toBytes();		
	}
	
	
	@Override
	public void afterReadingFromDevice()
	{
		// The raw bytes must be decoded before their fields are copied into the inherited header.
		dataProperties.fromBytes();
		this.setVersion(dataProperties.version);
		this.setModelName(dataProperties.modelName);
		this.setDataType(dataProperties.dataType);
		this.setTitle(dataProperties.title);
		this.setComment(dataProperties.comment);
		this.setSavedTime(dataProperties.savedTime);
	}
	
	@Override
	public boolean afterVerifyingFromDevice()
	{
		dataProperties.fromBytes();
		// Checks stop at the first mismatch, which is logged with both values before returning
		// false.
		if (!this.getVersion().equals(dataProperties.version)) {
			Logger.e(LOG_TAG, "Version get = " + this.getVersion() + " receive = " + dataProperties.version);
			return false;
		}

		if (!this.getModelName().equals(dataProperties.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + this.getModelName() + " receive = " + dataProperties.modelName);
			return false;
		}
		
		if (!this.getDataType().equals(dataProperties.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + this.getDataType() + " receive = " + dataProperties.dataType);
			return false;
		}
		
		if (! this.getTitle().equals(dataProperties.title)) {
			Logger.e(LOG_TAG, "Title get = " + this.getTitle() + " receive = " + dataProperties.title);
			return false;
		}
		
		if (!this.getComment().equals(dataProperties.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + this.getComment() + " receive = " + dataProperties.comment);
			return false;
		}

		if (!this.getSavedTime().equals(dataProperties.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + this.getSavedTime() + " receive = " + dataProperties.savedTime);
			return false;
		}
		
		return true;
	}
	
	
	public String getDataType ()
	{
		// This type name is what the header block carries as its data type.
		return "INTAKEAIR";		
	}

	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	public static int getYMax() {
		return max;
	}

	public static int getYMin() {
		return min;
	}

}
