/*
 * Keeps sixteen integer parameter slots like DeviceParameters, but names only one flag slot, the
 * rev and pit-in limits and two switch slots. It adds a target map that chooses one of two EEPROM
 * address ranges. Set targetMap before asking for addresses, since getEEpromAddress reads it on
 * each call. Dwell, byte-data and lifecycle methods do nothing or return zero, empty or true.
 */
package com.obtevia.enigma.device.entity;

public class FunctionParameters implements DeviceData {

    private static final int COUNT = 16;

    private static final int IDX_LIMITER_CUT = 0;

    private static final int IDX_REV_LIMIT = 1;

    private static final int IDX_PIT_IN_LIMIT = 7;

    private static final int IDX_VVA_SWITCH = 10;

    private static final int IDX_LOOPBACK_SWITCH = 11;

    /**
     * Slots start null. getValueWithIndex reports them as 0, but the typed getters and the flag
     * setter unbox them and throw NullPointerException until the slot is set.
     */
    private Integer[] parameters = new Integer[COUNT];

    /**
     * 0 selects the lower address range, and any other value selects the upper one.
     */
    private int targetMap = 0;

    public FunctionParameters() {
    }

    @Override
    public void setDwellValueWithIndex(Integer value, int index) {
    }

    @Override
    public Integer getDwellValueWithIndex(int index) {
        return 0;
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public int getDwellCount() {
        return 0;
    }

    @Override
    public int getByteDataCount() {
        return 0;
    }

    @Override
    public byte[] getByteValueWithOffset(int index, int count) {
        return new byte[0];
    }

    @Override
    public void setByteValueWithOffset(byte[] bytes, int index, int count) {
    }

    @Override
    public void setValueWithIndex(Integer value, int index) {
        parameters[index] = value;
    }

    @Override
    public Integer getValueWithIndex(int index) {
        Integer value = parameters[index];
        return value != null ? value.intValue() : 0;
    }

    public int getRevLimit() {
        return parameters[IDX_REV_LIMIT];
    }

    public void setRevLimit(int revLimit) {
        parameters[IDX_REV_LIMIT] = revLimit;
    }

    /**
     * Here the pit-in limiter is bit 0 of slot 0, whereas DeviceParameters keeps it in bit 1 and
     * uses bit 0 for limiter cut, so the two types do not share a flag layout.
     */
    public boolean isPitInLimitter() {
        int mask = 0x01;
        return (parameters[IDX_LIMITER_CUT] & mask) != 0x00;
    }

    public void setPitInLimitter(boolean pitInLimitter) {
        if (pitInLimitter) {
            parameters[IDX_LIMITER_CUT] |= 0x01;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~0x01;
        }
    }

    public int getPitInLimit() {
        return parameters[IDX_PIT_IN_LIMIT];
    }

    public void setPitInLimit(int pitInLimit) {
        parameters[IDX_PIT_IN_LIMIT] = pitInLimit;
    }

    public int getVVASwitch() {
        return parameters[IDX_VVA_SWITCH];
    }

    public void setVVASwitch(int vvaSwitch) {
        parameters[IDX_VVA_SWITCH] = vvaSwitch;
    }

    public int getLoopbackSwitch() {
        return parameters[IDX_LOOPBACK_SWITCH];
    }

    public void setLoopbackSwitch(int loopbackSwitch) {
        parameters[IDX_LOOPBACK_SWITCH] = loopbackSwitch;
    }

    /**
     * Inclusive range 5000 to 14000, the same limits as DeviceParameters.
     */
    public static boolean isValidRevLimit(int revLimit) {
        return revLimit <= maxRevLimit() && revLimit >= minRevLimit();
    }

    public static boolean isValidRevLimit(int revLimit, int maxRevLimit,
            int minRevLimit) {
        return revLimit <= maxRevLimit && revLimit >= minRevLimit;
    }

    public static int maxRevLimit() {
        return 14000;
    }

    public static int minRevLimit() {
        return 5000;
    }

    public static boolean isValidPitInLimit(int pitInLimit) {
        return pitInLimit <= maxPitInLimit() && pitInLimit >= minPitInLimit();
    }

    public static int maxPitInLimit() {
        return 9000;
    }

    public static int minPitInLimit() {
        return 4000;
    }

    protected String to4HexString(int i) {
        return String.format("%1$04x", (short) i).toUpperCase();
    }

    @Override
    public String getEEpromAddress(int index) {
        // Map 0 starts at 30720 (0x7800) and any other map at 31744 (0x7C00), 1024 apart. For
        // example, index 16 on map 1 gives 31760, returned as "7C10".
        int address = targetMap == 0 ? index + 30720
                : index + 31744;
        return to4HexString(address);
    }

    @Override
    public void prepareWritingToDevice() {
    }

    @Override
    public void prepareVerifyingToDevice() {
    }

    @Override
    public void afterReadingFromDevice() {
    }

    @Override
    public boolean afterVerifyingFromDevice() {
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        return "";
    }

    public void setTargetMap(int map) {
        targetMap = map;
    }

    public int getTargetMap() {
        return targetMap;
    }
}
