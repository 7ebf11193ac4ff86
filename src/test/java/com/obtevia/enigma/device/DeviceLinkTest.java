/*
 * Tests the device command classes end to end against EngineUnit, whose Device shadow Robolectric
 * installs, over a BluetoothConnection that connect() opens before each test. Each command gets a
 * fresh SocketStringTransmit on that shared connection and reports its outcome through the
 * callback methods this class implements, which store a short word in result. run() starts a
 * command and await() pumps the main looper until that word appears. Most tests first call
 * handshake() for the socket number that later commands carry. Public fields and methods on the
 * unit shape its replies and inject faults, and its received list records each command so tests
 * can count them.
 */
package com.obtevia.enigma.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.FunctionParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.stub.EngineUnit;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The command layer over a Bluetooth connection to the unit's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineUnit.Device.class)
public class DeviceLinkTest implements DeviceTransmitCallback, BluetoothCallback {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	/**
	 * Built with 2, 5 and "Fy12", which the first handshake reads back as model "Fy12" and version
	 * number 205; tests change its fields to shape later replies.
	 */
	private final EngineUnit unit = new EngineUnit(2, 5, "Fy12");
	/**
	 * Opened anew before each test and shared by every transmit() made during it.
	 */
	private BluetoothConnection connection;
	/**
	 * Written by the callbacks and read and cleared by await(); volatile so a write made on
	 * another thread is seen by the polling loop.
	 */
	private volatile String result;
	/**
	 * Counts onCompleted calls, since result keeps only the last word when two commands end within
	 * one looper idle.
	 */
	private int completed;

	/**
	 * Each test starts only after the connection has reported connected, because every command
	 * needs an open link.
	 */
	@Before
	public void connect() throws Exception {
		// Granted before the connection is made, so the connect path runs with the permission
		// held.
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		connection = new BluetoothConnection(unit.pair(), this);
		connection.connect();
		// A failed connect would give "not connected" or "failed to open", and a timeout gives
		// null; any of these fails here.
		assertEquals("connected", await());
	}

	@Test
	public void handshakeAcceptedOrRefused() throws Exception {
		// A null socket number means there is no earlier session to close; the model list and 205
		// are checked against the unit's reply.
		RequestConnection request = new RequestConnection(transmit(), this, null, new String[] { "Fy12" }, 205);
		assertEquals("completed", run(request));
		assertEquals("Fy12", request.model);
		// Version and minor version recombine as 2 * 100 + 5 = 205.
		assertEquals(205, request.version * 100 + request.minorVersion);

		// a second handshake closes the first session (q, no reply) before asking again
		unit.minorVersion = 6;
		String socketNo = request.getConnectionSocketNo();
		// With the minor version now 6, the same request for 205 ends in error 6.
		assertEquals("error 6", run(new RequestConnection(transmit(), this, socketNo, new String[] { "Fy12" }, 205)));
		// Index 1 is the second command the unit received, the first being the first handshake's
		// own request.
		assertEquals("q" + socketNo, unit.received.get(1));
		// A model outside the accepted list ends in error 5.
		assertEquals("error 5", run(new RequestConnection(transmit(), this, null, new String[] { "Fx99" }, 300)));
		unit.sparkMode = "E";
		// With spark mode "E" the handshake ends through onIgnoreMode rather than completing or
		// failing.
		assertEquals("ignore mode", run(new RequestConnection(transmit(), this, null, new String[] { "Fy12" }, 300)));
	}

