/*
 * Compares the unit's parameters with what ParameterWriter sends for them, reading as
 * ParameterReader does; setParameters must come before start and also runs
 * prepareVerifyingToDevice.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

public class ParameterVerifyer extends DeviceDataVerifyer {

	public ParameterVerifyer(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		super.setDeviceData(parameters);
	}

	public DeviceParameters getParameters() {
		return (DeviceParameters) getDeviceData();
	}

	/**
	 * Same mapping as ParameterReader.
	 */
	protected String getAddress(int offset) {
		// Index 16, the first value of the second request, maps to byte offset 32.
		return getParameters().getEEpromAddress(offset * 2);
	}
}
