package com.obtevia.enigma.entity;

/**
 * A percent (dwell or idle adjustment) at an engine speed or a voltage.
 */
public class DwellData {
	/**
	 * engineSpeed comes from the caller. percent stays 0 until set.
	 */
	public int engineSpeed;
	public int percent;

	public DwellData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}
}
