/*
 * Holds one snapshot of raw running-status readings as public integers, with helpers that round
 * speed and throttle values and test single bits of runningStatus.
 */
package com.obtevia.enigma.device.entity;

public class RunningStatusAttribute {

    public static final int MAX_TPS_ANALOG = 4095;

    public static final float MAX_TPS_ANALOG_VOLT = 5.0f;

    public int runningStatus;

    public int resAnalog;

    public int throttlePosition;

    public int engineSpeed;

    public int tpsAnalog;

    public int revLimitValue;

    public int tempAnalog;

    public int powerVoltage;

    public int injiRate;

    public int injiAnalog;

    public int afRate;

    public int airTemp;

    public int getScaledThrottlePosition() {
        // Rounds to the nearest 5, for example 13 becomes 15 and 12 becomes 10.
        return ((throttlePosition + 2) / 5) * 5;
    }

    public int getScaledEngineSpeed() {
        // Rounds to the nearest 500 with halves up, so 1249 gives 1000 and 1250 gives 1500.
        return ((engineSpeed + 250) / 500) * 500;
    }

    public int getScaledEngineSpeed250() {
        return ((engineSpeed + 125) / 250) * 250;
    }

    public boolean revLimitSwitch() {
        return (runningStatus & 0x0001) == 1;
    }

    public boolean injectionSignOn() {
        return (runningStatus & 0x0080) != 0x00;
    }

    public boolean ignitionSignOn() {
        return (runningStatus & 0x0100) != 0x00;
    }

    public boolean engineRun() {
        return (runningStatus & 0x0008) == 0x0008;
    }

    public int selectMap() {
        // Reports bit 15 as a map number: 1 when set and 0 otherwise.
        return (runningStatus & 0x8000) != 0 ? 1 : 0;
    }
}
