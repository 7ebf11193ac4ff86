/*
 * Binds the generic DeviceDataVerifyer to FunctionParameters and supplies the per-offset address.
 */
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
	/**
	 * The cast fails with ClassCastException unless the device data held FunctionParameters, as
	 * setParameters stores.
	 */
	public FunctionParameters getParameters(){
		return (FunctionParameters) getDeviceData();
	}

	/**
	 * Same mapping as FunctionReader: the target map's address plus two bytes per offset.
	 */
	protected String getAddress(int offset) {
		return getParameters().getEEpromAddress(offset * 2);
	}	
}
