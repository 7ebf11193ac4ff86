/*
 * Reads a DeviceParameters back from the unit through DeviceDataReader. Call setParameters before
 * start, which returns false while no data is set. Each value read is stored into it by index.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

public class ParameterReader extends DeviceDataReader {

	public ParameterReader(SocketStringTransmit transmit,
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
	 * Two bytes per offset from the parameters' address 8192, where ParameterWriter writes them.
	 */
	protected String getAddress(int offset) {
		return getParameters().getEEpromAddress(offset * 2);
	}
}
