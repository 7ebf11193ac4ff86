/*
 * Holds one accelerator pump setting set and converts it to and from the device's memory image.
 * Addresses below the property address 0x0200 are word registers exchanged as four-digit hex
 * strings: switch, time and enrich settings, ten quantities, ten percents and an enrichment table
 * sized by the application. Addresses from 0x0200 up belong to the DeviceDataProperty block,
 * exchanged as ISO-8859-1 text. The prepare methods fill that block from the header fields before
 * a write or verify, and the after methods decode it once bytes have come back. The target map
 * selects one of two EEPROM bases.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccelEnrichmentData extends AbstractInOutData implements DeviceIOData {
	private final String LOG_TAG = "AccelEnrichmentData";
	/**
	 * Register addresses advance by two per word, so table entry n sits at its base plus 2n.
	 */
	private static final int ADDRESS_SWITCH = 0x0000;
	private static final int ADDRESS_TIME   = 0x0002;
	private static final int ADDRESS_ENRICH = 0x0006;
	private static final int ADDRESS_REDUCE = 0x0004;
	private static final int ADDRESS_INJECTION_TIME = 0x0020;
	private static final int ADDRESS_RATIO  = 0x0040;
	private static final int ADDRESS_ACCELENRICH  = 0x0100;

	private static final int IDX_SWITCH = 0;
	private static final int IDX_TIME   = 1;
	private static final int IDX_ENRICH = 2;
	
	private static final int DEFAULT_TIME = 100;

	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Selectable pump times in ascending order; getTime treats any stored value below the first
	 * entry as unset.
	 */
	private static int[] pumpTimes = new int[] {
		100, 200, 300, 400, 500,
		600, 700, 800, 900, 1000
	};

	private PumpQuantityData[] quantityDatas = new PumpQuantityData[] {
		new PumpQuantityData(10),
		new PumpQuantityData(20),
		new PumpQuantityData(30),
		new PumpQuantityData(40),
		new PumpQuantityData(50),
		new PumpQuantityData(60),
		new PumpQuantityData(70),
		new PumpQuantityData(80),
		new PumpQuantityData(90),
		new PumpQuantityData(100),
	};
	
	private PumpPercentData[] percentDatas = new PumpPercentData[] {
		new PumpPercentData(1000),
		new PumpPercentData(2000),
		new PumpPercentData(3000),
		new PumpPercentData(4000),
		new PumpPercentData(5000),
		new PumpPercentData(6000),
		new PumpPercentData(7000),
		new PumpPercentData(8000),
		new PumpPercentData(9000),
		new PumpPercentData(10000),
	};

	private PumpQuantityData[] enrichmentDatas;
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	private int targetMap = 0;
	/**
	 * Unset entries stay null and are read through getInfo's defaults.
	 */
	private Integer[] datas = new Integer[16];		// indexed by IDX_SWITCH, IDX_TIME, IDX_ENRICH
	
	public static int[] getPumpTimeEntries() {
		return pumpTimes;
	}
	
	/**
	 * Index 4 into pumpTimes, which is 500.
	 */
	public static int getDefaultPumpTimeIndex() {
		return 4;
	}
	
	public AccelEnrichmentData(BaseApplication app) {
		int bcount = app.getAccelEnrichmentCount();
		// Enrichment entries start at multiples of five; with a count of 4 they are 0, 5, 10 and
		// 15.
		enrichmentDatas = new PumpQuantityData[bcount];
		for (int i = 0; i < bcount; i++) {
			enrichmentDatas[i] = new PumpQuantityData(i * 5);
		}
	}
	
	public PumpQuantityData[] getQuantities() {
		Logger.v("PumpData", "getQuantities = " + quantityDatas[0] + "," + quantityDatas[1] + "," + quantityDatas[2] + "," + quantityDatas[3] + "..");
		return quantityDatas;
	}
	
	public PumpPercentData[] getPercentDatas() {
		return percentDatas;
	}

	public PumpQuantityData[] getEnrichments() {
		return enrichmentDatas;
	}
	
	public void setQuantity(int idx, int quantity) {
		// Indexes are not range-checked here; the address-based callers check them against the
		// counts first.
		quantityDatas[idx].quantity = quantity;
	}
	
	public int getQuantity(int idx) {
		return quantityDatas[idx].quantity;
	}
	
	public int getQuantityDataCount() {
		return quantityDatas.length;
	}

	public void setPercent(int idx, int percent) {
		percentDatas[idx].percent = percent;
	}
	
	public int getPercent(int idx) {
		return percentDatas[idx].percent;
	}
	
	public int getPercentDataCount() {
		return percentDatas.length;
	}
	
	public void setEnrichment(int idx, int quantity) {
		enrichmentDatas[idx].quantity = quantity;
	}
	
	public int getEnrichment(int idx) {
		return enrichmentDatas[idx].quantity;
	}
	
	public int getEnrichmentDataCount() {
		return enrichmentDatas.length;
	}

	public int getInfo(int idx) {
		// Missing values read as 0, except the time, which reads as DEFAULT_TIME.
		switch (idx) {
		case IDX_SWITCH:
			return datas[idx] == null ? 0 : datas[idx];
		case IDX_TIME:
			return datas[idx] == null ? DEFAULT_TIME : datas[idx];
		case IDX_ENRICH:
			return datas[idx] == null ? 0 : datas[idx];
		default:
			return datas[idx] == null ? 0 : datas[idx];
		}
	}
	
	public void setInfo(int idx, int data) {
		datas[idx] = data;
	}
	
	public void setSwitchOn(boolean on) {
		datas[IDX_SWITCH] = on ? 1 : 0;
	}
	
	public boolean isSwitchOn() {
		// Only a stored value of exactly 1 counts as on; unset counts as off.
		return datas[IDX_SWITCH] == null ? false : (datas[IDX_SWITCH] == 1);
	}
	
	public void setEnrichOn(boolean on) {
		datas[IDX_ENRICH] = on ? 1 : 0;
	}
	
	public boolean isEnrichOn() {
		return datas[IDX_ENRICH] == null ? false : (datas[IDX_ENRICH] == 1);
	}
	
	public void setTime(int time) {
		setInfo(IDX_TIME, time);
	}
	
	public int getTime() {
		int time = getInfo(IDX_TIME);
		
		// A stored time below 100, the smallest entry, yields the default entry 500, so
		// setTime(50) reads back as 500; an unset time reads back as DEFAULT_TIME, 100.
		return time < pumpTimes[0] ? pumpTimes[getDefaultPumpTimeIndex()] : time;
	}
	
	/**
	 * Maps a register address to its current value: 0x0024 gives (0x24 - 0x20) / 2 = 2, the third
	 * quantity, and 0x0102 gives the second enrichment doubled. Quantity and percent addresses
	 * past the last entry give 0; any other unmapped address, including enrichment addresses past
	 * the table, gives -1.
	 */
	private Integer getValueWithIndex(int idx) {
		if (idx == ADDRESS_SWITCH) {
			return getInfo(IDX_SWITCH);
		} else if (idx == ADDRESS_TIME) {
			return getInfo(IDX_TIME);
		} else if (idx == ADDRESS_ENRICH) {
			return getInfo(IDX_ENRICH);
		} else if ((idx >= ADDRESS_INJECTION_TIME) && (idx < ADDRESS_RATIO)) {
			idx = (idx - ADDRESS_INJECTION_TIME) / 2;
			if ((idx >= 0) && (idx < getQuantityDataCount())) {
				return getQuantity(idx);
			}
			return 0;
		} else if ((idx >= ADDRESS_RATIO) && (idx < ADDRESS_ACCELENRICH)) {
			idx = (idx - ADDRESS_RATIO) / 2;
			if ((idx >= 0) && (idx < getPercentDataCount())) {
				return getPercent(idx);
			}
			return 0;
		} else if (idx >= ADDRESS_ACCELENRICH) {	// ACCELENRICH values are sent doubled
			idx = (idx - ADDRESS_ACCELENRICH) / 2;
			if ((idx >= 0) && (idx < getEnrichmentDataCount())) {
				return getEnrichment(idx) * 2;
			}
		}
		return -1;
	}
	
	private byte[] getByteValueWithOffset(int offset, int len) {
		// Calls toBytes before reading, then slices at the offset relative to the property address
		// with half the given length.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset - getPropertyAddress(), len / 2);
	}
	
	private void setValueWithIndex(Integer value, int idx) {
		// Inverse of getValueWithIndex: enrichment values arrive doubled and are halved, so 200
		// written at 0x0100 becomes 100 in the first entry. Addresses out of range are ignored.
		if (idx == ADDRESS_SWITCH) {
			setInfo(IDX_SWITCH, value);
		} else if (idx == ADDRESS_TIME) {
			setInfo(IDX_TIME, value);
		} else if (idx == ADDRESS_ENRICH) {
			setInfo(IDX_ENRICH, value);
		} else if ((idx >= ADDRESS_INJECTION_TIME) && (idx < ADDRESS_RATIO)) {
			idx = (idx - ADDRESS_INJECTION_TIME) / 2;
			if ((idx >= 0) && (idx < getQuantityDataCount())) {
				setQuantity(idx, value);
			}
		} else if ((idx >= ADDRESS_RATIO) && (idx < ADDRESS_ACCELENRICH)) {
			idx = (idx - ADDRESS_RATIO) / 2;
			if ((idx >= 0) && (idx < getPercentDataCount())) {
				setPercent(idx, value);
			}
		} else if (idx >= ADDRESS_ACCELENRICH) {	// ACCELENRICH
			idx = (idx - ADDRESS_ACCELENRICH) / 2;
			if ((idx >= 0) && (idx < getEnrichmentDataCount())) {
				setEnrichment(idx, value / 2);
			}
		}
	}
	
	private void setByteValueWithOffset(byte[] value, int offset, int len) {
		dataProperties.setBytes(value, offset - getPropertyAddress(), len / 2);
	}
	
	private boolean compareValueWithIndex(Integer value, int idx) {
		// Returns false only when a mapped address holds a different value; unmapped addresses
		// match anything. Enrichment is compared in its doubled form.
		if ((idx == ADDRESS_SWITCH) && (getInfo(IDX_SWITCH) != value))
			return false;
		if ((idx == ADDRESS_TIME) && (getInfo(IDX_TIME) != value))
			return false;
		if ((idx == ADDRESS_ENRICH) && (getInfo(IDX_ENRICH) != value))
			return false;
		if ((idx >= ADDRESS_INJECTION_TIME) && (idx < ADDRESS_RATIO)) {
			idx = (idx - ADDRESS_INJECTION_TIME) / 2;
			if ((idx >= 0) && (idx < getQuantityDataCount()) && (getQuantity(idx) != value)) {
				return false;
			}
		}
		if ((idx >= ADDRESS_RATIO) && (idx < ADDRESS_ACCELENRICH)) {
			idx = (idx - ADDRESS_RATIO) / 2;
			if ((idx >= 0) && (idx < getPercentDataCount()) && (getPercent(idx) != value)) {
				return false;
			}
		}
		if (idx >= ADDRESS_ACCELENRICH) {	// ACCELENRICH
			idx = (idx - ADDRESS_ACCELENRICH) / 2;
			if ((idx >= 0) && (idx < getEnrichmentDataCount()) && (getEnrichment(idx) * 2 != value)) {
				return false;
			}
		}
		return true;
	}

	private boolean compareByteValueWithOffset(String value, int offset, int len) {
		byte[] mybytes = null;
		try {
			// The byte slice is decoded as ISO-8859-1 and compared ignoring case.
			mybytes = dataProperties.getBytes(offset - getPropertyAddress(), len / 2);
			String comparer = new String(mybytes, "ISO8859_1");
			if (!value.equalsIgnoreCase(comparer))
				return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return true;
	}

	@Override
	public void setTargetMap(int target) {
		targetMap = target;
	}

	@Override
	public int getTargetMap() {
		return targetMap;
	}

	@Override
	public Integer getPropertyAddress() {
		return 0x0200;
	}
	
	@Override
	public String getDataType() {
		return "ACCELPUMP";
	}
	
	@Override
	public Integer getBankCount() {
		return 1;
	}

	@Override
	public boolean hasTwoMap() {
		return true;
	}

	@Override
	public Integer getEEpromAddress() {
		// Map 0 uses base 0x4000; every other target value uses 0x4400.
		return
			targetMap == 0 ?
				0x4000 :		// MAPA
				0x4400;			// MAPB
	}
	
	@Override
	public String getStringWithOffset(int offset, int len) {
		// len counts bytes and the result holds len * 2 characters. Below the property address
		// each register word becomes four upper-case hex digits, so len 4 at 0x0020 reads the
		// first two quantities and, with their initial values 10 and 20, gives 000A0014.
		StringBuffer out = new StringBuffer();
		if (offset < getPropertyAddress()) {
			// i steps over hex characters, four per word, so i / 2 is the byte offset of that word
			// from offset.
			for (int i = 0; i < len * 2; i += 4) {
				int addr = i / 2 + offset;
				out.append(to4HexString(getValueWithIndex(addr)));
			}
		} else {
			try {
				out.append(new String(getByteValueWithOffset(offset, len * 2), "ISO8859_1"));
			} catch (UnsupportedEncodingException e) {
				for (int i = 0; i < len; i++) {
					out.append(new String(" "));
				}
			}
		}
		
		return out.substring(0, len * 2);
	}
	
	@Override
	public boolean setStringWithOffset(String values, int offset) {
		if (offset < getPropertyAddress()) {
			// Four hex characters per register; a malformed group stops the loop and returns
			// false, leaving the registers before it already set.
			for (int i = 0; i < values.length();i += 4) {
				int addr = i / 2 + offset;
				try {
					setValueWithIndex(intValueFrom4HexString(values, i), addr);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else {
			try {
				setByteValueWithOffset(values.getBytes("ISO8859_1"), offset, values.length());
			} catch (UnsupportedEncodingException e) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean compareStringWithOffset(String values, int offset, boolean isverify) {
		// Property bytes are compared only when isverify is set; otherwise only register ranges
		// are checked and property ranges always match.
		if (offset < getPropertyAddress()) {
			for (int i = 0; i < values.length(); i+= 4) {
				int addr = i / 2 + offset;
				try {
					if (!compareValueWithIndex(intValueFrom4HexString(values, i), addr))
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else if (isverify && !compareByteValueWithOffset(values, offset, values.length()))
			return false;
		return true;
	}
	
	@Override
	public void prepareWritingToDevice() {
		// Stamps the current time as the saved time, unlike prepareVerifyingToDevice, which keeps
		// the stored time so the verify comparison sees the same value.
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}
	
	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}
	
	@Override
	public void afterReadingFromDevice() {
		// Decodes the property bytes first, then copies the header fields from them; setModelName
		// also updates the model name kept for the header.
		dataProperties.fromBytes();
		setVersion(dataProperties.version);
		setModelName(dataProperties.modelName);
		setDataType(dataProperties.dataType);
		setTitle(dataProperties.title);
		setComment(dataProperties.comment);
		setSavedTime(dataProperties.savedTime);
	}
	
	@Override
	public boolean afterVerifyingFromDevice() {
		// Checks the fields in order and logs only the first mismatch before returning false.
		dataProperties.fromBytes();
		if (!getVersion().equals(dataProperties.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
		} else if (!getModelName().equals(dataProperties.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
		} else if (!getDataType().equals(dataProperties.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
		} else if (!getTitle().equals(dataProperties.title)) {
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
		} else if (!getComment().equals(dataProperties.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
		} else if (!getSavedTime().equals(dataProperties.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	protected String nowDateString() {
		Date now = new Date();
		return formatDate(now);
	}
	
	private String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	private String to4HexString(int value) {
		// Casting to short keeps the low 16 bits and prints negatives in two's complement, so -1
		// becomes FFFF and 100 becomes 0064.
		return String.format("%1$04x", (short)value).toUpperCase();
	}
	
	private Integer intValueFrom4HexString(String str, int idx) throws NumberFormatException {
		// Parses four hex digits at idx and sign-extends values from 0x8000 up, so FFFF gives
		// 65535 and then -1, the inverse of to4HexString.
		int value = Integer.valueOf(str.substring(idx, idx + 4), 16);
		if (value >= 0x8000) {
			return (int) (short) value; 
		}
		return value;
	}
}
