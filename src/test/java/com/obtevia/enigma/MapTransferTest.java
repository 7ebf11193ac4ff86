package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.InjectionTimingModel;
import com.obtevia.enigma.stub.EngineUnit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each map screen's device jobs through its menu, against the unit's stand-in: its data written
 * (to the map chosen where the unit offers two) and verified, a difference in the unit found,
 * and the unit's data read back into the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineUnit.Device.class)
public class MapTransferTest {
	/** The map of a screen whose data has one map, and which asks for none. */
	private static final int NO_MAP = -1;
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	private final EngineUnit unit = new EngineUnit(2, 5, "Fy12");
	private ActivityController<? extends AbstractActivity> controller;
	private AbstractActivity screen;

	/** The user disconnects and leaves the screen, which ends its status polling. */
	@After
	public void leave() {
		// screen stays null when a test fails before connecting, and the polling test sets it to
		// null after leaving by itself.
		if (screen != null) {
			AppTesting.clickMenu(screen, R.id.action_disconnect_device);
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void idleAreaMap() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hasIdleTempVoltRate", "YES").commit();
		IdleAreaDataModel model = connect(IdleAreaActivity.class).idleAreaDataModel;
		model.setInjection(40, 5, 1500);
		// the rate typed on the idle page, whose field refuses one outside -100..100
		assertTrue(AppTesting.clickMenu(screen, R.id.action_idleTempVoltRate));
		controller.pause();
		ActivityController<DwellActivity> page = Robolectric.buildActivity(DwellActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup();
		// Child 2 of the dwell layout is the rate list.
		EditText rate = ((ViewGroup) page.get().findViewById(R.id.dwellLayout)).getChildAt(2).findViewById(R.id.dwellPercentEditText);
		rate.setText("-37");
		// Appending makes -370, which is outside -100..100, so the field keeps "-37".
		rate.append("0");
		assertEquals("-37", rate.getText().toString());
		page.pause().stop().destroy();
		controller.resume();
		writeAndVerify(NO_MAP, 0x284D, 0x5A);
		// The values are changed before each read, so that the read can be seen to overwrite them.
		model.setInjection(30, 5, 1500);
		model.setRateWithIndex(0, 0);
		read(NO_MAP);
		// This cell is held in the unit as twice its value: 40 is written, the poked 0x5A is 90,
		// and it reads back as 45.
		assertEquals(45, model.getInjecton(5, 1500));
		assertEquals(-37, model.getRateWithIndex(0));
	}

	@Test
	public void fuelMap() throws Exception {
		FuelDataModel model = connect(FuelActivity.class).fuelDataModel;
		model.setInjection(150, 50, 3000);
		writeAndVerify(1, 0x8299, 0x40);
		model.setInjection(170, 50, 3000);
		// the unit's data titled so that no data file can take the title: the user is told
		byte[] title = String.format("%-128s", "a/b").getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < title.length; i++) {
			// i ^ 1 swaps each pair of bytes, and the read is expected to undo that and give
			// "a/b".
			unit.poke(0x8680 + i, title[i ^ 1]);
		}
		read(1);
		assertEquals(160, model.getInjecton(50, 3000));
		String told = app.getString(R.string.message_error_data_name, "a/b");
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
				&& told.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
	}

	@Test
	public void ignitionSubMap() throws Exception {
		IgnitionSubDataModel model = connect(IgnitionSubActivity.class).ignitionSubDataModel;
		model.setInjection(12, 5, 1500);
		// This cell is held as is: the poked 0x0E reads back as 14.
		writeAndVerify(0, 0x7047, 0x0E);
		model.setInjection(10, 5, 1500);
		read(0);
		assertEquals(14, model.getInjecton(5, 1500));
	}

	@Test
	public void ignitionFullMap() throws Exception {
		IgnitionFullDataModel model = connect(IgnitionFullActivity.class).ignitionFullDataModel;
		model.setInjection(30, 50, 6000);
		writeAndVerify(1, 0x9A99, 0x20);
		model.setInjection(25, 50, 6000);
		read(1);
		assertEquals(32, model.getInjecton(50, 6000));
	}

	@Test
	public void injectionDelay() throws Exception {
		InjectionDelayModel model = (InjectionDelayModel) connect(InjectionDelayActivity.class).getInOutData();
		model.setYWithX(20, 3);
		// Held at twice its value: the poked 0x2A is 42 and reads back as 21.
		writeAndVerify(NO_MAP, 0x4D87, 0x2A);
		model.setYWithX(10, 3);
		read(NO_MAP);
		assertEquals(21, model.getYWithX(3));
	}

	@Test
	public void accelEnrichment() throws Exception {
		AccelEnrichmentData data = (AccelEnrichmentData) connect(AccelEnrichmentSettingActivity.class).getInOutData();
		data.setQuantity(3, 20);
		// the pump time picked as 0.7 s reaches the unit as 700 ms
		((Spinner) screen.findViewById(R.id.pumpTimeSpinner)).setSelection(6);
		writeAndVerify(1, 0x4427, 0x16);
		data.setQuantity(3, 10);
		// The time is changed first so the read has to bring back 700 ms.
		data.setTime(100);
		read(1);
		assertEquals(22, data.getQuantity(3));
		assertEquals(700, data.getTime());
	}

	@Test
	public void engineTempFuelAdjust() throws Exception {
		EngineTempFuelAdjustModel model = (EngineTempFuelAdjustModel) connect(EngineTempFuelAdjustActivity.class).getInOutData();
		model.setYWithX(20, 3);
		writeAndVerify(0, 0x6587, 0x16);
		model.setYWithX(10, 3);
		read(0);
		assertEquals(22, model.getYWithX(3));
	}

	@Test
	public void airTempFuelAdjust() throws Exception {
		AirTempFuelAdjustModel model = (AirTempFuelAdjustModel) connect(AirTempFuelAdjustActivity.class).getInOutData();
		model.setYWithX(20, 3);
		writeAndVerify(NO_MAP, 0x4987, 0x16);
		model.setYWithX(10, 3);
		read(NO_MAP);
		assertEquals(22, model.getYWithX(3));
	}

	@Test
	public void injectionTiming() throws Exception {
		InjectionTimingModel model = (InjectionTimingModel) connect(InjectionTimingActivity.class).getInOutData();
		model.setValue(20, 3);
		// The poked 0x2A, 42, reads back as 21.
		writeAndVerify(1, 0x9007, 0x2A);
		model.setValue(10, 3);
		read(1);
		assertEquals(21, model.getValue(3));
	}

	/**
	 * After a read, the table screens poll the unit's status every 100 ms, each poll on a timer of
	 * its own: once the poll is answered, its timer's thread ends, whether the read started one
	 * poll or two.
	 */
	@Test
	public void statusPollingLeavesNoTimerThreadBehind() throws Exception {
		List<Class<? extends AbstractActivity>> screens = List.of(FuelActivity.class,
				IdleAreaActivity.class, IgnitionFullActivity.class, IgnitionSubActivity.class);
		// Entries line up with screens; the idle screen's data has one map and asks for none.
		int[] maps = { 1, NO_MAP, 1, 0 };
		for (int i = 0; i < maps.length; i++) {
			connect(screens.get(i));
			// Threads already running are left out, so only those the read starts are counted.
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			read(maps[i]);
			long end = System.currentTimeMillis() + 1000;
			// Runs the looper for a full second, about ten 100 ms polls.
			AppTesting.await(() -> System.currentTimeMillis() >= end);
			long timers = Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)).count();
			// A read may start one poll or two, so two timer threads at most may still be alive.
			assertTrue(screens.get(i).getSimpleName() + ": " + timers, timers <= 2);
			leave();
			// Cleared after leaving, so that @After does not leave a second time.
			screen = null;
		}
	}

	/** The screen, connected to the unit through its menu. */
	private <T extends AbstractActivity> T connect(Class<T> screenClass) throws InterruptedException {
		// The permission is granted before the connect item asks for it.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		unit.pair();
		controller = Robolectric.buildActivity(screenClass).setup();
		T activity = screenClass.cast(controller.get());
		screen = activity;
		assertTrue(AppTesting.clickMenu(activity, R.id.action_connect_device));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Connected once the screen has a socket number.
		AppTesting.await(() -> activity.getConnectionSocketNo() != null);
		return activity;
	}

	/**
	 * Writes to the map and verifies; then sets the byte at address in the unit's memory, the low
	 * byte of the cell the test set, and verifies again.
	 */
	private void writeAndVerify(int map, int address, int value) throws InterruptedException {
		assertEquals(app.getString(R.string.message_notice_write_completed), job(R.id.action_write, map));
		assertEquals(app.getString(R.string.message_notice_verify_completed_enigma, "FICON"), job(R.id.action_verify, map));
		unit.poke(address, value);
		assertEquals(app.getString(R.string.message_error_verify_enigma, "FICON"), job(R.id.action_verify, map));
	}

	private void read(int map) throws InterruptedException {
		assertEquals(app.getString(R.string.message_notice_read_completed), job(R.id.action_read, map));
	}

	/**
	 * Picks the menu item, confirms, chooses the map when asked, and returns the notice that ends
	 * the job; its progress is gone by then.
	 */
	private String job(int item, int map) throws InterruptedException {
		// The dialog already showing before the job counts as answered, so it is never clicked.
		List<Dialog> answered = new ArrayList<>(Collections.singletonList(ShadowAlertDialog.getLatestAlertDialog()));
		String[] notice = { null };
		assertTrue(AppTesting.clickMenu(screen, item));
		AppTesting.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Dialogs already handled, hidden or showing progress are skipped; the wait ends only
			// once a notice has been read.
			if (notice[0] != null || answered.contains(dialog) || !dialog.isShowing() || dialog instanceof ProgressDialog) {
				return notice[0] != null;
			}
			answered.add(dialog);
			if (dialog.getListView() != null) {
				// A screen with one map must never ask for a map.
				assertNotEquals(NO_MAP, map);
				shadowOf(dialog).clickOnItem(map);
				return false;
			}
			// a confirmation can be cancelled; a notice has only its OK
			if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE) {
				// The message is read before OK dismisses the dialog.
				notice[0] = shadowOf(dialog).getMessage().toString();
			}
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return false;
		});
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// When the notice comes, no progress dialog may still be showing.
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		return notice[0];
	}
}
