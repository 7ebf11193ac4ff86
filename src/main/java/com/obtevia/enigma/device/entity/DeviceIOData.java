/*
 * Declares operations for string data at offsets, hooks around reading, writing and verifying a
 * device, its saved time, property and EEPROM addresses, bank count, and a selectable target map.
 */
package com.obtevia.enigma.device.entity;

public interface DeviceIOData {

    boolean setStringWithOffset(String str, int offset);

    String getStringWithOffset(int offset, int length);

    boolean compareStringWithOffset(String s, int offset, boolean removeSpace);

    void prepareVerifyingToDevice();

    boolean afterVerifyingFromDevice();

    void prepareWritingToDevice();

    void afterReadingFromDevice();

    String getDeviceSavedTime();

    boolean hasTwoMap();

    Integer getPropertyAddress();

    Integer getEEpromAddress();

    Integer getBankCount();

    void setTargetMap(int map);

    int getTargetMap();

}
