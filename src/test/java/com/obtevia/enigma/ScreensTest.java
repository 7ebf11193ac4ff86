/*
 * Drives the app's screens through their menus under Robolectric. The meter opens each map and
 * setting screen. The fuel screen titles, saves, lists, reloads and initialises its data. The
 * injection timing screen shows picked data and takes typed keys, narrow windows get one grid
 * column, and the model list sets a model. Each test clicks a menu item or list entry, runs the
 * main looper so that posted work finishes, then reads the model or the views back.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens as the menus join them: each opens from the meter's menu, a map screen's data
 * handling, and the model list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	@Test
	public void eachMapAndSettingScreenOpensFromTheMenus() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// items and screens pair by index: the menu item at i must start the screen class at i, so
		// both arrays must keep the same length and order.
		int[] items = { R.id.action_idle_area_map, R.id.action_fuel_map, R.id.action_idle_spark_map,
				R.id.action_spark_map, R.id.action_injection_timing_map, R.id.action_injection_delay_map,
				R.id.action_accelenrichment_map, R.id.action_engine_temp_fuel_adjust_map,
				R.id.action_air_temp_fuel_adjust_map, R.id.action_default_setting, R.id.action_enigma_setting,
				R.id.action_function_setting };
		Class<?>[] screens = { IdleAreaActivity.class, FuelActivity.class, IgnitionSubActivity.class,
				IgnitionFullActivity.class, InjectionTimingActivity.class, InjectionDelayActivity.class,
				AccelEnrichmentSettingActivity.class, EngineTempFuelAdjustActivity.class,
				AirTempFuelAdjustActivity.class, DefaultSettingActivity.class, EnigmaSettingActivity.class,
				FunctionSettingActivity.class };
		MeterActivity meter = Robolectric.setupActivity(MeterActivity.class);
		for (int i = 0; i < items.length; i++) {
			assertTrue(AppTesting.clickMenu(meter, items[i]));
			// getNextStartedActivity returns the intent the click asked for, and that same intent
			// then builds the screen, so the screen sees its extras.
			Intent intent = shadowOf(meter).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			// The screen records the screen it was opened from, here MeterActivity.
			assertEquals(MeterActivity.class, ((AbstractActivity) screen).prevActivityClass());
			// each screen disables its own item
			assertFalse(AppTesting.clickMenu(screen, items[i]));
		}
	}

	@Test
	public void mapDataTitledSavedListedLoadedBackAndInitialised() throws Exception {
		// The controller is kept so that the activity can be fetched again after a pick shows the
		// data anew.
		ActivityController<FuelActivity> controller = Robolectric.buildActivity(FuelActivity.class).setup();
		FuelActivity fuel = controller.get();
		FuelDataModel model = fuel.fuelDataModel;
		model.setInjection(150, 50, 3000);

		// The detail dialog's view holds the title field first and the comment field second.
		assertTrue(AppTesting.clickMenu(fuel, R.id.action_detail));
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup fields = (ViewGroup) shadowOf(detail).getView();
		((EditText) fields.getChildAt(0)).setText("Track");
		((EditText) fields.getChildAt(1)).setText("dry");
		detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted to the main looper before the model and the
		// action bar are read.
		ShadowLooper.idleMainLooper();
		assertEquals("Track", model.getTitle());
		assertEquals("dry", model.getComment());
		// The action bar joins the data title and the map's own title with " - ".
		assertEquals("Track - " + fuel.getString(R.string.title_fuel), fuel.getSupportActionBar().getTitle());

		// 160 is saved to the current data; 170 is then set on screen without being saved.
		model.setInjection(160, 50, 3000);
		assertTrue(AppTesting.clickMenu(fuel, R.id.action_save_data));
		model.setInjection(170, 50, 3000);
		assertTrue(AppTesting.clickMenu(fuel, R.id.action_datalist));
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The saved data is listed by its title.
		assertArrayEquals(new CharSequence[] { "Track" }, list.getItems());
		list.clickOnItem(0);
		// the screen shows the pick anew; the data on screen before it is kept, as on leaving
		ShadowLooper.idleMainLooper();
		fuel = controller.get();
		model = fuel.fuelDataModel;
		// The pick is the current data itself, and the on-screen 170 is stored before the reload,
		// as it is on leaving, so 170 comes back rather than the 160 saved through the menu.
		assertEquals(170, model.getInjecton(50, 3000));

		// init: the template chosen, here a copy of the saved data, becomes the default data
		File templates = new File(app.getFilesDir(), "template");
		templates.mkdirs();
		// The template is a copy of the current data file, so it holds 170 and the title Track.
		Files.copy(fuel.getDataManager().getCurrentDataFile().getFile().toPath(), new File(templates, "Street.egf").toPath());
		// 180 is set after the copy, so a 170 after init can only come from the template.
		model.setInjection(180, 50, 3000);
		assertTrue(AppTesting.clickMenu(fuel, R.id.action_init_data));
		// Item 0 is Street, the only template; init updates the same model object, so no fresh
		// fetch is needed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(170, model.getInjecton(50, 3000));
		// Init sets the comment to name the template the data came from.
		assertEquals("Original from Street", model.getComment());
	}

	@Test
	public void aPickFromTheDataListShowsItsValuesInTheCorrectionScreensViews() throws Exception {
		ActivityController<InjectionTimingActivity> controller = Robolectric.buildActivity(InjectionTimingActivity.class)
				.setup().windowFocusChanged(true);
		// Data A holds 240 at row 7 and a cam of 125 and is saved; B holds 100 and a cam of 30 and
		// is never saved.
		InjectionTimingModel model = (InjectionTimingModel) controller.get().getInOutData();
		controller.get().getDataManager().setCurrentDataName("A");
		model.setValue(240, 7);
		model.setOpenCam(125);
		assertTrue(AppTesting.clickMenu(controller.get(), R.id.action_save_data));
		controller.get().getDataManager().setCurrentDataName("B");
		model.setValue(100, 7);
		model.setOpenCam(30);

		// A, then B back: the values typed on B's screen are kept as leaving the screen keeps them
		String[][] shown = { { "240", "12.5" }, { "100", "3.0" } };
		for (int pick = 0; pick < 2; pick++) {
			assertTrue(AppTesting.clickMenu(controller.get(), R.id.action_datalist));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
			ShadowLooper.idleMainLooper();
			InjectionTimingActivity timing = controller.windowFocusChanged(true).get();
			GridView grid = timing.findViewById(R.id.injectionTimingGridView);
			assertEquals(shown[pick][0], timingField(grid, 7).getText().toString());
			assertEquals(shown[pick][1], ((EditText) timing.findViewById(R.id.openCamEditText)).getText().toString());
		}
		// where a comma is the decimal sign, the cam is shown as the field reads it back
		Locale locale = Locale.getDefault();
		// A German locale would format 3.0 as "3,0", but the field is expected to show "3.0". The
		// finally block restores the old default so that later tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			// recreate builds the screen again under the changed default locale.
			assertEquals("3.0", ((EditText) controller.recreate().get().findViewById(R.id.openCamEditText)).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void injectionTimingFieldEmptiedThenTypedKeyByKey() {
		ActivityController<InjectionTimingActivity> controller = Robolectric.buildActivity(InjectionTimingActivity.class)
				.setup().windowFocusChanged(true);
		InjectionTimingModel model = (InjectionTimingModel) controller.get().getInOutData();
		EditText field = timingField((GridView) controller.get().findViewById(R.id.injectionTimingGridView), 7);
		// Emptying the field is expected to store 0 rather than keep the last value.
		field.setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(0, model.getValue(7));
		// Digit keys map by their offset from KEYCODE_0, since KEYCODE_0 to KEYCODE_9 are
		// consecutive, so '2' gives KEYCODE_2. The looper runs after each key so that each edit is
		// applied before the next one.
		for (char key : "-240".toCharArray()) {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					key == '-' ? KeyEvent.KEYCODE_MINUS : KeyEvent.KEYCODE_0 + key - '0'));
			ShadowLooper.idleMainLooper();
		}
		assertEquals("-240", field.getText().toString());
		assertEquals(-240, model.getValue(7));
		// a key typed inside the number leaves the cursor there
		field.setSelection(2);
		// Selection 2 in "-240" sits after "-2", so DEL removes the 2, which leaves -40 with the
		// cursor at 1.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ShadowLooper.idleMainLooper();
		assertEquals(-40, model.getValue(7));
		assertEquals(1, field.getSelectionEnd());
	}

	private static EditText timingField(GridView grid, int row) {
		// getChildAt counts laid-out child views, so row matches a data position only while the
		// grid's first visible item is position 0.
		return grid.getChildAt(row).findViewById(R.id.injectionTimingEditText);
	}

	/** A window narrower than one field still shows the correction screens' fields, a column. */
	@Test
	@Config(qualifiers = "w32dp-h480dp")
	public void correctionScreensInANarrowWindowLayTheirFieldsInOneColumn() {
		Class<?>[] screens = { InjectionTimingActivity.class, InjectionDelayActivity.class,
				AccelEnrichmentSettingActivity.class, EngineTempFuelAdjustActivity.class, AirTempFuelAdjustActivity.class };
		for (Class<?> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().windowFocusChanged(true).get();
			// Each screen keeps its fields in its own grid: the pump quantity grid for accel
			// enrichment, the injection timing grid for injection timing, and the correction grid
			// for the rest.
			GridView grid = activity.findViewById(screen == AccelEnrichmentSettingActivity.class ? R.id.pumpQuantityGridView
					: screen == InjectionTimingActivity.class ? R.id.injectionTimingGridView : R.id.correctionGridView);
			// The simple name in the message tells which screen failed.
			assertEquals(screen.getSimpleName(), 1, grid.getNumColumns());
		}
	}

	@Test
	public void modelListSetsTheModelOfAModelFile() throws Exception {
		AppTesting.modelFile(app, "fy12.zip", "{\"enigma_model\":\"Fy12\",\"model_name\":\"Test bike\"}");
		ModelListActivity models = Robolectric.setupActivity(ModelListActivity.class);
		// The list is taken as the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) models.findViewById(android.R.id.content)).getChildAt(0);
		// Position 0 is the free-trial entry and position 1 is the model file's model_name.
		assertEquals(app.getString(R.string.model_select_free_trial), list.getItemAtPosition(0));
		assertEquals("Test bike", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		assertEquals("Fy12", app.getModel());
		// Picking a model ends the screen and hands RESULT_SELECT_MODEL to its caller.
		assertEquals(ModelListActivity.RESULT_SELECT_MODEL, shadowOf(models).getResultCode());
		assertTrue(models.isFinishing());
	}
}
