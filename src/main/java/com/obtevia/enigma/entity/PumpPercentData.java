package com.obtevia.enigma.entity;

/**
 * The accelerator pump percent at an engine speed.
 */
public class PumpPercentData {
	/**
	 * engineSpeed comes from the caller. percent stays 0 until set.
	 */
	public int engineSpeed;
	public int percent;

	public PumpPercentData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}
}
