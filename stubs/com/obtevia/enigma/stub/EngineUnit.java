/*
 * STAND-IN: not the engine control unit. The unit is a device and is not rebuilt; this small
 * replacement answers the app's Bluetooth serial commands under Robolectric, from its own state:
 * a 64 KB memory image that i/b/w write and r reads back, with computed checksums, and running
 * values that setStatus sets and s reports. Pair it with pair() and give EngineUnit.Device in
 * @Config(shadows = ...): the app's RFCOMM socket to the paired device then talks to this unit.
 */
package com.obtevia.enigma.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class EngineUnit {
	public static final String ADDRESS = "00:11:22:33:44:55";

	/** The status fields, in the order of the "S" reply; the throttle is in tenths of a percent. */
	public static final int RUNNING_STATUS = 0, ENGINE_SPEED = 1, THROTTLE_POSITION = 2,
			TPS_ANALOG = 3, RES_ANALOG = 5, INJECTION_ANALOG = 6, INJECTION_RATE = 7, REV_LIMIT = 8,
			TEMPERATURE = 9, AIR_TEMPERATURE = 10, POWER_VOLTAGE = 11, AF_RATE = 16;

	/** An i command opens a buffer of this many bytes from its address; w stores it back. */
	private static final int BUFFER_SIZE = 2048;

	private static EngineUnit paired;

	/** What the "V" reply tells: version, model, a variant letter, spark mode, program date. */
	public int version;
	public int minorVersion;
	public String model;
	public String variant = "A";
	public String sparkMode = " ";
	public String programDate = "20240401";

	/** How many of the next checksums go out wrong, as over a noisy line. */
	public int noise;

	/** The r addresses whose next reply goes out with a wrong checksum, each once. */
	public final Set<Integer> noisyReads = ConcurrentHashMap.newKeySet();

	/** Every command line received, in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	private final byte[] memory = new byte[0x10000];
	private final int[] status = new int[17];
	private byte[] buffer;
	private String session;
	private int commandsBeforeHangUp = -1;

	public EngineUnit(int version, int minorVersion, String model) {
		this.version = version;
		this.minorVersion = minorVersion;
		this.model = model;
		Arrays.fill(memory, (byte) 0xFF);
	}

	/** Makes this unit the adapter's one paired device, and returns that device. */
	public BluetoothDevice pair() {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		paired = this;
		return device;
	}

	public synchronized void setStatus(int field, int value) {
		status[field] = value;
	}

	public synchronized void poke(int address, int value) {
		memory[address] = (byte) value;
	}

	/** Answers that many more commands, then drops the link when the next one arrives. */
	public synchronized void hangUpAfter(int commands) {
		commandsBeforeHangUp = commands;
	}

	private synchronized boolean hangUpNow() {
		return commandsBeforeHangUp >= 0 && commandsBeforeHangUp-- == 0;
	}

	/** The reply to one command line, or null for none (q). */
	synchronized String answer(String command) {
		received.add(command);
		try {
			if (command.startsWith("v")) {
				session = command.substring(1, 3);
				return String.format("V:%02d.%02d%s%s%s%s", version, minorVersion, model, variant,
						sparkMode, programDate);
			}
			String[] fields = command.substring(1).split(":");
			if (!fields[0].equals(session)) {
				return "E1";
			}
			int address = fields.length > 1 ? Integer.parseInt(fields[1], 16) : 0;
			switch (command.charAt(0)) {
			case 'q':
				session = null;
				return null;
			case 's':
				StringBuilder reply = new StringBuilder("S");
				for (int value : status) {
					reply.append(hex4(value));
				}
				return reply.toString();
			case 'r':
				StringBuilder data = new StringBuilder("R" + fields[1] + ":");
				for (int i = 0; i < 32; i++) {
					data.append(String.format("%02X", memory[address + i]));
				}
				if (noisyReads.remove(address)) {
					noise++;
				}
				return data + checkSum(data.toString());
			case 'i':
				buffer = Arrays.copyOfRange(memory, address, address + BUFFER_SIZE);
				return "I" + fields[1];
			case 'b':
				int length = Integer.parseInt(fields[2], 16);
				for (int i = 0; i < length; i++) {
					buffer[address + i] = (byte) Integer.parseInt(fields[3].substring(i * 2, i * 2 + 2), 16);
				}
				return "B" + fields[1] + ":" + checkSum(command);
			case 'w':
				System.arraycopy(buffer, 0, memory, address, Math.min(BUFFER_SIZE, memory.length - address));
				return "W" + fields[1];
			default:
				break;
			}
		} catch (RuntimeException e) {
			// a command it cannot parse or carry out (no buffer open, outside the memory)
		}
		return "E2";
	}

	/** The sum of the line's characters in 16 bits, as four hex digits. */
	private String checkSum(String line) {
		int sum = 0;
		for (char c : line.toCharArray()) {
			sum += c;
		}
		if (noise > 0) {
			noise--;
			sum++;
		}
		return hex4(sum);
	}

	private static String hex4(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/** Reads the app's command lines and writes the replies back, until either side closes. */
	private void serve(LinkedBlockingQueue<Integer> fromApp, PipedOutputStream toApp) {
		StringBuilder line = new StringBuilder();
		try {
			for (int c = fromApp.take(); c >= 0; c = fromApp.take()) {
				if (c != '\r' && c != '\n') {
					line.append((char) c);
					continue;
				}
				if (line.length() > 0) {
					if (hangUpNow()) {
						break;
					}
					String reply = answer(line.toString());
					if (reply != null) {
						toApp.write((reply + "\r").getBytes(StandardCharsets.ISO_8859_1));
						toApp.flush();
					}
				}
				line.setLength(0);
			}
			toApp.close();
		} catch (IOException | InterruptedException e) {
			// the app's end is gone
		}
	}

	/** The paired device: its RFCOMM socket is a fresh one whose other end is the unit. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		/**
		 * Every device's RFCOMM socket reaches the unit that pair() set last, whatever the
		 * device's address and whatever uuid is asked for; on Android the socket goes to that
		 * device, and only to a service it offers under that uuid.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			super.createRfcommSocketToServiceRecord(uuid); // keeps the permission check
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			LinkedBlockingQueue<Integer> fromApp = new LinkedBlockingQueue<>();
			// a queue, not a pipe: a pipe fails once the app thread that wrote last has ended
			shadow.setOutputStream(new PipedOutputStream() {
				@Override
				public void write(int b) {
					fromApp.add(b & 0xFF);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					for (int i = off; i < off + len; i++) {
						fromApp.add(b[i] & 0xFF);
					}
				}

				@Override
				public void close() {
					fromApp.add(-1);
				}
			});
			EngineUnit unit = paired;
			PipedOutputStream toApp = shadow.getInputStreamFeeder();
			Thread thread = new Thread(() -> unit.serve(fromApp, toApp), "EngineUnit");
			thread.setDaemon(true);
			thread.start();
			return socket;
		}
	}
}
