/*
 * Writes a DeviceParameters to the unit through DeviceDataWriter, starting at one fixed address.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

public class ParameterWriter extends DeviceDataWriter {

	public ParameterWriter(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		super.setDeviceData(parameters);
	}

	protected String getAddress() {
		// 8192 gives "2000", the base that ParameterReader's offsets count from.
		return to4HexString(8192);
	}
}
