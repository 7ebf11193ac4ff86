package com.obtevia.enigma.device;

/**
 * Why a command failed: 1 the link could not carry it, 2 a reply not understood, 3 the unit
 * answered E2, 4 the unit answered E1, 5 a model not in the list, 6 a version above the maximum,
 * 7 a reply for another address, 8 a reply of the wrong length, 11 a checksum that does not match.
 */
public class DeviceTransmitError {
	/**
	 * Fixed at construction. Compare it against the codes listed above.
	 */
	public final int code;

	public DeviceTransmitError(int code) {
		this.code = code;
	}
}
