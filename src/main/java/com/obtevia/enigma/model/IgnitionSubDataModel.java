/*
 * Models an ignition adjustment map as a grid of 21 throttle rows (0–100% in steps of 5) by 32
 * engine-speed columns (0–15500 rpm in steps of 500). Values are stored as integer tenths and
 * shown with one decimal. The same cells, reached through getValue and setValue, feed a table
 * whose rows are flipped so the highest throttle is on top, a 3D chart with listeners, and a
 * device image addressed by byte offset. In that image, offsets below 0x540 are map words,
 * 0x540–0x57F are dwell words, and 0x600–0x7FF are a header kept in a DeviceDataProperty; each
 * word travels as four uppercase hex digits. The header fields must be filled by
 * prepareWritingToDevice or prepareVerifyingToDevice before the image is read out, and
 * afterReadingFromDevice must run after all header bytes have been stored.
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
import java.util.Locale;
import java.util.Set;

public class IgnitionSubDataModel extends InjectionDataModel implements DeviceIOData {

    private final String LOG_TAG = "IgnitionSubDataModel";

    /**
     * Words per throttle row in the device layout; a flat word index splits into row = index / 32
     * and column = index % 32, so word 33 is row 1, column 1.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;

    /**
     * Scale between stored and device values; at 1.0 the read path multiplies by (int)(1 / 1.0) =
     * 1 and the write path by 1.0, so values pass unchanged.
     */
    private float UNIT_INJECTION_ON_DEVICE = 1.0f;

    /**
     * Holds the header fields and their byte image: toBytes builds the image from the fields,
     * fromBytes parses the fields back, and the string methods address the image at offset minus
     * 0x600.
     */
    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    /**
     * Written into the header on write and verify, and one of the fields afterVerifyingFromDevice
     * requires to match.
     */
    private String dataType = "IGNITION ADJUST";
    /**
     * Chooses the address in getEEpromAddress: 0 gives 0x7000, any other value 0xA000.
     */
    private int targetMap = 0;

    /**
     * Rounds to four significant digits before formatting in getValueAt, so 0.3f, whose exact
     * value is slightly above 0.3, becomes 0.3000 and formats as "0.3".
     */
    MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);

    /**
     * US symbols keep the decimal separator a dot on any device locale, matching what
     * Float.valueOf accepts when display text is parsed back.
     */
    DecimalFormat _format = new DecimalFormat("###0.0", new DecimalFormatSymbols(Locale.US));
    /**
     * Scale-1 divisor for toDisplayValue; dividing an integer by 10 always terminates, so
     * BigDecimal.divide does not throw here.
     */
    BigDecimal ten = new BigDecimal("10.0");

    static final int MAX_INJECTION_FOR_COLOR = 300;

    static final int MIN_INJECTION_FOR_COLOR = -300;

    /**
     * Hue arguments handed to ColorUtilsFirePlus in colorFor, colorForY and colorInvisibledForY.
     */
    private static final int HUE_FOR_MIN = 240;

    private static final int HUE_WIDTH = 240;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private Integer runningPosition;

    private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();

    /**
     * A set, so adding the same listener twice registers it once and noticeChanged calls it once.
     */
    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

    private Context context = null;

    private BaseApplication application = null;


    public IgnitionSubDataModel(Context context, BaseApplication application) {
        super(context, application);
        this.context = context;
        this.application = application;

        // Runs after super() returns and after this class's field initializers and assignments, so
        // anything it reaches in this class already sees the constants, context and application.
        createValue();
    }

    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    /**
     * With 0–100 in steps of 5 this gives 21 rows; getRowCount computes the same.
     */
    private int countOfThtottlePosision() {
        return ((maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1);
    }

    /**
     * 32 words per row times 21 rows is 672 words, or 1344 bytes = 0x540, which is where
     * getDwellAddress starts.
     */
    @Override
    public int getCount() {
        return (countOfEngineSpeed() * countOfThtottlePosision());
    }

    /**
     * Limits are held by the application in tenths; validate, adjustValue and getMaxValue compare
     * stored or scaled tenths against them.
     */
    @Override
    public int maxInjection() {
        return application.getMaxIgnitionSub();
    }

    @Override
    public int minInjection() {
        return application.getMinIgnitionSub();
    }

    /**
     * 16000 - 500 = 15500 rpm, giving (15500 - 0) / 500 + 1 = 32 columns, equal to the device row
     * width, so the column guards in the index accessors never skip at these constants.
     */
    @Override
    public int maxEngineSpeed() {
        return (16000 - scaleOfEngineSpeed());
    }

    @Override
    public String getDataType() {
        return dataType;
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
     * Passes throttle position first and engine speed second to the inherited getInjecton, the
     * reverse of this method's own order.
     */
    @Override
    public int getY(int xValue, int aZValue) {
        return (getInjecton(aZValue, xValue));
    }

    /**
     * Shows whole thousands in two places: 12000 becomes "12" and 500 becomes " 0".
     */
    @Override
    public String getAxisXName(int value) {
        return String.format("%1$2d", value / 1000);
    }

    /**
     * Turns tenths into one decimal, left-aligned in at least three characters: 125 gives "12.5",
     * 5 gives "0.5".
     */
    @Override
    public String getAxisYName(int value) {
        return String.format("%1$-3.1f", value / 10f);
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
        return context
                .getResources()
                .getString(R.string.axis_name_ignition_adjust_quantity);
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
     * Builds a fresh event per listener; the order follows the HashSet and is not fixed.
     */
    @Override
    public void noticeChanged() {
        for (Chart3DModelListener listener : chart3DModelListeners) {
            listener.chartModelChanged(new Chart3DMOdelEvent(this));
        }
    }

    /**
     * Offsets count bytes and each word is two bytes, so index / 2 is the word number; offset 6
     * reads word 3. Words past getCount() yield -1, which to4HexString sends out as "FFFF".
     */
    private Integer getValueWithIndex(int index) {
        int checkIndex = index / 2;
        if (checkIndex >= 0 && checkIndex < getCount()) {
            return getInjectionWithIndex(checkIndex);
        }
        return -1;
    }

    /**
     * Same halving for the dwell region, whose index is already relative to 0x540; words past
     * getDwellCount() (32) yield -1.
     */
    private Integer getValue2WithIndex(int index) {
        int checkIndex = index / 2;
        if (checkIndex >= 0 && checkIndex < getDwellCount()) {
            return getDwellWithIndex(checkIndex);
        }
        return -1;
    }

    /**
     * Rebuilds the byte image from the current header fields before slicing it, so a read reflects
     * the latest prepare call; the offset becomes relative to 0x600 and the length is halved
     * before it reaches getBytes.
     */
    private byte[] getByteValueWithOffset(int offset, int byteLength) {
        dataProperties.toBytes();
        offset -= this.getPropertyAddress();
        return dataProperties.getBytes(offset, byteLength / 2);
    }

    /**
     * Writes outside the map are dropped without notice.
     */
    private void setValueWithIndex(Integer value, int index) {
        int checkIndex = index / 2;
        if (checkIndex >= 0 && checkIndex < getCount()) {
            setInjectionWithIndex(value, checkIndex);
        }
    }

    private void setValue2WithIndex(Integer value, int index) {
        int checkIndex = index / 2;
        if (checkIndex >= 0 && checkIndex < getDwellCount()) {
            setDwellWithIndex(value, checkIndex);
        }
    }

    /**
     * Unlike the read path this calls neither toBytes nor fromBytes: bytes land in the image and
     * become fields only when afterReadingFromDevice runs fromBytes.
     */
    private void setByteValueWithOffset(byte[] value, int offset, int byteLength) {
        offset -= this.getPropertyAddress();
        dataProperties.setBytes(value, offset, byteLength / 2);
    }

    /**
     * An index outside the map counts as a match, so comparisons over padding words never fail;
     * the Integer argument unboxes against the int from getInjectionWithIndex, so values compare
     * numerically.
     */
    private boolean compareValueWithIndex(Integer value, int index) {
        boolean result = false;
        int checkIndex = index / 2;
        if (checkIndex < 0) {
            return true;
        }
        if (checkIndex >= getCount()) {
            return true;
        }
        result = (getInjectionWithIndex(checkIndex) == value);
        return result;
    }

    /**
     * Decodes the stored bytes one character per byte with ISO-8859-1 and compares them
     * case-insensitively to the received string.
     */
    private boolean compareByteValueWithOffset(String compareValue, int offset,
            int byteLength) {
        boolean result = false;
        offset -= this.getPropertyAddress();
        try {
            result = compareValue.equalsIgnoreCase(new String(dataProperties
                    .getBytes(offset, byteLength / 2), "ISO8859_1"));
        } catch (UnsupportedEncodingException e) {
            result = false;
        }
        return result;
    }

    /**
     * Dwell counterpart of compareValueWithIndex, with the same rule that out-of-range indexes
     * match.
     */
    private boolean compareValue2WithIndex(Integer value, int index) {
        boolean result = false;
        int checkIndex = index / 2;
        if (checkIndex < 0) {
            return true;
        }
        if (checkIndex >= getDwellCount()) {
            return true;
        }
        result = (getDwellWithIndex(checkIndex) == value);
        return result;
    }

    /**
     * Dwell words start right after the 672 map words (0x540 bytes) and run 32 words, 64 bytes, up
     * to 0x580.
     */
    private Integer getDwellAddress() {
        return 0x540;

    }

    private Integer getTempAddress() {
        return 0x580;
    }

    /**
     * Exclusive upper bound of the header region that starts at 0x600.
     */
    private Integer getTwoBankOffset() {
        return 0x800;
    }

    @Override
    public void setTargetMap(int target) {
        this.targetMap = target;
    }

    @Override
    public int getTargetMap() {
        return this.targetMap;
    }

    /**
     * Start of the header region; the header accessors subtract it so the byte image is addressed
     * from 0.
     */
    @Override
    public Integer getPropertyAddress() {
        return 0x600;
    }

    @Override
    public Integer getBankCount() {
        return 2;
    }

    @Override
    public Integer getEEpromAddress() {
        return this.targetMap == 0 ? 0x7000 : 0xA000;
    }

    /**
     * Each loop step covers four hex digits, one two-byte word, so the byte index advances by i /
     * 2: for offset 0 and byteLength 4, i = 0 and 4 read bytes 0 and 2, words 0 and 1, giving
     * eight digits. Offsets in 0x580–0x5FF or from 0x800 up come back as runs of "FFFF".
     */
    @Override
    public String getStringWithOffset(int offset, int byteLength) {
        StringBuffer result = new StringBuffer();
        if (offset < this.getDwellAddress()) {
            for (int i = 0; i < byteLength * 2; i += 4) {
                result.append(to4HexString(getValueWithIndex(i / 2 + offset)));
            }
        } else if (offset >= this.getDwellAddress() && offset < this.getTempAddress()) {
            int adjustOffset = offset - this.getDwellAddress();
            for (int i = 0; i < byteLength * 2; i += 4) {
                result.append(to4HexString(getValue2WithIndex(i / 2 + adjustOffset)));
            }
        } else if (offset >= this.getPropertyAddress()
                && offset < this.getTwoBankOffset()) {
            // The header region returns raw ISO-8859-1 characters instead of hex; byteLength * 2
            // is passed on and halved back to byteLength in getByteValueWithOffset.
            try {
                result.append(new String(getByteValueWithOffset(offset, byteLength * 2),
                        "ISO8859_1"));
            } catch (final UnsupportedEncodingException e) {
                for (int i = 0; i < byteLength; i += 1) {
                    result.append(new String(" "));
                }
            }
        } else {
            for (int i = 0; i < byteLength * 2; i += 4) {
                result.append(to4HexString(-1));
            }
        }

        // Trims to two characters per requested byte.
        return result.substring(0, byteLength * 2);
    }

    /**
     * Parses four hex digits per word and stores them from offset on; at the first unparsable
     * group it returns false, leaving words already stored in place. The string length is expected
     * to be a multiple of four, since each step reads a full group. Offsets outside the three
     * regions are ignored and report true.
     */
    @Override
    public boolean setStringWithOffset(String string, int offset) {
        if (offset < this.getDwellAddress()) {
            for (int i = 0; i < string.length(); i += 4) {
                try {
                    setValueWithIndex(intValueFrom4HexString(string, i), i / 2 + offset);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (offset >= this.getDwellAddress() && offset < this.getTempAddress()) {
            int adjustOffset = offset - this.getDwellAddress();
            for (int i = 0; i < string.length(); i += 4) {
                try {
                    setValue2WithIndex(intValueFrom4HexString(string, i), i / 2
                            + adjustOffset);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else if (offset >= this.getPropertyAddress()
                && offset < this.getTwoBankOffset()) {
            // Header text is stored byte for byte; the character count is halved in
            // setByteValueWithOffset, matching what the read path passes for a string of the same
            // length.
            try {
                setByteValueWithOffset(string.getBytes("ISO8859_1"), offset,
                        string.length());
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first mismatch or unparsable group. In the header region bytes are compared
     * only when compareProperty is set, so a caller can skip the header text and still check the
     * words; other offsets always match.
     */
    @Override
    public boolean compareStringWithOffset(String string, int offset,
            boolean compareProperty) {
        if (offset < this.getDwellAddress()) {
            for (int i = 0; i < string.length(); i += 4) {
                boolean result;
                try {
                    result = compareValueWithIndex(intValueFrom4HexString(string, i), i
                            / 2 + offset);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
        } else if (offset >= this.getDwellAddress() && offset < this.getTempAddress()) {
            int adjustOffset = offset - this.getDwellAddress();
            for (int i = 0; i < string.length(); i += 4) {
                boolean result;
                try {
                    result = compareValue2WithIndex(intValueFrom4HexString(string, i), i
                            / 2 + adjustOffset);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
        } else if (offset >= this.getPropertyAddress()
                && offset < this.getTwoBankOffset()) {
            if (compareProperty
                    && !compareByteValueWithOffset(string, offset, string.length())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Stamps the current time as savedTime and rebuilds the byte image, so the header read out
     * afterwards by getStringWithOffset carries these fields.
     */
    @Override
    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = this.getModelName();
        dataProperties.dataType = this.getDataType();
        dataProperties.title = this.getTitle();
        dataProperties.comment = this.getComment();
        dataProperties.savedTime = nowDateString();

        dataProperties.toBytes();
    }

    /**
     * Same as the write preparation except that savedTime keeps the model's stored value instead
     * of a new timestamp.
     */
    @Override
    public void prepareVerifyingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = this.getModelName();
        dataProperties.dataType = this.getDataType();
        dataProperties.title = this.getTitle();
        dataProperties.comment = this.getComment();
        dataProperties.savedTime = this.getSavedTime();

        dataProperties.toBytes();
    }

    /**
     * fromBytes parses the header bytes stored by setStringWithOffset, and the six fields are then
     * copied into the model.
     */
    @Override
    public void afterReadingFromDevice() {
        DeviceDataProperty target = dataProperties;

        target.fromBytes();
        setVersion(target.version);
        setModelName(target.modelName);
        setDataType(target.dataType);
        setTitle(target.title);
        setComment(target.comment);
        setSavedTime(target.savedTime);

    }

    /**
     * Checks version, model name, data type, title, comment and saved time in that order; only the
     * first mismatch is logged, and true comes back only when all six match.
     */
    @Override
    public boolean afterVerifyingFromDevice() {
        DeviceDataProperty target = dataProperties;

        target.fromBytes();
        if (!getVersion().equals(target.version)) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + target.version);
        }
        else if (!getModelName().equals(target.modelName)) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + target.modelName);
        }
        else if (!getDataType().equals(target.dataType)) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + target.dataType);
        }
        else if (!getTitle().equals(target.title)) {
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + target.title);
        }
        else if (!getComment().equals(target.comment)) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + target.comment);
        }
        else {
            if (getSavedTime().equals(target.savedTime)) {
                return true;
            }
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + target.savedTime);
        }

        return false;
    }

    /**
     * Returns the field as last set by a prepare call or parsed by fromBytes; it does not reparse
     * the image.
     */
    @Override
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    /**
     * Splits the flat word index by the device width of 32, so index 40 is row 1, column 8;
     * columns beyond getColumnCount() read as 0.
     */
    @Override
    public int getInjectionWithIndex(int index) {
        int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (column >= getColumnCount()) {
            return 0;
        }
        String str = getValue(row, column).toString();
        if (str == "") {
            return 0;
        }
        else {
            return Integer.valueOf(str).intValue() * (int) (1 / UNIT_INJECTION_ON_DEVICE);
        }
    }

    /**
     * Uses the same row and column split as the getter and ignores columns beyond
     * getColumnCount().
     */
    @Override
    public void setInjectionWithIndex(int value, int index) {
        int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (column >= getColumnCount()) {
            return;
        }
        setValue(value * UNIT_INJECTION_ON_DEVICE, row, column);
    }

    /**
     * One dwell word per engine-speed column, 32 in all.
     */
    @Override
    public int getDwellCount() {
        return countOfEngineSpeed();
    }

    @Override
    public int getColumnCount() {
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
    }

    @Override
    public int getRowCount() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    /**
     * A value inside the limits comes back as the original object, not reformatted.
     */
    @Override
    public Object adjustValue(Object aValue, int aRow, int aColumn) {
        Object result = aValue;
        // Clamps the value to the ignition-sub limits, which are stored in tenths, so a limit of
        // 155 clamps to 15.5. Unparsable input is returned unchanged.
        try {
            int iValue = (int) (Float.valueOf(aValue.toString()) * 10);
            if (iValue > maxInjection()) {
                result = maxInjection() / 10f;
            }
            else if (iValue < minInjection()) {
                result = minInjection() / 10f;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Column headings are rpm: column 3 is 0 + 3 * 500 = "1500".
     */
    @Override
    public Object getColumnName(int column) {
        return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
    }

    /**
     * Row 0 is the top of the table and shows the highest throttle: with 21 rows, row 0 is 5 * 20
     * = "100%" and row 20 is "0%".
     */
    @Override
    public Object getRowName(int row) {
        return "" + (scaleOfThrottlePosition() * (getRowCount() - row - 1)) + "%";
    }


    /**
     * Maps the table row to the storage row the other way up, then turns tenths into text: a
     * stored 125 becomes 12.5f and then "12.5".
     */
    @Override
    public Object getValueAt(int row, int column) {
        float before = ((Integer) getValue(getRowCount() - row - 1, column))
                .floatValue() / 10.0f;
        BigDecimal bd = new BigDecimal(before, _mathContext);
        return _format.format(bd);

    }

    /**
     * Reverses getValueAt: "12.5" is stored as 125 in storage row getRowCount() - row - 1; the
     * cast truncates toward zero, so "-1.25" gives -12.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        setValue((int) (Float.valueOf(value.toString()).floatValue() * 10),
                getRowCount() - row - 1, column);
    }

    /**
     * Tenths to text: -5 becomes "-0.5", 125 becomes "12.5".
     */
    @Override
    public String toDisplayValue(int value) {
        BigDecimal bd = new BigDecimal(value).divide(ten);
        return _format.format(bd);
    }

    /**
     * Text to tenths, truncating toward zero; unparsable text yields 0.
     */
    @Override
    public int fromDisplayValue(String displayValue) {
        int result = 0;

        try {
            result = (int) (Float.valueOf(displayValue).floatValue() * 10);
        } catch (Exception e) {
            result = 0;

        }

        return result;
    }

    @Override
    public int getMaxValue() {
        return maxInjection();
    }

    @Override
    public String getIncOrDecTitle() {
        return context.getResources().getString(R.string.title_inc_or_dec_ignitionSub);
    }

    @Override
    public String getIncTitle() {
        return context.getResources().getString(R.string.action_inc_ignitionSub);
    }

    @Override
    public String getDecTitle() {
        return context.getResources().getString(R.string.action_dec_ignitionSub);
    }

    @Override
    public String getInputTitle() {
        return context.getResources().getString(R.string.action_input_ignitionSub);
    }

    /**
     * Returns null when the value is acceptable and a message otherwise. An empty string and a
     * lone minus sign pass, and Float values are used as they are. Unparsable input, or input
     * whose tenths fall outside the limits, gets the message, whose bounds are the limits divided
     * by 10 in integer arithmetic, so a limit of 155 shows as 15.
     */
    @Override
    public String validate(Object aValue) {
        Float value = null;
        if ("".equals(aValue)) {
            return null;
        }
        if ("-".equals(aValue)) {
            return null;
        }
        String result = null;
        try {
            if (aValue instanceof Float) {
                value = (Float) aValue;
            }
            else {
                value = Float.valueOf(aValue.toString());
            }
        } catch (NumberFormatException e) {
        }
        if (value == null || (value * 10 < minInjection() || value * 10 > maxInjection()) && value != null) {
            result = context.getString(R.string.message_alert_outof_injection,
                    minInjection() / 10, maxInjection() / 10);
        }
        return result;
    }

    /**
     * Converts the shown text back to tenths for the colour scale; a failed parse colours as 0.
     */
    @Override
    public Integer colorFor(int row, int colum) {
        Integer value = 0;

        try {
            value = (int) (Float.valueOf(getValueAt(row, colum).toString()) * 10);
        } catch (Exception e) {
        }
        int minI = application.getMinIgnitionSubForColor();
        Integer color = ColorUtilsFirePlus.valueToARGB(application.getMaxIgnitionSubForColor(), minI,
                value, HUE_FOR_MIN, HUE_WIDTH);
        // Subtracting Integer.MIN_VALUE wraps around and flips bit 31, the top bit of alpha, so an
        // alpha of 0xFF becomes 0x7F for a cell outside the idle windows. The row is flipped first
        // because isCellVisible works on storage rows.
        int visibleAlpha = 0;
        if (!this.isCellVisible(getRowCount() - 1 - row, colum)) {
            visibleAlpha = Integer.MIN_VALUE;
        }
        return color - visibleAlpha;
    }

    /**
     * Non-negative values get the blue shade and negative ones the red shade; text that does not
     * parse as a number counts as 0 and gets blue.
     */
    @Override
    public Integer activeCellColor(int row, int column) {
        int value = 0;
        try {
            value = (int) (Float.valueOf(getValueAt(row, column).toString()) * 10);
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value >= 0 ? Color.argb(255, 0x00, 0x33, 0xcc) : Color.argb(255, 0xcc,
                0x33, 0x00);
    }

    /**
     * Same two idle windows as isCellVisible, but tested in raw rpm and throttle units with
     * inclusive bounds; when the idle map is off, every point is visible.
     */
    @Override
    public boolean isYVisible(int speed, int position) {
        if (!application.showIdleSparkMap()) {
            return true;
        }

        return (speed >= application.getIdleSparkStartRpm1()
                && speed <= application.getIdleSparkFinishRpm1()
                && position >= application.getIdleSparkStartTps1()
                && position <= application.getIdleSparkFinishTps1())
                || (speed >= application.getIdleSparkStartRpm2()
                        && speed <= application.getIdleSparkFinishRpm2()
                        && position >= application.getIdleSparkStartTps2() && position <= application
                        .getIdleSparkFinishTps2());

    }

    /**
     * Scales the 0–255 RGB components from ColorUtilsFirePlus to the 0–1 floats DrawingColor
     * takes.
     */
    @Override
    public DrawingColor colorForY(int y) {
        int minI = application.getMinIgnitionSubForColor();
        int[] colorArray = ColorUtilsFirePlus.valueToRGBArray(
                application.getMaxIgnitionSubForColor(), minI, y, HUE_FOR_MIN, HUE_WIDTH);
        return new DrawingColor((float) colorArray[0] / 255, (float) colorArray[1] / 255,
                (float) colorArray[2] / 255);
    }

    /**
     * Row-major cell number: row 2, column 5 gives 2 * 32 + 5 = 69; a row or column past the
     * counts gives null.
     */
    private Integer indexOf(int row, int column) {
        if (row >= getRowCount() || column >= getColumnCount()) {
            return null;
        }
        return row * getColumnCount() + column;
    }




    /**
     * Converts window bounds to cell indexes by integer division, which lines up with cells
     * because the minimum speed and throttle are 0: a start of 1000 rpm is column 2 and a finish
     * of 2999 rpm is column 5. Both bounds are inclusive, and a cell inside either window is
     * visible.
     */
    private Boolean isCellVisible(int row, int column) {
        if (!application.showIdleSparkMap()) {
            return true;
        }
        int colStart1 = application.getIdleSparkStartRpm1() / scaleOfEngineSpeed();
        int colFinish1 = application.getIdleSparkFinishRpm1() / scaleOfEngineSpeed();
        int rowStart1 = application.getIdleSparkStartTps1() / scaleOfThrottlePosition();
        int rowFinish1 = application.getIdleSparkFinishTps1() / scaleOfThrottlePosition();
        int colStart2 = application.getIdleSparkStartRpm2() / scaleOfEngineSpeed();
        int colFinish2 = application.getIdleSparkFinishRpm2() / scaleOfEngineSpeed();
        int rowStart2 = application.getIdleSparkStartTps2() / scaleOfThrottlePosition();
        int rowFinish2 = application.getIdleSparkFinishTps2() / scaleOfThrottlePosition();
        if ((row >= rowStart1 && row <= rowFinish1 && column >= colStart1 && column <= colFinish1)
                || (row >= rowStart2 && row <= rowFinish2 && column >= colStart2 && column <= colFinish2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns 10, the factor between stored tenths and displayed units used throughout this class;
     * dwellPointAdjust returns the same.
     */
    @Override
    public float pointAdjust() {
        return 10.f;
    }

    @Override
    public float dwellPointAdjust() {
        return 10.f;
    }

    /**
     * Truncates to 16 bits and formats as four uppercase hex digits: -100 becomes "FF9C" and 70000
     * becomes "1170".
     */
    @Override
    protected String to4HexString(int target) {
        return String.format("%1$04x", (short) target).toUpperCase();
    }

    /**
     * Reads four hex digits as a signed 16-bit word: "FF9C" is 65436, at or above 32768, so the
     * short cast gives -100.
     */
    private Integer intValueFrom4HexString(String hexString, int startPos)
            throws NumberFormatException {
        int result = Integer.valueOf(
                hexString.substring(startPos, startPos + 4), 16).intValue();
        if (result >= 32768) {
            result = (short) result;
        }
        return result;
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
     * Fixed grid bounds, speed from 0 in 500 rpm steps and throttle 0–100 in 5% steps; the row and
     * column counts, names and isCellVisible all derive from these.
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

    @Override
    public int scaleOfEngineSpeed() {
        return 500;
    }

    @Override
    public int scaleOfThrottlePosition() {
        return 5;
    }

    @Override
    public Object getColumnHeaderName() {
        return "TPS";
    }

    @Override
    public Object getRowHeaderName() {
        return "rpm";
    }

    /**
     * Matches the dwell region that the offset methods handle from 0x540.
     */
    @Override
    public boolean hasDwell() {
        return true;
    }

    @Override
    public boolean hasTwoMap() {
        return true;
    }

    /**
     * Same as colorForY but passes the extra argument 153 to the colour helper.
     */
    @Override
    public DrawingColor colorInvisibledForY(int y) {
        int minI = application.getMinIgnitionSubForColor();
        int[] colorArray = ColorUtilsFirePlus.valueToRGBArray(
                application.getMaxIgnitionSubForColor(), minI, y, HUE_FOR_MIN, HUE_WIDTH,
                153);
        return new DrawingColor((float) colorArray[0] / 255, (float) colorArray[1] / 255,
                (float) colorArray[2] / 255);
    }

}
