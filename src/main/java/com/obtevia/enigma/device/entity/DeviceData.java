package com.obtevia.enigma.device.entity;

/**
 * Data that DeviceDataWriter writes to the unit and DeviceDataReader / DeviceDataVerifyer read
 * back: 16-bit values by index, dwell values, byte data, and the unit address of a byte offset,
 * plus hooks around writing, reading and verifying.
 */
public interface DeviceData {

    /**
     * index runs from 0 to getCount() - 1. Values travel as four hex digits, so only 16 bits
     * count.
     */
    void setValueWithIndex(Integer value, int index);

    Integer getValueWithIndex(int index);

    int getCount();

    void setDwellValueWithIndex(Integer value, int index);

    Integer getDwellValueWithIndex(int index);

    int getDwellCount();

    int getByteDataCount();

    byte[] getByteValueWithOffset(int index, int count);

    void setByteValueWithOffset(byte[] bytes, int index, int count);

    /**
     * index is a byte offset. The result is the four hex digits sent in a read request.
     */
    String getEEpromAddress(int index);

    void prepareWritingToDevice();

    void prepareVerifyingToDevice();

    void afterReadingFromDevice();

    /**
     * false makes a verify end as incomplete.
     */
    boolean afterVerifyingFromDevice();

    String getDeviceSavedTime();
}
