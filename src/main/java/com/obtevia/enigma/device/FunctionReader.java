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
	 * Two bytes per offset from the target map's address, where FunctionWriter writes them, so
	 * offset 3 of map 0 gives 7806.
	 */
	protected String getAddress(int offset) {
		return getParameters().getEEpromAddress(offset * 2);
	}	
}
