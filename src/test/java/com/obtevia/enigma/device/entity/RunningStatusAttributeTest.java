/*
 * Checks the flag getters of RunningStatusAttribute against two status words, and its rounding
 * getters on engine speed and throttle position.
 */
package com.obtevia.enigma.device.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunningStatusAttributeTest {

    @Test
    public void statusBitsAndScaledValues() {
        RunningStatusAttribute status = new RunningStatusAttribute();
        // 0x8189 sets bits 15, 8, 7, 3 and 0; 0x0006 sets only bits 2 and 1, so the flags tested
        // with it all read false.
        status.runningStatus = 0x8189;
        assertTrue(status.revLimitSwitch());
        assertTrue(status.engineRun());
        assertTrue(status.injectionSignOn());
        assertTrue(status.ignitionSignOn());
        assertEquals(1, status.selectMap());
        status.runningStatus = 0x0006;
        assertFalse(status.revLimitSwitch());
        assertFalse(status.engineRun());
        assertEquals(0, status.selectMap());

        // 5249 becomes 5000 on the coarse scale and goes up to 5250 on the 250 step; throttle 12
        // rounds to 10 and 13 to 15, the nearest 5.
        status.engineSpeed = 5249;
        status.throttlePosition = 12;
        assertEquals(5000, status.getScaledEngineSpeed());
        assertEquals(5250, status.getScaledEngineSpeed250());
        assertEquals(10, status.getScaledThrottlePosition());
        status.throttlePosition = 13;
        assertEquals(15, status.getScaledThrottlePosition());
    }
}
