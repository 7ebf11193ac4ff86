/*
 * Specializes DeviceDataWriter for FunctionParameters: it fixes the base address at 8192, always
 * requires initialization, and fills the byte-data area with a fixed repeated pattern.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.FunctionParameters;

import org.apache.commons.lang3.StringUtils;

public class FunctionWriter extends DeviceDataWriter {
	private static final String LOG_TAG = "ParameterWriter"; 

	boolean writenByteData = false;
	final static int LEN_PATHWORD = 16;

	public FunctionWriter(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setParameters(FunctionParameters parameters) {
		super.setDeviceData(parameters);
	}
	public FunctionParameters getParameters(){
		return (FunctionParameters) getDeviceData();
	}

	protected String getAddress() {
		return to4HexString(8192);
	}
	@Override
	protected boolean mustInitialize(){
		return true;
	}	
	protected boolean writeByteToBuffer(int writenIndex, int count) {
		currentByteOffset = writenIndex;
		StringBuffer buffer = new StringBuffer();
		
		// The command is b, the socket number, a colon, the byte-data address plus writenIndex, a
		// colon, then "20" repeated LEN_PATHWORD times (32 characters).
		buffer.append("b"
				+ super.connectionSocketNo
				+ ":"
				+ to4HexString(getByteDataAddress() + writenIndex)
				+ ":");
		
		buffer.append(StringUtils.repeat("20", LEN_PATHWORD));		
		// Drops the leading b, the socket number and the first colon, so lastWriten holds
		// address:payload.
		lastWriten = buffer.toString().substring(2 + super.connectionSocketNo.length());
		
		writenByteData = true;
		Logger.v(LOG_TAG, "write val - " + buffer.toString());
		return write(buffer.toString());
	}

}
