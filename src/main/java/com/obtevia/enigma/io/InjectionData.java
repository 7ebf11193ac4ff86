/*
 * Extends InOutData with access to an injection map: cells addressed either by throttle position
 * and engine speed or by one flat index, and optional temperature, voltage, dwell and rate tables,
 * each with a presence flag, a count and indexed get and set, plus the bounds, scales and
 * point-adjust factors for these values.
 */
package com.obtevia.enigma.io;

public interface InjectionData extends InOutData {

    /**
     * Interface fields are implicitly static and final, so these are shared constants for the two
     * data type names.
     */
    public final String DATA_TYPE_SUB = "SUB";
    public final String DATA_TYPE_FULL = "FULL";

    public int getCount();

    public int getColumnCount();

    public String getDataType();

    public boolean hasTemp();

    public boolean hasVolt();

    public boolean hasDwell();

    public boolean hasRate();

    public int getTempCount();

    public int getVoltCount();

    public int getRateCount();

    public int getTempWithIndex(int index);

    public int getVoltWithIndex(int index);

    public int getDwellWithIndex(int index);

    public int getRateWithIndex(int index);

    public void setTempWithIndex(int index, int value);

    public void setVoltWithIndex(int index, int value);

    public void setDwellWithIndex(int index, int value);

    public void setRateWithIndex(int index, int value);

    /**
     * Uses a throttle position and an engine speed; getInjectionWithIndex uses a single flat index
     * into the same cells.
     */
    public int getInjecton(int throttlePosition, int engineSpeed);

    public int getInjectionWithIndex(int index);

    /**
     * Takes the value first and then the position pair, the reverse of setInjectionWithIndex,
     * which takes the index before the value.
     */
    public void setInjection(int value, int throttlePosition, int engineSpeed);

    public void setInjectionWithIndex(int index, int value);

    public int getRateMax();

    public int getRateMin();

    public int minInjection();

    public int maxInjection();

    public float pointAdjust();

    public float ratePointAdjust();

    public float tempPointAdjust();

    public float voltPointAdjust();

    public float dwellPointAdjust();

    public int minThrottlePosition();

    public int maxThrottlePosition();

    public int minEngineSpeed();

    public int maxEngineSpeed();

    public int scaleOfThrottlePosition();

    public int scaleOfEngineSpeed();
}