	@Test
	public void statusReadDecoded() throws Exception {
		String socketNo = handshake();
		// 0x8009 sets bits 15, 3 and 0, which give the engineRun, revLimitSwitch and map 1 results
		// asserted below.
		unit.setStatus(EngineUnit.RUNNING_STATUS, 0x8009);
		unit.setStatus(EngineUnit.ENGINE_SPEED, 6500);
		// 455 reads back as 45 with the fraction dropped, while the other values come back
		// unchanged, including the negative temperature.
		unit.setStatus(EngineUnit.THROTTLE_POSITION, 455);
		unit.setStatus(EngineUnit.TEMPERATURE, -10);
		unit.setStatus(EngineUnit.POWER_VOLTAGE, 138);
		unit.setStatus(EngineUnit.REV_LIMIT, 12000);
		unit.setStatus(EngineUnit.AF_RATE, 147);
		StatusReader reader = new StatusReader(transmit(), this, socketNo);
		assertEquals("completed", run(reader));
		RunningStatusAttribute status = reader.getRunningStatusAttribute();
		assertEquals(6500, status.engineSpeed);
		assertEquals(45, status.throttlePosition);
		assertEquals(-10, status.tempAnalog);
		assertEquals(138, status.powerVoltage);
		assertEquals(12000, status.revLimitValue);
		assertEquals(147, status.afRate);
		assertTrue(status.engineRun() && status.revLimitSwitch());
		assertEquals(1, status.selectMap());

		// a read sent while the status read waits for its reply: each reply reaches its own command
		FunctionParameters parameters = new FunctionParameters();
		FunctionReader functionReader = new FunctionReader(transmit(), this, socketNo);
		// The reader fills this object, which is checked once both replies have arrived.
		functionReader.setParameters(parameters);
		StatusReader pending = new StatusReader(transmit(), this, socketNo);
		int completedBefore = completed;
		// Started without waiting, so its reply is still due when the function read goes out.
		assertTrue(pending.start());
		assertEquals("completed", run(functionReader));
		// Each onCompleted raises completed, so a difference of 2 means both ended; otherwise the
		// status read's outcome is still to come.
		if (completed - completedBefore < 2) {
			// the other one has not ended in the same turn of the looper
			assertEquals("completed", await());
		}
		// The pending status read got a status reply and the function reader its own, which reads
		// the rev limit as 65535.
		assertEquals(6500, pending.getRunningStatusAttribute().engineSpeed);
		assertEquals(65535, parameters.getRevLimit());

		// a socket number the unit has not opened is refused (E1); a dropped link reaches the command
		assertEquals("error 4", run(new StatusReader(transmit(), this, socketNo.equals("77") ? "78" : "77")));
		unit.hangUpAfter(0);
		// After hangUpAfter(0) the next command ends in error 1 and the connection is left closed.
		assertEquals("error 1", run(new StatusReader(transmit(), this, socketNo)));
		assertFalse(connection.isOpened());
	}

	@Test
	public void parametersWrittenVerifiedAndReadBack() throws Exception {
		String socketNo = handshake();
		FunctionParameters function = new FunctionParameters();
		// Only map 1 is written, which the verify against map 0 below relies on.
		function.setTargetMap(1);
		function.setValueWithIndex(0, 0);
		function.setPitInLimitter(true);
		function.setRevLimit(12500);
		function.setPitInLimit(6000);
		function.setVVASwitch(9000);
		function.setLoopbackSwitch(1);
		FunctionWriter functionWriter = new FunctionWriter(transmit(), this, socketNo);
		functionWriter.setParameters(function);
		assertEquals("completed", run(functionWriter));
		FunctionVerifyer functionVerifyer = new FunctionVerifyer(transmit(), this, socketNo);
		functionVerifyer.setParameters(function);
		assertEquals("completed", run(functionVerifyer));
		FunctionParameters functionRead = new FunctionParameters();
		// The read must name the same map as the write to see the written values.
		functionRead.setTargetMap(1);
		FunctionReader functionReader = new FunctionReader(transmit(), this, socketNo);
		functionReader.setParameters(functionRead);
		assertEquals("completed", run(functionReader));
		assertEquals(12500, functionRead.getRevLimit());
		assertEquals(6000, functionRead.getPitInLimit());
		assertEquals(9000, functionRead.getVVASwitch());
		assertEquals(1, functionRead.getLoopbackSwitch());
		assertTrue(functionRead.isPitInLimitter());
		// map 0 was not written: verifying it there finds the difference
		function.setTargetMap(0);
		// The same verifier is rerun; a mismatch ends in onInCompleted, not onErrored.
		assertEquals("incompleted", run(functionVerifyer));

		DeviceParameters device = new DeviceParameters();
		device.setMapSelect(true);
		device.setOptionSwitch(true);
		device.setRevLimit(11000);
		ParameterWriter parameterWriter = new ParameterWriter(transmit(), this, socketNo);
		parameterWriter.setParameters(device);
		assertEquals("completed", run(parameterWriter));
		ParameterVerifyer parameterVerifyer = new ParameterVerifyer(transmit(), this, socketNo);
		parameterVerifyer.setParameters(device);
		assertEquals("completed", run(parameterVerifyer));
		ParameterReader parameterReader = new ParameterReader(transmit(), this, socketNo);
		parameterReader.setParameters(new DeviceParameters());
		assertEquals("completed", run(parameterReader));
		assertTrue(parameterReader.getParameters().isMapSelect());
		assertTrue(parameterReader.getParameters().isOptionSwitch());
		assertEquals(11000, parameterReader.getParameters().getRevLimit());
		// the rev limit (value 1) changed in the unit's memory no longer verifies
		unit.poke(0x2003, 0x01);
		// The same verifier object is reused after the memory change, so only the unit's contents
		// differ from the passing run.
		assertEquals("incompleted", run(parameterVerifyer));
	}

