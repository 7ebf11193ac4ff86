/*
 * Holds a 31-point table of values keyed by temperature steps from -10 to 140, and exposes it both
 * to a chart and to device transfer. The chart side reads and writes table values clamped to the
 * static min and max. Those bounds are taken from the application at construction, so creating
 * another instance resets them for every instance. The device side addresses memory by offset:
 * offsets below 0x200 map two bytes per table word, exchanged as four hex characters, and offsets
 * from 0x200 go to the byte image of a DeviceDataProperty. The prepare methods fill that image
 * from the header fields before writing or verifying, and the after methods parse it back to load
 * or compare them.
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

/**
 * 水温噴射補正設定データモデル
 */
public class EngineTempFuelAdjustModel extends AbstractInOutData implements ChartModel, DeviceIOData {
    private final String LOG_TAG = "EngineTempFuelAdjustModel";
    /**
     * Selects which of the two maps the device address points at: 0 gives 0x6400 and any other
     * value gives 0x9400.
     */
    private int targetMap = 0;
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * Static, so every instance shares the bounds set by the most recently constructed one.
     */
    private static int max = 0;
    private static int min = 0;
    /**
     * Byte image of the header area at 0x200 and above, filled by toBytes and parsed by fromBytes.
     */
    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    /**
     * The 31 params step by 5 from -10 to 140, and their order is the table order used by index
     * and by device offset.
     */
    private CollectionData[] datas = new CollectionData[]{
            new CollectionData(-10), new CollectionData(-5), new CollectionData(0), new CollectionData(5),
            new CollectionData(10), new CollectionData(15), new CollectionData(20), new CollectionData(25),
            new CollectionData(30), new CollectionData(35), new CollectionData(40), new CollectionData(45),
            new CollectionData(50), new CollectionData(55), new CollectionData(60), new CollectionData(65),
            new CollectionData(70), new CollectionData(75), new CollectionData(80), new CollectionData(85),
            new CollectionData(90), new CollectionData(95), new CollectionData(100), new CollectionData(105),
            new CollectionData(110), new CollectionData(115), new CollectionData(120), new CollectionData(125),
            new CollectionData(130), new CollectionData(135), new CollectionData(140)};

    private BaseApplication application;
    private Context context;

    /**
     * コンストラクタ
     */
    public EngineTempFuelAdjustModel(Context context, BaseApplication application) {
        this.context = context;
        this.application = application;
        max = application.getEngineTempFuelAdjustMax();
        min = application.getEngineTempFuelAdjustMin();
    }

    public CollectionData[] getCollections() {
        return datas;
    }

    public void setValue(int value, int index) {
        datas[index].value = value;
    }

    public int getValue(int index) {
        return datas[index].value;
    }

    public int getParam(int index) {
        return datas[index].param;
    }

    public int getCount() {
        return datas.length;
    }

    @Override
    public String getDataType() {
        return "FUELRATE";
    }

    public String getValueForFile(int index) {
        // Values are kept in tenths, so 125 is written as "12.5", always with a dot because of
        // Locale.US.
        return String.format(Locale.US, "%.1f", ((float) datas[index].value) / 10);
    }

    /**
     * スケール数取得
     *
     * @return スケール数
     */
    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getX(int index) {
        return datas[index].param;
    }

    /**
     * 算出したY座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithIndex(int index) {
        // Tick 0 is min and tick 4 is max; with min -200 and max 200, index 2 gives 2*400/4 = 200,
        // then 200 + (-200) = 0.
        int yvalue = index *
                (getYMax() - getYMin()) /
                (getYScaleCount() - 1);
        return yvalue + getYMin();
    }

    /**
     * Y座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithX(int index) {
        // Clamps only what the chart shows; the stored value is left out of range.
        if (datas[index].value > getYMax())
            return getYMax();
        if (datas[index].value < getYMin())
            return getYMin();
        return datas[index].value;
    }

    /**
     * Y座標値の設定
     *
     * @param y     Y座標値
     * @param index インデックス
     */
    @Override
    public void setYWithX(int y, int index) {
        // Unlike getYWithX, this clamps the stored value itself, so a drag beyond max saves max.
        int newY = y;
        if (newY > getYMax())
            newY = getYMax();

        if (newY < getYMin())
            newY = getYMin();

        datas[index].value = newY;
    }

    /**
     * X軸目盛文字列の取得
     *
     * @param index 多項目の場合のパラメータ
     * @return 目盛文字列
     */
    @Override
    public Object getXScaleTitle(int index) {
        // Only even indices get a label, so index 0 shows "-10", index 1 is blank and index 2
        // shows "0".
        if (index % 2 == 0)
            return "" + String.format("%d", datas[index].param);
        return "";
    }

    /**
     * Y軸目盛文字列の取得
     *
     * @param index インデックス
     * @return 目盛文字列
     */
    @Override
    public Object getYScaleTitle(int index) {
        // Integer division truncates toward zero, so a tick of -150 is shown as "-15" and 155 as
        // "15".
        return "" + (getYWithIndex(index) / 10);
    }

    /**
     * Y座標の最大を取得します。
     *
     * @return 最大値
     */
    public static int getYMax() {
        return max;
    }

    /**
     * Y座標の最小値を取得します。
     *
     * @return 最小値
     */
    public static int getYMin() {
        return min;
    }

    @Override
    public int getYScaleCount() {
        return 5;
    }

    @Override
    public boolean hasTwoMap() {
        return true;
    }

