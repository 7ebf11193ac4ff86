/*
 * Streams a DeviceIOData image to the device in 1024-byte banks: for each bank it sends an
 * initial-buffer request, then 16-byte buffer writes, then a commit-to-ROM request. onDataArrived
 * drives the sequence. It checks each reply against lastWriten, the phase flags and, for buffer
 * writes, lastCheckSum, then picks the next command from currentIndex. A bad reply restarts the
 * whole transfer at offset 0; once MAX_RETRY restarts have been used in one start() call, the next
 * bad reply is reported as an error.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceWriter extends AbstractDeviceTransmit {
	private static final String LOG_TAG = "DeviceWriter";

	private static final String REQUEST_INITIAL_BUFFER = "i";
	private static final String RESULT_INITIAL_BUFFER = "I";
	private static final int RESULT_INITIAL_BUFFER_COUNT = 5;

	private static final String REQUEST_WRITE_BUFFER = "b";
	private static final String RESULT_WRITE_BUFFER = "B";
	private static final int RESULT_WRITE_BUFFER_COUNT = 10;

	private static final String REQUEST_WRITE_ROM = "w";
	private static final String RESULT_WRITE_ROM = "W";
	private static final int RESULT_WRITE_ROM_COUNT = 5;

	private static final int MAX_BYTE_IN_BUFFER = 16;
	private static final int MAX_RETRY = 3;

	private DeviceIOData deviceData;
	/**
	 * Offset into the whole image of the next 16-byte chunk; its low 10 bits are the position
	 * inside the current bank.
	 */
	private int currentIndex = 0;
	/**
	 * Set once a buffer write or ROM commit goes out for the current bank; W and B replies are
	 * accepted only while it is set.
	 */
	private boolean writenToRom = false;
	/**
	 * True from an initial-buffer request until that bank's W reply is accepted.
	 */
	private boolean initializedToBuf = false;
	private String lastWriten;
	private int lastCheckSum;
	private int retry = 0;

	public DeviceWriter(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setDeviceData(DeviceIOData deviceData) {
		this.deviceData = deviceData;
		deviceData.prepareWritingToDevice();
	}

	protected DeviceIOData getDeviceData() {
		return deviceData;
	}

	public DeviceIOData getDaticeData() {
		return deviceData;
	}

	public boolean start() {
		if (deviceData == null) {
			return false;
		}
		// The retry budget spans the whole transfer, since onDataArrived never resets it.
		retry = 0;
		return initialBuffer(0);
	}

	private boolean writeToBuffer() {
		int address = currentIndex & 0x3FF; // offset within the current 1K bank
		StringBuffer buffer = new StringBuffer();
		lastWriten = to4HexString(address);

		buffer.append(REQUEST_WRITE_BUFFER + super.connectionSocketNo + ":"
				+ lastWriten + ":");

		buffer.append(String.format("%1$02x", MAX_BYTE_IN_BUFFER) + ":");
		buffer.append(deviceData.getStringWithOffset(currentIndex,
				MAX_BYTE_IN_BUFFER));

		// The checksum is the sum of the char codes of the whole command, prefix included, kept to
		// 16 bits; the B reply must carry the same value as hex in characters 6 to 9.
		int checkSum = 0;
		char[] chars = buffer.toString().toCharArray();
		for (int i = 0; i < buffer.length(); i++) {
			checkSum = checkSum + chars[i];
		}
		lastCheckSum = checkSum % 65536;
		// Progress is taken from the chunk about to go out, e.g. offset 512 of a two-bank image
		// (2048 bytes) gives 25.
		callback.onStatus(this, currentIndex * 100 / getTotalCount());

		return write(buffer.toString());
	}

	private boolean writeToRom(int writenIndex) {
		writenToRom = true;
		// Bank base of the chunk just finished: callers pass currentIndex - 1, so at offset 1024
		// this is 1023 & 0xFC00 = 0, which is bank 0, plus the EEprom address.
		lastWriten = to4HexString((writenIndex & 0xFC00)
				+ deviceData.getEEpromAddress());
		String command = REQUEST_WRITE_ROM + super.connectionSocketNo + ":"
				+ lastWriten;
		Log.v(LOG_TAG, "write val - " + command);
		return write(command);
	}

	private boolean initialBuffer(int offset) {
		currentIndex = offset;
		writenToRom = false;
		initializedToBuf = true;
		lastWriten = to4HexString((currentIndex & 0xFC00)
				+ deviceData.getEEpromAddress());
		return write(REQUEST_INITIAL_BUFFER + super.connectionSocketNo + ":"
				+ lastWriten);
	}

	public void onDataArrived(String val) {
		// E2 and E1 replies end the transfer at once with errors 2 and 4 and no retry; S replies
		// are ignored.
		if (val.startsWith("E2")) {
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
			return;
		} else if (val.startsWith("E1")) {
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		} else if (val.startsWith("S")) {
			return;
		} else if (val.startsWith(RESULT_INITIAL_BUFFER)) {
			if (!(initializedToBuf
					&& val.length() == RESULT_INITIAL_BUFFER_COUNT && val
						.substring(1, 5).equals(lastWriten))) {
				if (retry < MAX_RETRY) {
					++retry;
					initialBuffer(0);
				} else if (!(callback == null || isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(8));
				}
				return;
			}
		} else if (val.startsWith(RESULT_WRITE_ROM)) {
			if (!(writenToRom && val.length() == RESULT_WRITE_ROM_COUNT && val
					.substring(1, 5).equals(lastWriten))) {
				if (retry < MAX_RETRY) {
					++retry;
					initialBuffer(0);
				} else if (!(callback == null || isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(8));
				}
				return;
			} else {
				initializedToBuf = false;
			}
		} else if (val.startsWith(RESULT_WRITE_BUFFER)) {
			if (!(initializedToBuf && writenToRom
					&& val.length() == RESULT_WRITE_BUFFER_COUNT && val
						.substring(1, 5).equals(lastWriten))) {
				if (retry < MAX_RETRY) {
					++retry;
					initialBuffer(0);
				} else if (!(callback == null || isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(8));
				}
				return;
			} else {
				int checkSum = 0;
				try {
					checkSum = Integer.valueOf(val.substring(6, 10), 16);
				} catch (NumberFormatException e) {
					if (retry < MAX_RETRY) {
						++retry;
						initialBuffer(0);
					} else if (!(callback == null || isCanceled())) {
						callback.onErrored(this, new DeviceTransmitError(2));
					}
					return;
				}
				if (checkSum != lastCheckSum) {
					if (retry < MAX_RETRY) {
						++retry;
						initialBuffer(0);
					} else if (!(callback == null || isCanceled())) {
						callback.onErrored(this, new DeviceTransmitError(11));
					}
					return;
				}

				currentIndex = currentIndex + MAX_BYTE_IN_BUFFER;
			}
		} else {
			if (retry < MAX_RETRY) {
				++retry;
				initialBuffer(0);
			} else if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(2));

			}
			return;
		}

		if ((currentIndex & 0x3FF) == 0) {
			if (!initializedToBuf) {
				if (currentIndex < getTotalCount()) {
					if (!initialBuffer(currentIndex)) {
						callback.onErrored(this, new DeviceTransmitError(1));
					}
				} else {
					completed();
				}
				return;
			} else if (writenToRom) {
				if (!writeToRom(currentIndex - 1)) {
					callback.onErrored(this, new DeviceTransmitError(1));
				}
				return;
			}
		}

		if (!writeToBuffer()) {
			callback.onErrored(this, new DeviceTransmitError(1));
		} else {
			writenToRom = true;
		}

	}

	private void completed() {
		if (callback != null && !isCanceled()) {
			callback.onCompleted(this);
		}
	}

	private int getTotalCount() {
		return deviceData.getBankCount() * 1024;
	}
}
