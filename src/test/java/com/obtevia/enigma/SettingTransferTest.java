/*
 * Runs the setting screens' transfers against an EngineUnit paired as a Bluetooth device, with
 * EngineUnit.Device installed as a Robolectric shadow. Each test pairs a unit, fills its memory
 * through store or sets its version, opens a screen, and picks the unit from the connect dialog
 * with chooseTheUnit. It then waits with AppTesting.await for a dialog title, a view or the latest
 * message. The tests cover writing a model file's template map after map, reading and writing the
 * function parameters and the unit's parameters, and the views that are left when a read fails, a
 * choice is cancelled, the unit is refused or the link drops.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.stub.EngineUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The setting screens' transfers with the unit's stand-in, as a user runs them: the template
 * chain, the function and the unit's parameters, and a refused or lost link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineUnit.Device.class)
public class SettingTransferTest {
	/**
	 * The application whose files folder takes the model file and whose current model setModel
	 * sets.
	 */
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Before
	public void noUnitChosenYet() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// the screens share one link and unit; each test starts without them, as the app does
		FieldUtils.writeStaticField(AbstractActivity.class, "bluetoothConnection", null, true);
		FieldUtils.writeStaticField(AbstractActivity.class, "currentDevice", null, true);
	}

	@Test
	public void templateOfTheModelFileWrittenAndVerifiedMapAfterMap() throws Exception {
		modelFileWithTemplate();
		// The model is set first because setModel unpacks the template that the screen lists.
		app.setModel("Fy12");
		new EngineUnit(2, 5, "Fy12").pair();
		ActivityController<DefaultSettingActivity> controller = Robolectric.buildActivity(DefaultSettingActivity.class).setup();
		DefaultSettingActivity screen = controller.get();
		ListView list = screen.findViewById(R.id.listview);
		// Street appears at position 1 of the list.
		assertEquals("Street", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		chooseTheUnit();
		// await polls until the latest dialog is the confirmation titled for the template write;
		// its positive button then starts the chain.
		AppTesting.await(() -> screen.getString(R.string.action_write_template_map0).equals(latestTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = screen.getString(R.string.message_notice_defaultsetting_completed);
		// The completion message marks the end of the whole chain, so the progress dialogs can be
		// counted after it.
		AppTesting.await(() -> done.equals(AppTesting.latestMessage()));

		// after the handshake's progress, each map's writing then its verifying, in the chain's order
		String[] maps = { screen.getString(R.string.title_idle_area), screen.getString(R.string.title_fuel),
				screen.getString(R.string.title_spark_timing, "EXPERT"),
				screen.getString(R.string.title_idle_spark_adjust, "EXPERT"),
				screen.getString(R.string.title_injection_delay), screen.getString(R.string.title_accel_enrichment),
				screen.getString(R.string.title_engine_temp_fuel_adjust),
				screen.getString(R.string.title_air_temp_fuel_adjust), screen.getString(R.string.title_injection_timing) };
		// Every dialog shown during the test is scanned, and only the ProgressDialog ones, a
		// subclass of AlertDialog, are kept in the order they were shown.
		List<String> progress = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				progress.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		// One handshake dialog, plus a write and a verify for each map: 1 + 2 × 9 = 19.
		assertEquals(1 + 2 * maps.length, progress.size());
		for (int i = 0; i < maps.length; i++) {
			// Map i is written at index 1 + 2i and verified at 2 + 2i; for i = 1, the fuel map,
			// these are 3 and 4. The chain's order differs from the template's entries and puts
			// injection timing last.
			assertTrue(progress.get(1 + 2 * i).contains(maps[i]) && progress.get(2 + 2 * i).contains(maps[i]));
		}
		// After the chain, the screen's private fuel map holds the template's 150.
		assertEquals(150, ((FuelDataModel) FieldUtils.readField(screen, "fuelDataModel", true)).getInjecton(50, 3000));
		controller.pause();
	}

	@Test
	public void functionParametersReadChangedWrittenAndVerified() throws Exception {
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		// The values land two bytes each from 0x2000 on: 9000 at 0x2002 and 0x2003, and the final
		// 1 at 0x2000 + 18 = 0x2012.
		store(unit, 0x2000, 0, 9000, 0, 0, 0, 0, 0, 0, 1); // the unit's map select is on
		// A second block: 0 at 0x7C00, then 9000 at 0x7C02.
		store(unit, 0x7C00, 0, 9000);
		ActivityController<FunctionSettingActivity> controller = Robolectric.buildActivity(FunctionSettingActivity.class).setup();
		FunctionSettingActivity screen = controller.get();
		chooseTheUnit();
		AppTesting.await(() -> screen.getString(R.string.action_choice).equals(latestTitle()));
		// Item 1 picks the second map, which the write button then names as map1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditText revLimit = screen.findViewById(R.id.revLimitEditText);
		// Waits until the read fills the field; the rev limit is shown in hundreds, so 9000
		// appears as 90.
		AppTesting.await(() -> revLimit.getText().length() > 0);
		assertEquals("90", revLimit.getText().toString());
		Button write = screen.findViewById(R.id.saveLimiterCutButton);
		assertEquals(screen.getString(R.string.action_write_enigma_map1, "FICON"), write.getText().toString());

		revLimit.setText("105");
		write.performClick();
		// The 105 typed is reported as 10500 in the completion message.
		String done = screen.getString(R.string.message_notice_write_limiter_completed_map1, 10500);
		AppTesting.await(() -> done.equals(AppTesting.latestMessage()));
		controller.pause();
	}

	@Test
	public void failedReadOfTheFunctionSettingsLeavesNoWriteToTap() throws Exception {
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		unit.noise = 1000; // every checksum wrong
		ActivityController<FunctionSettingActivity> controller = Robolectric.buildActivity(FunctionSettingActivity.class).setup();
		FunctionSettingActivity screen = controller.get();
		chooseTheUnit();
		String failed = screen.getString(R.string.message_error_link, "FICON");
		// The link error is told, and the screen keeps its not-read state: the write button
		// hidden, the alert shown and no subtitle.
		AppTesting.await(() -> failed.equals(AppTesting.latestMessage()));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.saveLimiterCutButton).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.limiterSettingAlertView).getVisibility());
		assertNull(screen.getSupportActionBar().getSubtitle());
		controller.pause();
	}

	@Test
	public void cancelledMapChoiceLeavesNoWriteToTap() throws Exception {
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		store(unit, 0x2000, 0, 9000, 0, 0, 0, 0, 0, 0, 1); // the unit's map select is on
		ActivityController<FunctionSettingActivity> controller = Robolectric.buildActivity(FunctionSettingActivity.class).setup();
		FunctionSettingActivity screen = controller.get();
		chooseTheUnit();
		AppTesting.await(() -> screen.getString(R.string.action_choice).equals(latestTitle()));
		// Cancelling the map choice, then running the looper to apply the cancel, leaves nothing
		// chosen to write.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.saveLimiterCutButton).getVisibility());
		controller.pause();
	}

	@Test
	public void deviceParametersReadThenMapSelectAndOutputWrittenAndVerified() throws Exception {
		EngineUnit unit = new EngineUnit(2, 5, "Fy12");
		unit.pair();
		// new int[16] is 16 zeros, so 32 zero bytes from 0x2000.
		store(unit, 0x2000, new int[16]); // map select off, output 1 by 1
		ActivityController<EnigmaSettingActivity> controller = Robolectric.buildActivity(EnigmaSettingActivity.class).setup();
		EnigmaSettingActivity screen = controller.get();
		chooseTheUnit();
		RadioGroup output = screen.findViewById(R.id.optionOutputRadioGroup);
		// Output 1 by 1 and map select off are the states the screen reads from those zeros.
		AppTesting.await(() -> output.getCheckedRadioButtonId() == R.id.radio_1by1);
		assertTrue(((CheckBox) screen.findViewById(R.id.mapSelectOffCheckBox)).isChecked());

		screen.findViewById(R.id.mapSelectOnCheckBox).performClick();
		screen.findViewById(R.id.radio_1by2).performClick();
		// the choice is kept while the screen is left and shown again
		controller.pause().resume();
		screen.findViewById(R.id.saveEnigmaSettingButton).performClick();
		// The write sends both choices, and the completion message joins their two notices with a
		// newline, map select first.
		String done = screen.getString(R.string.message_notice_write_map_select_on_completed) + "\n"
				+ screen.getString(R.string.message_notice_write_frequency_1by2_completed);
		AppTesting.await(() -> done.equals(AppTesting.latestMessage()));
		controller.pause();
	}

	@Test
	public void refusedUnitAndLinkLostWhileWritingShowTheSettingsNotRead() throws Exception {
		// a unit of a later version than the app takes
		EngineUnit unit = new EngineUnit(9, 99, "Fy12");
		unit.pair();
		store(unit, 0x2000, new int[16]); // map select off, output 1 by 1
		ActivityController<EnigmaSettingActivity> controller = Robolectric.buildActivity(EnigmaSettingActivity.class).setup();
		EnigmaSettingActivity screen = controller.get();
		chooseTheUnit();
		String refused = screen.getString(R.string.message_error_version, "FICON");
		AppTesting.await(() -> refused.equals(AppTesting.latestMessage()));
		// The refused unit leaves the screen in its not-read state.
		assertNotRead(screen);

		// Lowering the version of the same unit lets the next connect through the menu pass and
		// read the settings.
		unit.version = 2;
		assertTrue(AppTesting.clickMenu(screen, R.id.action_connect_device));
		chooseTheUnit();
		RadioGroup output = screen.findViewById(R.id.optionOutputRadioGroup);
		AppTesting.await(() -> output.getCheckedRadioButtonId() == R.id.radio_1by1);
		// the handshake (q, v) and the buffer's opening (i) pass, then the line drops
		unit.hangUpAfter(3);
		// The save then fails on the dropped line, and the screen returns to its not-read state.
		screen.findViewById(R.id.saveEnigmaSettingButton).performClick();
		String lost = screen.getString(R.string.message_error_link, "FICON");
		AppTesting.await(() -> lost.equals(AppTesting.latestMessage()));
		assertNotRead(screen);
		controller.pause();
	}

	/** The setting screen tells that its settings are not read, and offers no writing. */
	private static void assertNotRead(EnigmaSettingActivity screen) {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.enigmaSettingAlertView).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.saveEnigmaSettingButton).getVisibility());
		assertNull(screen.getSupportActionBar().getSubtitle());
	}

	/**
	 * A model file whose template "Street" has each map's default data in the map's own data
	 * file format, the fuel map changed.
	 */
	private void modelFileWithTemplate() throws Exception {
		// keys and managers pair by index; each key is the name under which the template list
		// gives that map's file.
		String[] keys = { "IdleArea", "Fuel", "IdleSpark", "SparkSetting", "InjectionTiming", "InjectionDelay",
				"AccelEnrichment", "EngineTempFuelAdjust", "AirTempFuelAdjust" };
		DataManager[] managers = { new IdleAreaDataManager(app, app), new FuelDataManager(app, app),
				new IgnitionSubDataManager(app, app), new IgnitionFullDataManager(app, app),
				new InjectionTimingDataManager(app, app), new InjectionDelayDataManager(app, app),
				new AccelEnrichmentDataManager(app, app), new EngineTempFuelAdjustDataManager(app, app),
				new AirTempFuelAdjustDataManager(app, app) };
		// The template list has one entry, Street, under PRO; the loop appends each map's key and
		// file name, and the closing "}]}" follows the loop.
		StringBuilder list = new StringBuilder("{\"PRO\":[{\"Id\":\"1\",\"Title\":\"Street\"");
		// The file is named fy12.zip and its enigma_model is Fy12, matching the model the test
		// sets.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "fy12.zip")))) {
			zip.putNextEntry(new ZipEntry("model.json"));
			zip.write("{\"enigma_model\":\"Fy12\",\"model_name\":\"Test bike\",\"idleSparkMap\":\"YES\"}"
					.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < keys.length; i++) {
				// newData and load give each manager's current data; only the fuel map is changed,
				// to 150.
				InOutData data = managers[i].newData();
				managers[i].load(data);
				if (data instanceof FuelDataModel) {
					((FuelDataModel) data).setInjection(150, 50, 3000);
				}
				String name = managers[i].getCurrentDataFile().getFile().getName();
				// The entry keeps the extension of the manager's current data file, so x.egf under
				// the Fuel key gives street-Fuel.egf. The name must contain a dot, since
				// lastIndexOf returns -1 otherwise and substring(-1) throws.
				String file = "street-" + keys[i] + name.substring(name.lastIndexOf('.'));
				list.append(",\"").append(keys[i]).append("\":\"").append(file).append('"');
				zip.putNextEntry(new ZipEntry("template/" + file));
				// A new writer is made for each entry and is flushed, not closed, because closing
				// it would close the zip stream. The flush pushes its buffered text into the
				// current entry before the next putNextEntry.
				Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
				managers[i].newDataIO().write(data, writer);
				writer.flush();
			}
			// templateList.json goes last, after the loop has appended every map's entry.
			zip.putNextEntry(new ZipEntry("template/templateList.json"));
			zip.write((list + "}]}").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stores 16-bit values in the unit's memory from the address on, high byte first. */
	private static void store(EngineUnit unit, int address, int... values) {
		// For address 0x7C00 and values 0, 9000: 0x7C00 and 0x7C01 get 0, 0x7C02 gets 9000 >> 8 =
		// 35, and 0x7C03 gets 9000 passed whole for its low byte.
		for (int i = 0; i < values.length; i++) {
			unit.poke(address + 2 * i, values[i] >> 8);
			unit.poke(address + 2 * i + 1, values[i]);
		}
	}

	/** Picks the unit in the list of paired devices that connecting shows. */
	private void chooseTheUnit() {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The title of the alert dialog shown last. */
	private static String latestTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert dialog has been shown yet, so an await on a title stays false until
		// one appears.
		return dialog != null ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}
}
