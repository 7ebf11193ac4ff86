package com.obtevia.enigma.device;

/**
 * What a command tells on the main thread: its progress in percent, its end (completed, or
 * incomplete when a verify found a difference), an error, and a unit in ignore mode.
 */
public interface DeviceTransmitCallback {

	/**
	 * value runs from 0 to 100.
	 */
	void onStatus(AbstractDeviceTransmit transmit, int value);

	void onCompleted(AbstractDeviceTransmit transmit);

	/**
	 * Only the verifiers here report it.
	 */
	void onInCompleted(AbstractDeviceTransmit transmit);

	void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

	void onIgnoreMode(AbstractDeviceTransmit transmit);
}
