package com.obtevia.enigma.entity;

/**
 * The accelerator pump quantity at a throttle position.
 */
public class PumpQuantityData {
	/**
	 * throttlePosition comes from the caller. quantity stays 0 until set.
	 */
	public int throttlePosition;
	public int quantity;

	public PumpQuantityData(int throttlePosition) {
		this.throttlePosition = throttlePosition;
	}
}
