package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.FunctionParameters;

public class FunctionReader extends DeviceDataReader {

	public FunctionReader(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setParameters(FunctionParameters parameters) {
		super.setDeviceData(parameters);
	}
	public FunctionParameters getParameters(){
		return (FunctionParameters) getDeviceData();
	}

	/**
	 * Each offset counts as two bytes from 8192, so offset 3 gives 8198, sent as four hex digits.
	 */
	protected String getAddress(int offset) {
		return to4HexString(8192 + (offset * 2));
	}	
}
