/*
 * Reads a device's ROM into a DeviceIOData 32 bytes at a time. start requests offset 0;
 * onDataArrived checks each R reply's length, echoed address and checksum, stores its data with
 * setStringWithOffset and requests the next offset until getBankCount()*1024 bytes are read. Then
 * afterReadingFromDevice runs and completion is reported, while a failed check repeats the chunk's
 * request up to three times before an error is reported.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceReader extends AbstractDeviceTransmit {
	private final String LOG_TAG = "DeviceReader";
	private static final String REQUEST_READ_ROM = "r";
	private static final String RESULT_READ_ROM = "R";
	/**
	 * The reply is R, the 4-hex address, one separator, 64 data characters for 32 bytes and a
	 * 4-hex checksum: 1+4+1+64+4 = 74.
	 */
	private static final int RESULT_READ_ROM_COUNT = 74;
	private static final int MAX_RETRY = 3;
	private static final int MAX_BYTE_IN_BUFFER = 32;

	private int currentIndex = 0;

	/**
	 * The retry.
	 */
	private int retry = 0;

	private String s_retry;

	private String lastWriten;

	private DeviceIOData deviceData;

	/**
	 * Instantiates a new device reader.
	 * 
	 * @param socketStringTransmit
	 *            the socket transmit
	 * @param deviceCallback
	 *            the device callback
	 * @param socketNo
	 *            the socket number
	 */
	public DeviceReader(SocketStringTransmit socketStringTransmit,
			DeviceTransmitCallback deviceCallback, String socketNo) {
		super(socketStringTransmit, deviceCallback, socketNo);
	}

	public void setDeviceData(DeviceIOData deviceData) {
		this.deviceData = deviceData;
	}

	protected DeviceIOData getDeviceData() {
		return deviceData;
	}

	@Override
	public boolean start() {
		// Returns false when no data object is set; otherwise it reads from offset 0 with a fresh
		// retry count.
		if(deviceData == null) {
			return false;
		}
		s_retry = null;
		retry = 0;
		return requestToRom(0);
	}

	/**
	 * Requests the ROM data at the given offset.
	 * 
	 * @param offset
	 *            the offset
	 * @return true, if successful
	 */
	private boolean requestToRom(int offset) {
		currentIndex = offset;
		// The address is the data object's EEPROM base plus currentIndex, so with base b the third
		// chunk asks for to4HexString(b + 64); the reply must echo this string.
		lastWriten = to4HexString(currentIndex + deviceData.getEEpromAddress());
		// A zero bank count makes this division throw ArithmeticException on the first request.
		callback.onStatus(this, currentIndex * 100 / getTotalCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + lastWriten);
	}

	@Override
	public void onDataArrived(String data) {
		//Xu ly loi
		if (data.startsWith("E2")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		}
		else if(data.startsWith("E1")){
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
			
		}
		//Xu ly status code
		if (data.startsWith("S")) {
			return;
		}
		// Xu ly du lieu
		if (!RESULT_READ_ROM.equals(data.substring(0, 1))) {
			// Each failed check repeats the same chunk's request while retry is below MAX_RETRY,
			// then reports its error code unless the callback is null or the transmit is
			// cancelled.
			if (retry < MAX_RETRY) {
				retry++;
				s_retry=null;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
			return;
		}

		if (data.length() != RESULT_READ_ROM_COUNT) {
			if (retry < MAX_RETRY) {
				retry++;
				s_retry=null;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(8));
			}
			return;
		}
		if (!data.substring(1, 5).equals(lastWriten)) {
			if (retry < MAX_RETRY) {
				retry++;
				s_retry=null;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(7));
			}
			return;
		}
		// checksum
		int checkSum;
		try {
			// A checksum that is not hex is reported at once as error 2, with no retry; otherwise
			// it must equal the sum of the first 70 characters, kept to 16 bits.
			checkSum = intValueFrom4HexString(data, RESULT_READ_ROM_COUNT - 4);
		} catch (NumberFormatException e) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
			return;
		}
		int sum = 0;
		char[] chars = data.toCharArray();
		for (int i = 0; i < RESULT_READ_ROM_COUNT - 4; i++) {
			sum = sum + chars[i];
		}
		if (checkSum != sum % 0x10000) {
			if (retry < MAX_RETRY) {
				retry++;
				s_retry=null;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(11));
			}
			return;
		}

		if (currentIndex < getTotalCount()) {
			// Characters 6 to 69 are the chunk's data; if setStringWithOffset returns false, it is
			// handled like a bad reply and retried.
			String value = data.substring(6, 6 + MAX_BYTE_IN_BUFFER * 2);
			if (value.length() != MAX_BYTE_IN_BUFFER * 2
					|| !deviceData.setStringWithOffset(value, currentIndex)) {
				if (retry < MAX_RETRY) {
					retry++;
					s_retry=null;
					requestToRom(currentIndex);
				} else if (callback != null && !isCanceled()) {
					callback.onErrored(this, new DeviceTransmitError(2));
				}
				return;
			}
			currentIndex += MAX_BYTE_IN_BUFFER;
			// The retry budget is per chunk and is reset after each stored chunk.
			retry = 0;

			// With 2 banks the total is 2048 bytes, so 64 chunks are read before onComplete.
			if (currentIndex < getTotalCount()) { // tai tiep
				requestToRom(currentIndex);
				return;
			} else {
				onComplete();
			}
		} else { //Doc xong
			onComplete();
		}
	}

	/**
	 * On complete.
	 */
	private void onComplete() {
		// Progress is set to 100 and the data object's post-read step runs before completion is
		// reported.
		callback.onStatus(this, 100);
		deviceData.afterReadingFromDevice();
		if (callback != null && !isCanceled()) {
			callback.onCompleted(this);
		}
	}

	/**
	 * Gets the total count.
	 * 
	 * @return the total count
	 */
	private int getTotalCount() {
		return deviceData.getBankCount()*1024;
	}
}