	@Test
	public void badCheckSumRetriedThenReported() throws Exception {
		String socketNo = handshake();
		FunctionParameters parameters = new FunctionParameters();
		FunctionReader reader = new FunctionReader(transmit(), this, socketNo);
		reader.setParameters(parameters);
		// One corrupted reply: the reader asks again and completes, so two r commands reach the
		// unit.
		unit.noise = 1;
		assertEquals("completed", run(reader));
		assertEquals(65535, parameters.getRevLimit());
		// The handshake sends no command starting with r, so both reads belong to this reader.
		assertEquals(2, reads());

		unit.noise = 4;
		// Four corrupted replies: the reader stops after four reads and reports error 11.
		assertEquals("error 11", run(reader));
		// reads() counts over the whole test, so the earlier 2 are included.
		assertEquals(2 + 4, reads());
	}

	@Test
	public void mapVerifiedAndReadThroughFaultsOnSeveralBlocks() throws Exception {
		String socketNo = handshake();
		FuelDataModel model = new FuelDataModel(app, app);
		model.setInjection(150, 50, 3000);
		DeviceWriter writer = new DeviceWriter(transmit(), this, socketNo);
		writer.setDeviceData(model);
		// The map is written first so the verify and read below have data to compare.
		assertEquals("completed", run(writer));

		// one bad checksum on each of four blocks, each put right by asking that block again
		List<Integer> blocks = Arrays.asList(0x5020, 0x5400, 0x5840, 0x5FE0);
		// Each listed block address gets a bad checksum on a read, per the note above.
		unit.noisyReads.addAll(blocks);
		DeviceVerifyer verifyer = new DeviceVerifyer(transmit(), this, socketNo);
		verifyer.setDeviceData(model, false);
		assertEquals("completed", run(verifyer));
		// Filled again so the reader also meets faults on the same four blocks.
		unit.noisyReads.addAll(blocks);
		FuelDataModel read = new FuelDataModel(app, app);
		DeviceReader reader = new DeviceReader(transmit(), this, socketNo);
		reader.setDeviceData(read);
		assertEquals("completed", run(reader));
		assertEquals(150, read.getInjecton(50, 3000));
	}

	@Test
	public void titleLongerThanItsFieldCutOnWholeCharacters() throws Exception {
		String socketNo = handshake();
		FuelDataModel model = new FuelDataModel(app, app);
		// 128 characters, 144 bytes in UTF-8; the field holds 128 bytes
		model.setTitle(StringUtils.repeat("Réglage ", 16));
		// "Réglage " is 8 characters and 9 UTF-8 bytes, é taking two, so 16 copies make 128
		// characters and 144 bytes.
		model.setComment("Piste sèche");
		DeviceWriter writer = new DeviceWriter(transmit(), this, socketNo);
		writer.setDeviceData(model);
		assertEquals("completed", run(writer));
		FuelDataModel read = new FuelDataModel(app, app);
		DeviceReader reader = new DeviceReader(transmit(), this, socketNo);
		reader.setDeviceData(read);
		assertEquals("completed", run(reader));
		// 14 copies take 126 bytes and "R" makes 127; the next "é" would need 129, so the cut
		// falls before it, not inside its two bytes.
		assertEquals(StringUtils.repeat("Réglage ", 14) + "R", read.getTitle());
		// The comment's accented character survives the round trip.
		assertEquals("Piste sèche", read.getComment());
	}

	private long reads() {
		// Counts every received command starting with "r" since the test began, the handshake's
		// included.
		return unit.received.stream().filter(command -> command.startsWith("r")).count();
	}

	private String handshake() throws Exception {
		// Requests model "Fy12" with 300, which this unit accepts, and returns the socket number
		// later commands must carry.
		RequestConnection request = new RequestConnection(transmit(), this, null, new String[] { "Fy12" }, 300);
		assertEquals("completed", run(request));
		return request.getConnectionSocketNo();
	}

	private SocketStringTransmit transmit() {
		// Each command gets its own transmit, all over the same open connection.
		return new SocketStringTransmit(connection);
	}

	private String run(AbstractDeviceTransmit command) throws Exception {
		// A start() returning false fails at once instead of waiting out the deadline.
		assertTrue(command.start());
		return await();
	}

	/**
	 * Lets the replies through the main looper until the command ends, for five seconds at most.
	 */
	private String await() throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		// Idles the main looper so posted callbacks run, sleeping 2 ms between rounds, and exits
		// once result is set or 5000 ms have passed.
		while (result == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		// Clearing result makes the next await wait for a new outcome; on timeout null comes back
		// and the caller's assertEquals fails.
		String ended = result;
		result = null;
		return ended;
	}

	/**
	 * Progress values are ignored; only the final outcome is recorded.
	 */
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int value) {
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		// Counted as well as recorded, for the two-command case in statusReadDecoded.
		completed++;
		result = "completed";
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		result = "incompleted";
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		// The error code becomes part of the word, as in "error 4".
		result = "error " + error.code;
	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit transmit) {
		result = "ignore mode";
	}

	@Override
	public void onConnected(boolean connected) {
		result = connected ? "connected" : "not connected";
	}

	@Override
	public void onFailedToOpenConnection() {
		result = "failed to open";
	}
}
