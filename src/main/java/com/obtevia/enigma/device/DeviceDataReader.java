package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

/**
 * Reads the values of a DeviceData back from where DeviceDataWriter writes them: "r" requests of
 * 32 bytes, sixteen values, from getAddress(index), answered as for DeviceReader by "R", the
 * address, a separator, 64 hex characters and a checksum. A transport fault is asked again up to
 * MAX_RETRY times in all, then reported.
 */
public abstract class DeviceDataReader extends AbstractDeviceTransmit {
	private static final String REQUEST_READ_ROM = "r";
	private static final String RESULT_READ_ROM = "R";
	/**
	 * 74 = "R" (1) + address (4) + separator (1) + sixteen values of 4 hex digits (64) + checksum
	 * (4).
	 */
	private static final int RESULT_READ_ROM_COUNT = 74;
	/**
	 * The retry count covers the whole read, not each block, because only start() resets it.
	 */
	private static final int MAX_RETRY = 3;
	private static final int MAX_ELEMENT_IN_BUFFER = 16;

	private DeviceData deviceData;
	private int currentIndex = 0;
	private int retry = 0;
	/**
	 * The address last requested. A reply must echo it to be accepted.
	 */
	private String lastWriten;

	public DeviceDataReader(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	protected void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}

	protected DeviceData getDeviceData() {
		return deviceData;
	}

	/**
	 * The unit address of the value at offset, as four hex digits.
	 */
	protected abstract String getAddress(int offset);

	@Override
	public boolean start() {
		// Without data there is no count to size the read, so nothing is sent.
		if (deviceData == null) {
			return false;
		}
		retry = 0;
		return requestToRom(0);
	}

	private boolean requestToRom(int index) {
		currentIndex = index;
		lastWriten = getAddress(index);
		// Progress before each block. For example, index 32 of 64 values gives 50.
		callback.onStatus(this, index * 100 / deviceData.getCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + lastWriten);
	}

	@Override
	public void onDataArrived(String data) {
		// Unit error replies end the run at once, without a retry.
		if (data.startsWith("E2")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		} else if (data.startsWith("E1")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		} else if (data.startsWith("S")) {
			return;
		}
		int fault = 0;
		try {
			// Characters 1 to 4 echo the address. The last four hold the checksum of the 70
			// characters before them.
			if (!data.startsWith(RESULT_READ_ROM)) {
				fault = 2;
			} else if (data.length() != RESULT_READ_ROM_COUNT) {
				fault = 8;
			} else if (!data.substring(1, 5).equals(lastWriten)) {
				fault = 7;
			} else if (intValueFrom4HexString(data, RESULT_READ_ROM_COUNT - 4) != checkSum(data)) {
				fault = 11;
			} else {
				// The last block may be partial. For example, 40 values leave 8 in the third
				// block, and only those are taken.
				int count = Math.min(MAX_ELEMENT_IN_BUFFER, deviceData.getCount() - currentIndex);
				for (int i = 0; i < count; i++) {
					// Value i sits at 6 + 4i, after "R", the address and the separator.
					if (!onValueRead(data.substring(6 + i * 4, 10 + i * 4), currentIndex + i)) {
						onComplete(false);
						return;
					}
				}
			}
		} catch (NumberFormatException e) {
			// Non-hex digits count as a reply not understood.
			fault = 2;
		}
		if (fault != 0) {
			// A faulty block is requested again at the same index.
			if (retry < MAX_RETRY) {
				retry++;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(fault));
			}
			return;
		}
		// Blocks step by 16 values. The run completes after the block that holds the last value.
		if (currentIndex + MAX_ELEMENT_IN_BUFFER < deviceData.getCount()) {
			requestToRom(currentIndex + MAX_ELEMENT_IN_BUFFER);
		} else {
			onComplete(true);
		}
	}

	/**
	 * Takes the four hex digits read for the value at index; false stops the read.
	 */
	protected boolean onValueRead(String value, int index) {
		// The four digits are stored unsigned, 0 to 65535.
		deviceData.setValueWithIndex(Integer.valueOf(value, 16), index);
		return true;
	}

	protected void onComplete(boolean matched) {
		callback.onStatus(this, 100);
		// This runs even when canceled; only the completion report is withheld.
		deviceData.afterReadingFromDevice();
		if (callback != null && !isCanceled()) {
			callback.onCompleted(this);
		}
	}

	/**
	 * The sum of every character before the checksum, kept in 16 bits.
	 */
	private int checkSum(String data) {
		int sum = 0;
		for (int i = 0; i < RESULT_READ_ROM_COUNT - 4; i++) {
			sum = sum + data.charAt(i);
		}
		// Keeps 16 bits. For example, characters summing to 70000 give 4464.
		return sum % 0x10000;
	}
}
