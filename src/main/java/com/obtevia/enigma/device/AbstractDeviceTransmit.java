package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

/**
 * The base of every command to the unit: start() sends the first request through write(), and
 * each reply comes back to onDataArrived on the main thread; a broken link comes back to
 * onErrorOccured.
 */
public abstract class AbstractDeviceTransmit implements SocketStringTransmit.Receiver {
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	protected DeviceTransmitCallback callback;
	protected String connectionSocketNo;
	/**
	 * The shared link. write registers this object as the receiver of the reply.
	 */
	private SocketStringTransmit transmit;
	/**
	 * Once set, readers stop reporting errors and completion to the callback.
	 */
	private boolean canceled = false;

	public AbstractDeviceTransmit(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		this(transmit, connectionSocketNo);
		this.callback = callback;
	}

	public AbstractDeviceTransmit(SocketStringTransmit transmit, String connectionSocketNo) {
		this.transmit = transmit;
		this.connectionSocketNo = connectionSocketNo;
	}

	public abstract boolean start();

	public abstract void onDataArrived(String data);

	public void onErrorOccured() {
		// Code 1: the link could not carry the command.
		callback.onErrored(this, new DeviceTransmitError(1));
	}

	protected boolean write(String data) {
		return transmit.write(data, this);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * The low 16 bits as four upper-case hex digits, e.g. 8192 gives "2000".
	 */
	protected String to4HexString(int i) {
		// The short cast keeps only the low 16 bits, so 65536 gives "0000" and -1 gives "FFFF".
		return String.format("%1$04x", (short) i).toUpperCase();
	}

	/**
	 * The four hex digits of s from offset on, as a number.
	 */
	protected int intValueFrom4HexString(String s, int offset) {
		// Throws NumberFormatException on non-hex digits, and an index exception when fewer than
		// four characters remain.
		return Integer.parseInt(s.substring(offset, offset + 4), 16);
	}
}