    @Override
    public void setTargetMap(int targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    public int getTargetMap() {
        return targetMap;
    }

    @Override
    public Integer getPropertyAddress() {
        return 0x200;
    }

    @Override
    public Integer getBankCount() {
        return 1;
    }

    @Override
    public Integer getEEpromAddress() {
        // The address depends on targetMap, so setTargetMap must be called before a transfer to
        // reach the second map.
        return targetMap == 0 ? 0x6400 : 0x9400;
    }

    // the value table starts at offset 0x180, two bytes per entry
    private Integer getValueWithIndex(int index) {
        // Offset 0x184 gives i = 2, which is the entry for 0; an offset outside the table returns
        // -1, which to4HexString renders as "FFFF".
        int i = (index - 0x180) / 2;
        if (0 <= i && i < getCount()) {
            return getValue(i);
        }
        return -1;
    }

    private byte[] getByteValueWithOffset(int index, int size) {
        // Rebuilds the byte image from the current fields first, so reads reflect the latest
        // header values.
        dataProperties.toBytes();
        // Offsets are relative to 0x200, and size counts hex characters, so halving it gives the
        // byte count.
        int offset = index - getPropertyAddress();
        return dataProperties.getBytes(offset, size / 2);
    }

    private void setValueWithIndex(Integer value, int index) {
        int i = (index - 0x180) / 2;
        // Words that fall outside the table are dropped without error.
        if (0 <= i && i < getCount()) {
            setValue(value, i);
        }
    }

    private void setByteValueWithOffset(byte[] value, int index, int size) {
        int offset = index - getPropertyAddress();
        dataProperties.setBytes(value, offset, size / 2);
    }

    private boolean compareValueWithIndex(Integer value, int index) {
        int i = (index - 0x180) / 2;
        // Offsets outside the table count as a match, so they never fail a verify.
        if (0 > i || i >= getCount()) {
            return true;
        }
        return getValue(i) == value;
    }

    private boolean compareByteValueWithOffset(String value, int index, int size) {
        int offset = index - getPropertyAddress();
        String readValue = null;
        try {
            readValue = new String(dataProperties.getBytes(offset, size / 2), "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // Case-insensitive, so a difference only in letter case still matches.
        if (!value.equalsIgnoreCase(readValue)) {
            return false;
        }
        return true;
    }

    @Override
    public String getStringWithOffset(int offset, int size) {
        StringBuffer buf = new StringBuffer();
        // Offset 0x180 with size 4 reads entries 0 and 1 and returns eight hex characters.
        if (offset < getPropertyAddress()) {
            // The loop steps 4 chars per word while the offset steps 2 bytes, hence offset + i / 2.
            for (int i = 0; i < size * 2; i += 4) {
                buf.append(to4HexString(getValueWithIndex(offset + i / 2)));
            }
        } else {
            try {
                buf.append(new String(getByteValueWithOffset(offset, size * 2), "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                for (int j = 0; j < size; j++) {
                    buf.append(new String(" "));
                }
            }
        }
        return buf.substring(0, size * 2);
    }

    @Override
    public boolean setStringWithOffset(String s, int offset) {
        // "FFF6" at 0x180 stores -10 in entry 0; a bad hex word returns false, but words before it
        // are already stored.
        if (offset < getPropertyAddress()) {
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    Integer value = intValueFrom4HexString(s, i);
                    setValueWithIndex(value, i / 2 + offset);
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
        } else {
            try {
                setByteValueWithOffset(s.getBytes("ISO8859_1"), offset, s.length());
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean compareStringWithOffset(String s, int offset, boolean isDat) {
        if (offset < getPropertyAddress()) {
            for (int i = 0; i < s.length(); i += 4) {
                try {
                    Integer value = intValueFrom4HexString(s, i);
                    if (compareValueWithIndex(value, i / 2 + offset) == false) {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
        } else {
            // Header bytes are only compared when isDat is set; otherwise that area always passes.
            if (isDat) {
                if (compareByteValueWithOffset(s, offset, s.length()) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Writing stamps the current time, while verifying reuses the saved time, so a verify
        // matches what was written.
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
        // Parses the bytes read from the device before copying each header field into the model.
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
        dataProperties.fromBytes();
        // Checks the fields in order, logs the first mismatch and stops there.
        if (getVersion().equals(dataProperties.version) == false) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
            return false;
        }
        if (getModelName().equals(dataProperties.modelName) == false) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
            return false;
        }
        if (getDataType().equals(dataProperties.dataType) == false) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
            return false;
        }
        if (getTitle().equals(dataProperties.title) == false) {
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
            return false;
        }
        if (getComment().equals(dataProperties.comment) == false) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
            return false;
        }
        if (getSavedTime().equals(dataProperties.savedTime) == false) {
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
            return false;
        }
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        // Meaningful only after the image has been parsed or prepared.
        return dataProperties.savedTime;
    }

    protected String nowDateString() {
        return formatDate(new Date());
    }

    private String formatDate(Date date) {
        // A new formatter per call, with the default locale.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private String to4HexString(int i) {
        // The short cast keeps the low 16 bits, so -10 becomes "FFF6".
        return String.format("%1$04x", (short) i).toUpperCase();
    }

    private Integer intValueFrom4HexString(String str, int index) throws NumberFormatException {
        int value = Integer.valueOf(str.substring(index, index + 4), 16);
        // Undoes the 16-bit two's complement: "FFF6" reads as 65526, which is at least 0x8000, so
        // the result is -10.
        if (value >= 0x8000) {
            value -= 0x10000;
        }
        return value;
    }
}
