package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

/**
 * Reads like DeviceDataReader and compares each value with the four hex digits that
 * DeviceDataWriter sends for it; the first difference ends the run as incomplete.
 */
public abstract class DeviceDataVerifyer extends DeviceDataReader {

	public DeviceDataVerifyer(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	@Override
	protected void setDeviceData(DeviceData deviceData) {
		super.setDeviceData(deviceData);
		// Runs once, when the data is set, before any value is compared.
		deviceData.prepareVerifyingToDevice();
	}

	@Override
	protected boolean onValueRead(String value, int index) {
		// Compared as the writer sends values: low 16 bits, case ignored. A negative stored value
		// therefore matches its two's-complement digits.
		return value.equalsIgnoreCase(to4HexString(getDeviceData().getValueWithIndex(index)));
	}

	@Override
	protected void onComplete(boolean matched) {
		// afterVerifyingFromDevice is asked only when every value matched, and it can still turn
		// the result into incomplete.
		if (matched) {
			matched = getDeviceData().afterVerifyingFromDevice();
		}
		callback.onStatus(this, 100);
		if (callback != null && !isCanceled()) {
			if (matched) {
				callback.onCompleted(this);
			} else {
				callback.onInCompleted(this);
			}
		}
	}
}
