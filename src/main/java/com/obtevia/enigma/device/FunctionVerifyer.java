package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.FunctionParameters;

public class FunctionVerifyer extends DeviceDataVerifyer {

	public FunctionVerifyer(SocketStringTransmit transmit, DeviceTransmitCallback callback,
			String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setParameters(FunctionParameters parameters) {
		super.setDeviceData(parameters);
	}
	public FunctionParameters getParameters(){
		return (FunctionParameters) getDeviceData();
	}

	/**
	 * Same mapping as FunctionReader: address 8192 plus two bytes per offset, so offset 3 gives
	 * 8198.
	 */
	protected String getAddress(int offset) {
		return to4HexString(8192 + (offset * 2));
	}	
}
