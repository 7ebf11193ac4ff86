/*
 * Adapts a fuel-injection table to a device memory image and to a 3D chart. The table's rows are
 * throttle positions in 5% steps and its columns are engine speeds in 250 rpm steps.
 * getStringWithOffset, setStringWithOffset and compareStringWithOffset move the image as strings,
 * and send each byte address to one of three places: the injection map, the dwell values, or a
 * property block held in dataProperties. Map and dwell are split across two banks 2048 bytes
 * apart, and their device words carry twice the table value. The prepare and after methods copy
 * title, comment, saved time and other metadata between the model and dataProperties around those
 * string transfers.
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

public class FuelDataModel extends InjectionDataModel implements DeviceIOData {
    /**
     * Hue arguments handed to ColorUtilsFirePlus by both colorFor and colorForY, so table cells
     * and chart levels share one color scale.
     */
    private static final int HUE_FOR_MIN = 240;
    private static final int HUE_WIDTH = 240;
    private final String LOG_TAG = "FuelDataModel";
    /**
     * The device stores 64 engine-speed cells per row, as two half-rows of 32. getCount,
     * getDwellCount and every address region below are derived from this.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 64;
    /**
     * Scale between table and device: reads multiply by (int)(1/0.5) = 2 and writes multiply by
     * 0.5, so a table value of 50 travels as 100.
     */
    private float UNIT_INJECTION_ON_DEVICE= 0.5f;
    /**
     * Must equal getRowCount(), which is (100-0)/5+1 = 21. The index mapping treats lines from 21
     * onward as the upper half of each row.
     */
    private int NUM_THOROTTLE_PER_COLUMN_ON_DEVICE = 21;

    private List<Integer> values = new ArrayList<>();

    private DeviceDataProperty dataProperties = new DeviceDataProperty();
    private String dataType = "FUEL";

    private BaseApplication application;
    private Context context;
    /**
     * 0 selects EEPROM address 0x5000; any other value selects 0x8000.
     */
    private int targetMap = 0;

    /**
     * Kept in sets, so adding the same listener twice registers it once.
     */
    private Set<TableModelListener> tableModelListeners = new HashSet<>();
    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<>();

    public FuelDataModel(Context context, BaseApplication application) {
        super(context, application);
        this.application = application;
        this.context = context;
        createValue();
    }
    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }
    /**
     * With throttle 0..100 in steps of 5 this gives 100/5+1 = 21, so getCount is 64*21 = 1344
     * device cells.
     */
    private int countOfThtottlePosision() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }
    /**
     ** InjectionTableModel override start
     */
    @Override
    public int maxInjection() {
        return application.getInjectionFullMax();
    }

    @Override
    public int minInjection() {
        return application.getInjectionFullMin();
    }

    /**
     * The column count is derived from this value, so subtracting one 250 rpm step drops one
     * column. For example, a maximum of 16000 rpm gives 15750 and (15750-0)/250+1 = 64 columns.
     */
    @Override
    public int maxEngineSpeed() {
        // ignore last engine speed.
        return application.maxEngineRPM() - scaleOfEngineSpeed();
    }

    @Override
    public String getDataType() {
        return dataType;
    }
    /**
     ** InjectionTableModel override end
     */

    @Override
    public int getCount() {
        return  countOfEngineSpeed() * countOfThtottlePosision();
    }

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
     * Passes j first and i second to getInjecton.
     */
    @Override
    public int getY(int i, int j) {
        return getInjecton(j, i);
    }

    /**
     * Labels in thousands of rpm, right-aligned to two places: 12500 gives "12".
     */
    @Override
    public String getAxisXName(int n) {
        return String.format("%1$2d", n / 1000);
    }

    /**
     * Left-justified to four characters: 50 gives "50" followed by two spaces.
     */
    @Override
    public String getAxisYName(int n) {
        return  String.format("%-4d", n);
    }

    /**
     * Right-aligned to three characters: 5 gives two spaces then "5".
     */
    @Override
    public String getAxisZName(int n) {
        return  String.format("%1$3d", n);
    }

    @Override
    public String getAxisXTitle() {
        return context.getResources().getString(R.string.axis_name_engine_speed);
    }

    @Override
    public String getAxisYTitle() {
        return context.getResources().getString(R.string.axis_name_injection_quantity);
    }

    @Override
    public String getAxisZTitle() {
        return context.getResources().getString(R.string.axis_name_throttle_position);
    }

    @Override
    public void addChart3DModelListener(Chart3DModelListener listener) {
        chart3DModelListeners.add(listener);
    }

    @Override
    public void removeChart3DModelListener(Chart3DModelListener listener) {
        chart3DModelListeners.remove(listener);
    }

    /**
     * Each listener gets its own new event whose source is this model. The set's iteration order
     * is unspecified.
     */
    @Override
    public void noticeChanged() {
        for (Chart3DModelListener listener : chart3DModelListeners) {
            listener.chartModelChanged(new Chart3DMOdelEvent(this));
        }
    }

    /**
     ** DeviceIOData override start
     */

    // Byte to String coder
    private Integer getValueWithIndex(int index) {
        // Addresses advance by two per 16-bit word, so the byte index is halved to a map index:
        // index 10 reads map cell 5. Out-of-range indexes give -1, which to4HexString renders as
        // FFFF.
        int offsetForMap = index/2;
        if(offsetForMap >= 0 && offsetForMap < getCount()) {
            return getInjectionWithIndex(offsetForMap);
        } else {
            return -1;
        }
    }

    private Integer getValue2WithIndex(int index) {
        int offsetForMap = index/2;
        // Dwell is doubled for the device like the map. Indexes outside 0..63 give -1, which
        // becomes FFFF.
        if(offsetForMap >= 0 && offsetForMap < getDwellCount()) {
            return getDwellWithIndex(offsetForMap)*(int)(1.0f/UNIT_INJECTION_ON_DEVICE);
        } else {
            return -1;
        }
    }

    private byte[] getByteValueWithOffset(int address, int numBytes) {
        // toBytes runs before every slice, so the slice is taken from freshly serialized fields.
        // The caller passes a hex-character count, so halving it gives the byte count.
        dataProperties.toBytes();
        int offsetForPropertyRegion = address - getPropertyAddress();
        return dataProperties.getBytes(offsetForPropertyRegion, numBytes/2);
    }

    // String to Byte coder
    private void setValueWithIndex(Integer intValue, int index) {
        // Indexes outside the map are ignored, so a write past the last cell changes nothing.
        int offsetForMap = index/2;
        if(offsetForMap >= 0 && offsetForMap < getCount()) {
            setInjectionWithIndex(intValue, offsetForMap);
        }
    }

    private void setValue2WithIndex(Integer intValue, int index) {
        int offsetForMap = index/2;
        if(offsetForMap >= 0 && offsetForMap < getDwellCount()) {
            // Halves the device word and truncates to int: 101 becomes 50.
            setDwellWithIndex((int)(intValue*UNIT_INJECTION_ON_DEVICE), offsetForMap);
        }
    }

    private void setByteValueWithOffset(byte[] bytes, int address, int numBytes) {
        int offsetForPropertyRegion = address - getPropertyAddress();
        // The count handed to setBytes is half of numBytes, which setStringWithOffset passes as
        // the string's length.
        dataProperties.setBytes(bytes, offsetForPropertyRegion, numBytes/2);
    }

    // Compare String value to Byte
    private boolean compareValueWithIndex(Integer intValue, int index) {
        int offsetForMap = index/2;
        if(offsetForMap >= 0 && offsetForMap < getCount()) {
            // A cell with no text, or a column beyond getColumnCount (read as ""), matches any
            // device value.
            if(getInjectionWithIndexAt(offsetForMap).isEmpty()) return true;
            // The cell is doubled before comparing, so a cell of 50 matches device word 100 (hex
            // 0064).
            if((Integer.valueOf(getInjectionWithIndexAt(offsetForMap)) * (int) (1.0f/UNIT_INJECTION_ON_DEVICE)) != intValue) {
                return false;
            }
        }
        return true;
    }

    private boolean compareByteValueWithOffset(String compareValue, int address, int numBytes) {
        int offsetForPropertyRegion = address - getPropertyAddress();

        try {
            // ISO-8859-1 decodes each byte to one char, and the comparison ignores case.
            if( ! compareValue.equalsIgnoreCase(new String(dataProperties.getBytes(offsetForPropertyRegion, numBytes/2), "ISO8859_1") )) {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return true;
    }

    private boolean compareValue2WithIndex(Integer intValue, int index) {
        int offsetForMap = index/2;
        if(offsetForMap >= 0 && offsetForMap < getDwellCount()) {
            // Out-of-range indexes fall through to true, so only dwell cells that exist can cause
            // a mismatch.
            if(getDwellWithIndex(offsetForMap) * (int) (1.0f/UNIT_INJECTION_ON_DEVICE) != intValue) {
                return false;
            }
        }
        return true;
    }

    // Address Offset of Region
    private Integer getDwellAddress() {
        // 64*21 = 1344: the first bank's dwell block starts right after its 1344 map bytes (672
        // words).
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE*NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
    }

    private Integer getTempAddress() {
        // 1344 + 64 = 1408 ends the first bank's dwell block of 32 words.
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE*NUM_THOROTTLE_PER_COLUMN_ON_DEVICE +   NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    private Integer getTwoBankOffset() {
        // Start of the second bank. Its map block holds cells 672..1343 and its dwell block holds
        // dwell cells 32..63.
        return 2048;
    }

    @Override
    public void setTargetMap(int targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    public int getTargetMap() { return targetMap; }

    @Override
    public Integer getPropertyAddress() {
        return 1536;
    }

    @Override
    public Integer getBankCount() {
        return 4;
    }

    @Override
    public Integer getEEpromAddress() {
        return targetMap == 0 ? 0x5000 : 0x8000;
    }

    // Struct Coder
    @Override
    public String getStringWithOffset(int address, int numBytes) {
        // numBytes is a byte count; the result has numBytes*2 hex characters, four per 16-bit
        // word.
        StringBuffer sb = new StringBuffer();
        if (address < getDwellAddress()) {
            // i steps over hex characters and i/2 over bytes, so word k of the request reads
            // address + 2k.
            for (int i = 0; i < numBytes*2; i += 4) {
                sb.append(to4HexString(getValueWithIndex(i/2 + address)));
            }
        } else if (address >= getDwellAddress() && address < getTempAddress()) {
            int offsetForMap = address - getDwellAddress();
            for (int i = 0; i < numBytes*2; i += 4) {
                sb.append(to4HexString(getValue2WithIndex(i/2 + offsetForMap)));
            }
        } else if (address >= getPropertyAddress() && address < getTwoBankOffset()) {
            try {
                // Property bytes come back as raw ISO-8859-1 characters, not as hex.
                sb.append(new String(getByteValueWithOffset(address, numBytes*2), "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                for (int i = 0; i < numBytes; i++) {
                    sb.append(new String(" "));
                }
            }
        } else if (address >= getTwoBankOffset() && address < getTwoBankOffset() + getDwellAddress()) {
            // Adds 64*21/2*2 = 1344, so after halving in getValueWithIndex, address 2048 reads map
            // cell 672, the first cell of the second bank.
            int offsetForMap = address - getTwoBankOffset() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE * NUM_THOROTTLE_PER_COLUMN_ON_DEVICE / 2 * 2;
            for (int i = 0; i < numBytes * 2; i += 4) {
                sb.append(to4HexString(getValueWithIndex(i / 2 + offsetForMap)));
            }
        } else if (address >= getTwoBankOffset() + getDwellAddress() && address < getTwoBankOffset() + getTempAddress()) {
            // Adds 64, so address 2048+1344 reads dwell cell 32, the first one of the second bank.
            int offsetForMap = address - getTwoBankOffset() - getDwellAddress() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2 * 2;
            for (int i = 0; i < numBytes * 2; i += 4) {
                sb.append(to4HexString(getValue2WithIndex(i / 2 + offsetForMap)));
            }
        } else {
            // Addresses in no region, including 1408 to 1535, read as FFFF words.
            for (int i = 0; i < numBytes*2; i += 4) {
                sb.append(to4HexString(-1));
            }
        }
        // Trims the last word when numBytes is odd: numBytes 3 loops with i = 0 and 4, builds 8
        // characters and keeps 6.
        return sb.substring(0,numBytes*2);
    }

    @Override
    public boolean setStringWithOffset(String s, int address) {
        if (address < getDwellAddress()) {
            // Each group of four hex characters is one word written at byte index address + i/2. A
            // non-hex group returns false, and earlier groups of the same call stay written.
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    setValueWithIndex(uintValueFrom4HexString(s, i).intValue(), i/2 + address);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getDwellAddress() && address < getTempAddress()) {
            int offsetForMap = address - getDwellAddress();
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    setValue2WithIndex(uintValueFrom4HexString(s, i).intValue(), i/2 + offsetForMap);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getPropertyAddress() && address < getTwoBankOffset()) {
            try {
                // Here s carries raw ISO-8859-1 characters rather than hex.
                setByteValueWithOffset(s.getBytes("ISO8859_1"), address, s.length());
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        } else if (address >= getTwoBankOffset() && address < getTwoBankOffset() + getDwellAddress()) {
            // Uses the same 1344 shift as the read path, so a write at 2048 lands on map cell 672.
            int offsetForMap = address - getTwoBankOffset() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE * NUM_THOROTTLE_PER_COLUMN_ON_DEVICE / 2 * 2;
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    setValueWithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + offsetForMap);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getTwoBankOffset() + getDwellAddress() && address < getTwoBankOffset() + getTempAddress()) {
            int offsetForMap = address - getTwoBankOffset() - getDwellAddress() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2 * 2;
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    setValue2WithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + offsetForMap);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        // Addresses in no region are skipped and still report true.
        return true;
    }

    @Override
    public boolean compareStringWithOffset(String s, int address, boolean compareProps) {
        // Uses the same regions as setStringWithOffset. Returns false at the first word that
        // mismatches or fails to parse.
        if (address < getDwellAddress()) {
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    if (!compareValueWithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + address)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getDwellAddress() && address < getTempAddress()) {
            int offsetForMap = address - getDwellAddress();
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    if (!compareValue2WithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + offsetForMap)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getPropertyAddress() && address < getTwoBankOffset()) {
            // The property block is checked only when compareProps is set; otherwise any text
            // there passes.
            if(compareProps) {
                if(!compareByteValueWithOffset(s, address, s.length())) {
                    return false;
                }
            }
        } else if (address >= getTwoBankOffset() && address < getTwoBankOffset() + getDwellAddress()) {
            int offsetForMap = address - getTwoBankOffset() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE * NUM_THOROTTLE_PER_COLUMN_ON_DEVICE / 2 * 2;
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    if (!compareValueWithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + offsetForMap)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (address >= getTwoBankOffset() + getDwellAddress() && address < getTwoBankOffset() + getTempAddress()) {
            int offsetForMap = address - getTwoBankOffset() - getDwellAddress() + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2 * 2;
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    if (!compareValue2WithIndex(uintValueFrom4HexString(s, i).intValue(), i / 2 + offsetForMap)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void   prepareWritingToDevice() {
        // Stamps the current time, so each write records a fresh saved time in the property bytes.
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        dataProperties.savedTime = nowDateString();
        dataProperties.toBytes();

    }

    @Override
    public void   prepareVerifyingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Uses the stored saved time instead of the current one, so the bytes can match what was
        // last written to or read from the device.
        dataProperties.savedTime = getSavedTime();
        dataProperties.toBytes();
    }

    @Override
    public void   afterReadingFromDevice() {
        // Parses the property bytes that setStringWithOffset stored, so it has to run after the
        // property region has been written.
        dataProperties.fromBytes();
        setVersion(dataProperties.version);
        setModelName(dataProperties.modelName);
        setDataType(dataProperties.dataType);
        setTitle(dataProperties.title);
        setComment(dataProperties.comment);
        setSavedTime(dataProperties.savedTime);
   }

    @Override
    public boolean   afterVerifyingFromDevice() {
        // Checks the fields in a fixed order and logs only the first mismatch. Returns true only
        // when all six agree.
        dataProperties.fromBytes();
        if(! getVersion().equals(dataProperties.version)) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);

        } else if(! getModelName().equals(dataProperties.modelName)) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);

        } else if(! getDataType().equals(dataProperties.dataType)) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);

        } else if(! getTitle().equals(dataProperties.title)) {
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);

        } else if(! getComment().equals(dataProperties.comment)) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);

        } else if(! getSavedTime().equals(dataProperties.savedTime)) {
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);

        } else {
             return true;
        }
        return false;
    }

    @Override
    public String getDeviceSavedTime() {
        // Returns the time held in dataProperties, set by a read or a prepare call, which can
        // differ from getSavedTime.
        return dataProperties.savedTime;
    }

    /**
     ** DeviceIOData override end
     */
    /**
     ** InjectionTableModel interface
     */
    // The device stores half a row per line; lines past the throttle count hold the upper engine-speed half.
    @Override
    public int    getInjectionWithIndex(int index){
        // With 32 cells per half-row, index 700 gives row 21 and column 28, which then shifts to
        // row 0, column 60.
        int column = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        int row = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        if(row >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            column += NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2;
            row -= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        // Device cells beyond the table's column count read as 0.
        if(column >= getColumnCount()) {
            return 0;
        }
        String value = getValue(row, column).toString();
        // An empty cell reads as 0; otherwise the parsed integer is doubled.
        if (value.isEmpty()) return 0;
        return Integer.valueOf(value) * (int) (1.0f/UNIT_INJECTION_ON_DEVICE);
    }

    /**
     * Uses the same index mapping as getInjectionWithIndex but returns the raw cell text, with ""
     * for columns beyond the table; the comparison path relies on that.
     */
    private String    getInjectionWithIndexAt(int index){
        int column = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        int row = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        if(row >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            column += NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2;
            row -= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        if(column >= getColumnCount()) {
            return "";
        }
        return getValue(row, column).toString();
    }

    @Override
    public void   setInjectionWithIndex(int value, int index) {
        int column = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        int row = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
        if(row >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            column += NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2;
            row -= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        if(column >= getColumnCount()) {
            return;
        }

        // Stored as a float: device word 101 becomes 50.5.
        setValue(value*UNIT_INJECTION_ON_DEVICE, row, column);
    }
    /**
     ** InjectionTableModel interface end
     */

    /**
     ** TableModel and ChartModel interface start
     */
    @Override
    public int     getDwellCount() {
        // One dwell value per device engine-speed cell: 64 in total, 32 per bank.
        return  countOfEngineSpeed();
    }

    @Override
    public int     getColumnCount() {
        // Derived from maxEngineSpeed, so it can be fewer than the 64 device columns. The index
        // methods skip the extra device columns.
        return (maxEngineSpeed() - minEngineSpeed())/scaleOfEngineSpeed()+1;
    }

    @Override
    public int     getRowCount() {
        // (100-0)/5+1 = 21 rows.
        return (maxThrottlePosition() - minThrottlePosition())/scaleOfThrottlePosition() + 1;
    }

    @Override
    public Object adjustValue(Object original, int rowIndex, int columnIndex) {
        Object value = original;
        try {
            // Clamps integers into minInjection..maxInjection. Non-integer text such as "12.5",
            // and null, land in the catch and are returned unchanged.
            Integer newValue = Integer.valueOf(original.toString());
            if (newValue > maxInjection()) {
                value = maxInjection();
            } else if (newValue < minInjection()) {
                value = minInjection();
            }
        } catch (Exception ignore){
        }
        return value;
    }

    @Override
    public Object     getColumnName(int column) {
        // Column 4 is labelled 0 + 4*250 = "1000".
        return "" + (minEngineSpeed() + (column) * scaleOfEngineSpeed());
    }

    @Override
    public Object     getRowName(int row) {
        // Rows are labelled top-down from the highest throttle: row 0 is "100%" and row 20 is
        // "0%".
        return scaleOfThrottlePosition() *(getRowCount() - row - 1) + "%";
    }

    // ChartModel interface
    @Override
    public Integer colorFor(int row, int column) {

        // Flips the row, because display rows run from 100% downward while the enable ranges count
        // up from 0%: row 0 is checked as index 20.
        if(isCellEnable(getRowCount() - 1 - row ,column)) {
            Object value = getValueAt(row, column);
            int intValue = 0;
            try {
                // Cells that are not integers are colored as value 0.
                intValue = Integer.valueOf(value.toString());
            } catch(Exception ignore) {
            }
            int minValue = application.getInjectionFullMinForColor();
            int maxValue = application.getInjectionFullMaxForColor();
            return ColorUtilsFirePlus.valueToARGB(maxValue, minValue, intValue, HUE_FOR_MIN, HUE_WIDTH);
        }
        // disabled
        return Color.argb(0xff, 0x00, 0x00, 0x00);
    }

    @Override
    public Integer activeCellColor(int row, int column) {
        Object value = getValueAt(row, column);
        int injection = 0;
        try {
            injection = Integer.valueOf(value.toString());
        } catch(NumberFormatException ignore) {}
        // Non-numeric cells parse as 0 and take the first color; only negative values take the
        // second.
        if(injection >= 0) {
            return Color.argb(0xff, 0x00, 0x33, 0xcc);
        } else {
            return Color.argb(0xff, 0xcc, 0x33, 0x00);
        }
    }


    @Override
    public DrawingColor colorForY(int level) {

        int minValue = application.getInjectionFullMinForColor();
        int maxValue = application.getInjectionFullMaxForColor();
        int[] rgb = ColorUtilsFirePlus.valueToRGBArray(maxValue, minValue, level, HUE_FOR_MIN, HUE_WIDTH);
        // Scales the 0..255 channels down to the 0..1 floats that DrawingColor receives.
        return new DrawingColor(((float)rgb[0])/(float)255, ((float)rgb[1])/(float)255, ((float)rgb[2])/(float)255);
    }

    @Override
    public Boolean isCellEnable(int row ,int column) {
        // Integer division turns each bound into an index and truncates: 1100 rpm at 250 per step
        // becomes index 4.
        int StartRpmIndex1 = application.getFuelStartRpm1()/scaleOfEngineSpeed();
        int FinishRpmIndex1 = application.getFuelFinishRpm1()/scaleOfEngineSpeed();
        int StartTpsIndex1 =  application.getFuelStartTps1()/scaleOfThrottlePosition();
        int FinishTpsIndex1 = application.getFuelFinishTps1()/scaleOfThrottlePosition();
        int StartRpmIndex2 = application.getFuelStartRpm2()/scaleOfEngineSpeed();
        int FinishRpmIndex2 = application.getFuelFinishRpm2()/scaleOfEngineSpeed();
        int StartTpsIndex2 =  application.getFuelStartTps2()/scaleOfThrottlePosition();
        int FinishTpsIndex2 = application.getFuelFinishTps2()/scaleOfThrottlePosition();

        // A cell is enabled when it lies inside either of two inclusive rectangles. For example,
        // rpm 1000..3000 and tps 10..50 give columns 4..12 and rows 2..10, so row 5, column 8 is
        // enabled.
        if( (row >= StartTpsIndex1  &&
                row <= FinishTpsIndex1 &&
                column >= StartRpmIndex1 &&
                column <= FinishRpmIndex1) ||
            ( row >= StartTpsIndex2 &&
                row <= FinishTpsIndex2 &&
                column >= StartRpmIndex2 &&
                column <= FinishRpmIndex2
            )) {
            return true;
        }
        return false;
    }

    /**
     ** TableModel and ChartModel interface end
     */
    /**
     ** Message formatter
     */
    @Override
    protected String to4HexString(int value) {
        final String defaultFormat ="%1$04x";
        // The short cast keeps the low 16 bits, and %x prints a negative short as unsigned, so -1
        // gives FFFF and 40000 gives 9C40.
        return String.format(defaultFormat, (short)value).toUpperCase();
    }

    private Integer uintValueFrom4HexString(String string, int index) throws NumberFormatException {
        // Parses the four characters at index as unsigned hex, so FFFF gives 65535, not -1.
        // substring needs four characters from index onward.
        return Integer.valueOf(string.substring(index,index+4), 16);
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
    public Object getRowHeaderName() {
        return "rpm";
    }

    @Override
    public boolean hasDwell() {
        return true;
    }

    @Override
    public boolean hasTwoMap() {
        // Matches the two-bank layout used by the address regions above.
        return true;
    }

    /**
     * Together with minThrottlePosition and scaleOfThrottlePosition this fixes 21 rows, which has
     * to stay equal to NUM_THOROTTLE_PER_COLUMN_ON_DEVICE.
     */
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

    /**
     * Column step of the table; isCellEnable also divides its rpm bounds by it.
     */
    @Override
    public int scaleOfEngineSpeed() {
        return 250;
    }

    @Override
    public int scaleOfThrottlePosition() {
        return 5;
    }

}
