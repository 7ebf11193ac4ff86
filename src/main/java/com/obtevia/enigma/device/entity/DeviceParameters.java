/*
 * Keeps sixteen integer parameter slots, exchanged through the DeviceData index accessors, with
 * typed accessors over named slots and static range checks for rev and pit-in limits. Slot 0 packs
 * two flags as bits, and the map and output option slots act as booleans. The EEPROM address of a
 * slot is its index plus 8192, given as four uppercase hex digits. The dwell, byte-data and device
 * lifecycle methods do nothing or return zero, empty or true, so only the slot array carries
 * state.
 */
package com.obtevia.enigma.device.entity;

public class DeviceParameters implements DeviceData {

    private static final int COUNT = 16;

    private static final int IDX_LIMITER_CUT = 0;

    private static final int IDX_REV_LIMIT = 1;

    private static final int IDX_TPS_LOW = 2;

    private static final int IDX_TPS_HIGH = 3;

    private static final int IDX_SUBFULLSWRPM = 4;

    private static final int IDX_SUBFULLSWHIS = 5;

    private static final int IDX_NOREVLIMITHIS = 6;

    private static final int IDX_PIT_IN_LIMIT = 7;

    private static final int IDX_MAP = 8;

    private static final int IDX_IDLE_ADJUST = 9;

    private static final int IDX_VVA_SWITCH = 10;

    private static final int IDX_LOOPBACK_SWITCH = 11;

    private static final int IDX_CLOSEDLOOP_ADJUST = 12;

    private static final int IDX_OUTPUTOPTION_SWITCH = 13;

    /**
     * Slots start as null. getValueWithIndex reports an unset slot as 0, but the typed getters and
     * bit setters unbox it, so they need the slot set first or they throw NullPointerException.
     * Slots 14 and 15 have no name and are reachable only by index.
     */
    private Integer[] parameters = new Integer[COUNT];

    public DeviceParameters() {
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

    /**
     * index must be 0 to 15. A null value makes the slot unset again.
     */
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
     * Uses bit 0 of slot 0. The pit-in limiter uses bit 1 of the same slot, so each setter changes
     * only its own bit.
     */
    public boolean isLimiterCut() {
        int mask = 0x01;
        return (parameters[IDX_LIMITER_CUT] & mask) != 0x00;
    }

    public void setLimiterCut(boolean limiterCut) {
        if (limiterCut) {
            parameters[IDX_LIMITER_CUT] |= 0x01;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~0x01;
        }
    }

    public int getTpsLow() {
        return parameters[IDX_TPS_LOW];
    }

    public void setTpsLow(int tpsLow) {
        parameters[IDX_TPS_LOW] = tpsLow;
    }

    public int getTpsHigh() {
        // A stored 0 reads as MAX_TPS_ANALOG, 4095, while getValueWithIndex still returns the raw
        // 0.
        if (parameters[IDX_TPS_HIGH] == 0) {
            return RunningStatusAttribute.MAX_TPS_ANALOG;
        }
        return parameters[IDX_TPS_HIGH];
    }

    public void setTpsHigh(int tpsHigh) {
        parameters[IDX_TPS_HIGH] = tpsHigh;
    }

    public boolean isPitInLimitter() {
        int mask = 0x02;
        return (parameters[IDX_LIMITER_CUT] & mask) != 0x00;
    }

    public void setPitInLimitter(boolean pitInLimitter) {
        if (pitInLimitter) {
            parameters[IDX_LIMITER_CUT] |= 0x02;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~0x02;
        }
    }

    public void setSubFullSWRpm(int subFullSWRpm) {
        parameters[IDX_SUBFULLSWRPM] = subFullSWRpm;
    }

    public void setSubFullSWHis(int subFullSWHis) {
        parameters[IDX_SUBFULLSWHIS] = subFullSWHis;
    }

    public void setNoRevLimitHis(int noRevLimitHis) {
        parameters[IDX_NOREVLIMITHIS] = noRevLimitHis;
    }

    public int getPitInLimit() {
        return parameters[IDX_PIT_IN_LIMIT];
    }

    public void setPitInLimit(int pitInLimit) {
        parameters[IDX_PIT_IN_LIMIT] = pitInLimit;
    }

    public int getMap() {
        return parameters[IDX_MAP];
    }

    public void setMap(int map) {
        parameters[IDX_MAP] = map;
    }

    public int getIdleAdjust() {
        return parameters[IDX_IDLE_ADJUST];
    }

    public void setIdleAdjust(int idleAdjust) {
        parameters[IDX_IDLE_ADJUST] = idleAdjust;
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

    public int getClosedLoopAdjust() {
        return parameters[IDX_CLOSEDLOOP_ADJUST];
    }

    public void setClosedLoopAdjust(int closedLoopAdjust) {
        parameters[IDX_CLOSEDLOOP_ADJUST] = closedLoopAdjust;
    }

    /**
     * Inclusive range 5000 to 14000, so 14000 passes and 14001 fails.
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

    /**
     * Inclusive range 4000 to 9000.
     */
    public static boolean isValidPitInLimit(int pitInLimit) {
        return pitInLimit <= maxPitInLimit() && pitInLimit >= minPitInLimit();
    }

    public static int maxPitInLimit() {
        return 9000;
    }

    public static int minPitInLimit() {
        return 4000;
    }

    /**
     * Any non-zero slot value reads as true, while setMapSelect stores only 1 or 0 and getMap
     * returns the raw value.
     */
    public boolean isMapSelect() {
        return parameters[IDX_MAP] != 0x00;
    }

    public void setMapSelect(boolean mapSelect) {
        if (mapSelect) {
            parameters[IDX_MAP] = 0x01;
        } else {
            parameters[IDX_MAP] = 0x00;
        }
    }

    /**
     * Same non-zero rule as isMapSelect.
     */
    public boolean isOptionSwitch() {
        return parameters[IDX_OUTPUTOPTION_SWITCH] != 0x00;
    }

    public void setOptionSwitch(boolean optionSwitch) {
        if (optionSwitch) {
            parameters[IDX_OUTPUTOPTION_SWITCH] = 0x01;
        } else {
            parameters[IDX_OUTPUTOPTION_SWITCH] = 0x00;
        }
    }

    /**
     * The cast keeps the low 16 bits and the formatter prints a negative short as its unsigned
     * value, so the result is always four digits. For example, 8197 gives "2005" and 65541 gives
     * "0005".
     */
    protected String to4HexString(int i) {
        return String.format("%1$04x", (short) i).toUpperCase();
    }

    @Override
    public String getEEpromAddress(int index) {
        // Slot index n maps to address 8192 + n, so slots 0 to 15 map to "2000" through "200F".
        int address = index + 8192;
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

    /**
     * Always reports success. The preparing and after-reading hooks around it do nothing.
     */
    @Override
    public boolean afterVerifyingFromDevice() {
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        // No saved time is kept, so this is always empty.
        return "";
    }
}
