/*
 * Compares a device's ROM with a DeviceIOData 32 bytes at a time, using the same read requests,
 * reply checks and retries as DeviceReader. setDeviceData stores the data and checkNote and
 * prepares the data; start then requests offset 0, and each accepted chunk goes to
 * compareStringWithOffset. The first mismatch ends the pass as incomplete. Once
 * getBankCount()*1024 bytes match, the callback hears onCompleted, or onInCompleted when
 * afterVerifyingFromDevice rejects a checkNote pass.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceVerifyer extends AbstractDeviceTransmit {
	private final String LOG_TAG = "DeviceVerifyer";
	private static final String REQUEST_READ_ROM = "r";
	private static final String RESULT_READ_ROM = "R";
	/**
	 * The reply has the same 74-character layout as a ROM read: R, the 4-hex address, a separator,
	 * 64 data characters and a 4-hex checksum.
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
	private boolean checkNote = true;

	/**
	 * Instantiates a new device verifyer.
	 * 
	 * @param socketStringTransmit
	 *            the socket transmit
	 * @param deviceCallback
	 *            the device callback
	 * @param socketNo
	 *            the socket number
	 */
	public DeviceVerifyer(SocketStringTransmit socketStringTransmit,
			DeviceTransmitCallback deviceCallback, String socketNo) {
		super(socketStringTransmit, deviceCallback, socketNo);
	}

	public void setDeviceData(DeviceIOData deviceData, boolean checkNote) {
		this.deviceData = deviceData;
		this.checkNote = checkNote;
		// This is called at once, so the argument must not be null; the null check in start only
		// applies when setDeviceData was never called.
		deviceData.prepareVerifyingToDevice();
	}

	public DeviceIOData getDeviceData() {
		return deviceData;
	}

	@Override
	public boolean start() {
		if (deviceData == null) {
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
		// The reply must echo the data object's EEPROM base plus currentIndex in 4 hex; a zero
		// bank count makes the progress division throw.
		lastWriten = to4HexString(currentIndex + deviceData.getEEpromAddress());
		callback.onStatus(this, currentIndex * 100 / getTotalCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + lastWriten);
	}

	@Override
	public void onDataArrived(String data) {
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
		if (data.startsWith("S")) {
			return;
		}
		if (!RESULT_READ_ROM.equals(data.substring(0, 1))) {
			// Failed checks re-request the same chunk while retry is below MAX_RETRY, then report
			// their error code unless the callback is null or the transmit is cancelled.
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
			if (retry < MAX_RETRY) 
			{
				retry++;
				s_retry=null;
				requestToRom(currentIndex);
			} else if (callback != null && !isCanceled()) 
			{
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
			// A non-hex checksum is reported at once as error 2; otherwise it must match the first
			// 70 characters summed and kept to 16 bits.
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
			String value = data.substring(6, 6 + MAX_BYTE_IN_BUFFER * 2);

			// A mismatch is never retried: it ends the pass through onComplete(false), and only
			// while the callback is set and not cancelled.
			if (!deviceData.compareStringWithOffset(value, currentIndex, checkNote)) { //checkNote: Kiem tra note ko?
				if (callback != null && !isCanceled()) {
					onComplete(false);
				}
				return;
			}
			currentIndex += MAX_BYTE_IN_BUFFER;
			// Retries are counted per chunk.
			retry = 0;

			// With 3 banks, 3072 bytes are compared in 96 chunks.
			if (currentIndex < getTotalCount()) { // tai tiep
				requestToRom(currentIndex);
				return;
			} else {
				onComplete(true);
			}
		} else {
			onComplete(true);
		}
	}

	/**
	 * On complete.
	 * @param matched whether the compared data matched
	 */
	private void onComplete(boolean matched) {
		// With checkNote clear, matching every chunk is enough; with it set,
		// afterVerifyingFromDevice decides, and that step is skipped after a mismatch.
		if(checkNote && matched) {
			// kiem tra note
			matched = deviceData.afterVerifyingFromDevice();
		}
			
		// Progress is set to 100 for both outcomes before the callback hears onCompleted or
		// onInCompleted.
		if (matched) { // verify done
			callback.onStatus(this, 100);
			if (callback != null && !isCanceled()) {
				callback.onCompleted(this);
			}
		} else { //Verify failed
			callback.onStatus(this, 100);
			if (callback != null && !isCanceled()) {
				callback.onInCompleted(this);
			}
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
