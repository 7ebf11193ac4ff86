package com.obtevia.android.net;

import android.os.Handler;
import android.os.Looper;

import com.obtevia.android.bluetooth.BluetoothConnection;

/**
 * Sends command strings over a connection, one line each, and hands every line that comes back
 * to the receiver of the last command sent, on the main thread. A link that breaks reaches the
 * receiver's onErrorOccured.
 */
public class SocketStringTransmit {

	public interface Receiver {

		void onDataArrived(String data);

		void onErrorOccured();
	}

	/**
	 * Appended to every command; the reader splits replies into lines.
	 */
	private static final String LINE_END = "\r";

	private final BluetoothConnection connection;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Receiver receiver;

	public SocketStringTransmit(BluetoothConnection connection) {
		this.connection = connection;
	}

	/**
	 * Returns false when there is no open link to send on.
	 */
	public boolean write(String data, Receiver receiver) {
		// Set before the write, so a reply that comes back at once already has its receiver.
		this.receiver = receiver;
		return connection != null && connection.write(this, data + LINE_END);
	}

	public void onLineRead(final String line) {
		// Captured now, so the line goes to the receiver that is current when it is read, even if
		// a later write replaces it before the post runs.
		final Receiver target = receiver;
		handler.post(() -> target.onDataArrived(line));
	}

	public void onLinkBroken() {
		final Receiver target = receiver;
		handler.post(target::onErrorOccured);
	}
}
