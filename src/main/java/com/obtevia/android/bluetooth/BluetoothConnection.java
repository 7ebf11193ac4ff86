package com.obtevia.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.obtevia.android.net.SocketStringTransmit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A serial (SPP) RFCOMM link to a paired device. connect() opens it on its own thread and tells
 * the callback on the main thread; while it is open, its reader thread hands each line that
 * arrives to the transmit that wrote last, and tells that transmit when the link breaks. One
 * request is out at a time: a write waits, for at most REPLY_WAIT ms, for the reply to the one
 * before, so that each reply reaches the command that asked for it.
 */
public class BluetoothConnection {
	/**
	 * The standard Serial Port Profile service UUID, which SPP devices accept an RFCOMM link on.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * How long a write waits for the reply to the command before it, in milliseconds; after that
	 * it sends anyway.
	 */
	private static final long REPLY_WAIT = 1000;

	private final BluetoothDevice device;
	private final BluetoothCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile BluetoothSocket socket;
	private volatile OutputStream output;
	private volatile boolean opened;
	private volatile SocketStringTransmit transmit;
	/**
	 * Read and written only while holding this object's monitor, by write() and by the reader
	 * loop.
	 */
	private boolean awaitingReply;

	public BluetoothConnection(BluetoothDevice device, BluetoothCallback callback) {
		this.device = device;
		this.callback = callback;
	}

	public void connect() {
		Thread thread = new Thread(this::open, "BluetoothConnection");
		// A daemon, so a connect or read that blocks does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void open() {
		BufferedReader reader;
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			// ISO-8859-1 maps every byte to one char, so any byte the unit sends reads without a
			// decoding error.
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.ISO_8859_1));
			output = socket.getOutputStream();
		} catch (IOException e) {
			disconnect();
			handler.post(callback::onFailedToOpenConnection);
			return;
		}
		// Set only after output is assigned, so write() never sees opened with a null stream.
		opened = true;
		handler.post(() -> callback.onConnected(true));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				SocketStringTransmit target;
				// Any non-empty line counts as the reply: it clears awaitingReply and wakes a
				// write waiting to send the next command.
				synchronized (this) {
					target = transmit;
					awaitingReply = false;
					notifyAll();
				}
				if (target != null) {
					target.onLineRead(line);
				}
			}
		} catch (IOException e) {
			// the link is gone; told below unless disconnect() closed it
		}
		if (opened) {
			opened = false;
			if (transmit != null) {
				transmit.onLinkBroken();
			}
		}
		disconnect();
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Sends a line; the lines that come back go to the given transmit.
	 */
	public synchronized boolean write(SocketStringTransmit transmit, String line) {
		long end = System.currentTimeMillis() + REPLY_WAIT;
		try {
			// The condition is checked again after every wake-up, and left is recomputed from end,
			// so all waits together last at most REPLY_WAIT.
			for (long left = REPLY_WAIT; awaitingReply && opened && left > 0; left = end - System.currentTimeMillis()) {
				wait(left);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the line is sent without further waiting.
			Thread.currentThread().interrupt();
		}
		if (!opened) {
			return false;
		}
		// Set before sending, so a fast reply already reaches this transmit.
		this.transmit = transmit;
		// the unit answers every command but q, the end of a session
		awaitingReply = !line.startsWith("q");
		try {
			output.write(line.getBytes(StandardCharsets.ISO_8859_1));
			output.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void disconnect() {
		opened = false;
		try {
			if (output != null) {
				output.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
