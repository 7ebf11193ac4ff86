/*
 * Starts the app from the manifest's launch intent and connects an EngineUnit through the meter's
 * menu. It checks the values the meter shows from the unit's status, a switch to Fahrenheit, and a
 * PNG screenshot under target/. The other tests check two things: a refused model or version
 * leaves the meter unconnected, even after pause and resume, and connecting again on a connected
 * meter runs a fresh handshake. EngineUnit.Device is installed as a shadow, the window is fixed at
 * 400 by 800 dp, and native graphics mode lets the drawn view hold real pixels.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obtevia.enigma.stub.EngineUnit;

import java.io.FileOutputStream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the manifest's launcher under the flavour's Application, the unit's stand-in paired
 * and connected through the menu, and a screenshot in target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineUnit.Device.class, qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void noUnitChosenYet() throws Exception {
		// the screens share one link and unit; each test starts without them, as the app does
		FieldUtils.writeStaticField(AbstractActivity.class, "bluetoothConnection", null, true);
		FieldUtils.writeStaticField(AbstractActivity.class, "currentDevice", null, true);
	}

	@Test
	public void meterShowsTheUnitConnectedThroughTheMenu() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		AppTesting.modelFile(app, "fy12.zip", "{\"enigma_model\":\"Fy12\",\"model_name\":\"Test bike\","
				+ "\"hasWaterTemperature\":\"directWaterTemperature\",\"hasDispVolt\":\"0\"}");
		app.setModel("Fy12");
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		// Where the meter shows tenths, a status value is read as tenths: throttle 455 appears as
		// 45, temperature 853 as 85 and voltage 138 as 13.8. Engine speed 6500 is kept whole.
		unit.setStatus(EngineUnit.RUNNING_STATUS, 0x0008);
		unit.setStatus(EngineUnit.ENGINE_SPEED, 6500);
		unit.setStatus(EngineUnit.THROTTLE_POSITION, 455);
		unit.setStatus(EngineUnit.TEMPERATURE, 853);
		unit.setStatus(EngineUnit.POWER_VOLTAGE, 138);

		// The package manager's launch intent gives the manifest's launcher; the cast to
		// MeterActivity checks that the launcher is the meter.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		MeterActivity meter = (MeterActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();

		assertTrue(AppTesting.clickMenu(meter, R.id.action_connect_device));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TextView temperature = meter.findViewById(R.id.waterTemperatureValue);
		// Waits until the first reading fills the temperature.
		AppTesting.await(() -> temperature.getText().length() > 0);
		assertEquals(6500, FieldUtils.readField(meter.engineSppedRenderer, "value", true));
		assertEquals("45", ((TextView) meter.findViewById(R.id.thtottlePositionMeterValue)).getText().toString());
		assertEquals("85", temperature.getText().toString());
		assertEquals("13.8", ((TextView) meter.findViewById(R.id.powerVoltageValue)).getText().toString());
		assertEquals(View.VISIBLE, meter.findViewById(R.id.waterTemperatureLayout).getVisibility());
		assertEquals(View.VISIBLE, meter.findViewById(R.id.powerVoltageLayout).getVisibility());

		assertTrue(AppTesting.clickMenu(meter, R.id.action_to_fahrenheit));
		// 85.3 °C × 9/5 + 32 = 185.54, shown as 186.
		AppTesting.await(() -> temperature.getText().toString().equals("186"));
		assertEquals("°F", ((TextView) meter.findViewById(R.id.waterTemperatureUnit)).getText().toString());

		View root = meter.getWindow().getDecorView().getRootView();
		// The root's width and height come from the 400 by 800 dp window set in Config.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The name carries the Application class, so each flavour writes its own file. target/
		// must exist relative to the working directory, or FileOutputStream throws. PNG
		// compression ignores the quality of 100.
		try (FileOutputStream out = new FileOutputStream("target/start-" + app.getClass().getSimpleName() + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Switches back to Celsius and disconnects after the shot; neither result is asserted.
		AppTesting.clickMenu(meter, R.id.action_to_celsius);
		AppTesting.clickMenu(meter, R.id.action_disconnect_device);
	}

	@Test
	public void refusedModelAndVersionAreToldAndTheMeterStaysNotConnected() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		EngineUnit unit = new EngineUnit(2, 5, "Fx99");
		unit.pair();
		ActivityController<MeterActivity> controller = Robolectric.buildActivity(MeterActivity.class).setup();
		MeterActivity meter = controller.get();
		// The first pass meets model Fx99 and is told message_error_model. The loop then sets
		// model Fy12 and version 9, so the second pass is told message_error_version.
		for (int message : new int[] { R.string.message_error_model, R.string.message_error_version }) {
			assertTrue(AppTesting.clickMenu(meter, R.id.action_connect_device));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			String told = meter.getString(message, "FICON");
			AppTesting.await(() -> told.equals(AppTesting.latestMessage()));
			// A null subtitle shows that no unit is connected.
			assertNull(meter.getSupportActionBar().getSubtitle());
			unit.model = "Fy12";
			unit.version = 9;
		}
		// not connected again by itself
		controller.pause().resume();
		// There is still no connection after pause and resume, so the refused unit is not retried.
		assertNull(meter.getBluetoothConnection());
	}

	@Test
	public void connectOnAConnectedMeterListsTheUnitsAndConnectsAfresh() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		unit.setStatus(EngineUnit.THROTTLE_POSITION, 100);
		MeterActivity meter = Robolectric.setupActivity(MeterActivity.class);
		TextView throttle = meter.findViewById(R.id.thtottlePositionMeterValue);
		assertTrue(AppTesting.clickMenu(meter, R.id.action_connect_device));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A throttle of 100 is shown as 10.
		AppTesting.await(() -> throttle.getText().toString().equals("10"));

		unit.setStatus(EngineUnit.THROTTLE_POSITION, 200);
		// Connecting while connected shows the unit list again rather than keeping the link.
		assertTrue(AppTesting.clickMenu(meter, R.id.action_connect_device));
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(units.isShowing());
		shadowOf(units).clickOnItem(0);
		AppTesting.await(() -> throttle.getText().toString().equals("20"));
		// Each connect's handshake sends one command starting with v, so a count of two shows a
		// fresh handshake for the second connect.
		assertEquals(2, unit.received.stream().filter(command -> command.startsWith("v")).count());
		// A subtitle is set again once the new connect succeeds.
		assertNotNull(meter.getSupportActionBar().getSubtitle());
	}
}
