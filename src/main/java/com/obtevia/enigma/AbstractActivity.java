/*
 * Base activity that every screen extends: it builds four options submenus and sends each item to
 * a screen, a data action, a device command or a unit preference. The Bluetooth link, the chosen
 * device and the session number are static, so one connection is shared by all screens and
 * outlives moving between them. A device command is stored in cmdTargetBlutooth, and
 * startDeviceCmd either runs it at once through executeDeviceCmd on an open link or starts
 * connecting. Connecting opens a BluetoothConnection, whose onConnected callback sends a
 * RequestConnection, and onCompleted keeps the session number that the request returns. Screens
 * override the data, command and execution hooks, whose defaults here return null or 0 or do
 * nothing.
 */
package com.obtevia.enigma;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.FunctionParameters;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

/**
 * The base of every screen: the options menu and what its items do, the Bluetooth link to the
 * unit that all screens share, the progress and message dialogs, the screen's data and the
 * settings of the application.
 */
public abstract class AbstractActivity extends AppCompatActivity implements DeviceTransmitCallback, BluetoothCallback {
	private static final String LOG_TAG = "AbstractActivity";
	/**
	 * Intent extra key under which showScreen stores the opening activity's class;
	 * prevActivityClass reads it back.
	 */
	private static final String SRC_ACTIVITY = "SrcActivity";
	/**
	 * Preference key for the temperature unit: true means Fahrenheit, false, the default, Celsius.
	 */
	private static final String PREF_FAHRENHEIT = "swTemperature";
	/**
	 * Preference key for the air/fuel display: true means lambda, false, the default, A/F ratio.
	 */
	private static final String PREF_LAMBDA = "swAFRate";

	/** The link to the unit, its device and the session number the unit gave; one for all screens. */
	private static BluetoothConnection bluetoothConnection;
	private static BluetoothDevice currentDevice;
	/**
	 * Reset to null before each new link is opened, so the first RequestConnection on a fresh link
	 * carries no number from an earlier session.
	 */
	private static String connectionSocketNo;

	/**
	 * The device command that runs once the link is up: 2 write, 3 read, 8 verify, 4 write, 5 read
	 * and 9 verify of the settings, 11 status; 0 none.
	 */
	protected int cmdTargetBlutooth = 0;

	/**
	 * Filled and used by the screens; nothing in this class reads these models.
	 */
	protected InjectionDataModel dataModel;
	protected FuelDataModel fuelDataModel;
	protected IdleAreaDataModel idleAreaDataModel;
	protected IgnitionFullDataModel ignitionFullDataModel;
	protected IgnitionSubDataModel ignitionSubDataModel;

	/**
	 * True between onPause and onResume; readStatusFromDevice skips its read while it is set.
	 */
	private boolean paused;
	/**
	 * Set while a progress dialog is shown and cleared by hideProgress; readStatusFromDevice takes
	 * a non-null value to mean a transfer is running.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Only stored here, through the getters and setters, for the screens to share within this
	 * activity.
	 */
	private DeviceParameters deviceParameters;
	private FunctionParameters functionParameters;

	public static class getAFValueClass {
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPaused(false);
	}

	@Override
	protected void onPause() {
		// Marked paused before the superclass pauses, so a status read that a timer posts during
		// the pause is dropped.
		setPaused(true);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each submenu is filled by an overridable hook, so a screen can add to or replace one
		// group without rebuilding the whole menu.
		addMapMenuItem(menu.addSubMenu(R.string.menu_map));
		addCorrectionMenuItem(menu.addSubMenu(R.string.menu_correction));
		addSettingMenuItem(menu.addSubMenu(R.string.menu_setting));
		addOptionMenuItem(menu.addSubMenu(R.string.menu_option));
		return true;
	}

	protected void addMapMenuItem(SubMenu menu) {
		// The order argument sets the position within the submenu, with 1 first.
		menu.add(Menu.NONE, R.id.action_idle_area_map, 1, R.string.title_idle_area);
		menu.add(Menu.NONE, R.id.action_fuel_map, 2, R.string.title_fuel);
		menu.add(Menu.NONE, R.id.action_idle_spark_map, 3, getString(R.string.title_idle_spark_adjust, "EXPERT"));
		menu.add(Menu.NONE, R.id.action_spark_map, 4, getString(R.string.title_spark_timing, "EXPERT"));
	}

	protected void addCorrectionMenuItem(SubMenu menu) {
		menu.add(Menu.NONE, R.id.action_injection_timing_map, 1, R.string.title_injection_timing);
		menu.add(Menu.NONE, R.id.action_injection_delay_map, 2, R.string.title_injection_delay);
		menu.add(Menu.NONE, R.id.action_accelenrichment_map, 3, R.string.title_accel_enrichment);
		menu.add(Menu.NONE, R.id.action_engine_temp_fuel_adjust_map, 4, R.string.title_engine_temp_fuel_adjust);
		menu.add(Menu.NONE, R.id.action_air_temp_fuel_adjust_map, 5, R.string.title_air_temp_fuel_adjust);
	}

	protected void addSettingMenuItem(SubMenu menu) {
		menu.add(Menu.NONE, R.id.action_default_setting, 1, R.string.title_defaultsetting);
		menu.add(Menu.NONE, R.id.action_enigma_setting, 2, getString(R.string.title_enigma_setting, "FICON"));
		menu.add(Menu.NONE, R.id.action_function_setting, 3, R.string.title_function_setting);
	}

	/**
	 * The screens add their own items; the A/F ratio switch is there only when the application
	 * has it, and the screens title it.
	 */
	protected void addOptionMenuItem(SubMenu menu) {
		// Both items share the Menu.FIRST group at orders 15 and 16.
		if (((BaseApplication) getApplication()).getHasAFRate()) {
			menu.add(Menu.FIRST, R.id.action_to_afr, 15, "to_afr");
			menu.add(Menu.FIRST, R.id.action_to_lambda, 16, "to_lambda");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Screen items return showScreen's true, action items run and return true, and any other
		// id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.action_idle_area_map:
			return showScreen(IdleAreaActivity.class);
		case R.id.action_fuel_map:
			return showScreen(FuelActivity.class);
		case R.id.action_idle_spark_map:
			return showScreen(IgnitionSubActivity.class);
		case R.id.action_spark_map:
			return showScreen(IgnitionFullActivity.class);
		case R.id.action_injection_timing_map:
			return showScreen(InjectionTimingActivity.class);
		case R.id.action_injection_delay_map:
			return showScreen(InjectionDelayActivity.class);
		case R.id.action_accelenrichment_map:
			return showScreen(AccelEnrichmentSettingActivity.class);
		case R.id.action_engine_temp_fuel_adjust_map:
			return showScreen(EngineTempFuelAdjustActivity.class);
		case R.id.action_air_temp_fuel_adjust_map:
			return showScreen(AirTempFuelAdjustActivity.class);
		case R.id.action_default_setting:
			return showScreen(DefaultSettingActivity.class);
		case R.id.action_enigma_setting:
			return showScreen(EnigmaSettingActivity.class);
		case R.id.action_function_setting:
			return showScreen(FunctionSettingActivity.class);
		// The item's own title is passed on, so the file list dialog carries the same title as the
		// menu item that opened it.
		case R.id.action_datalist:
			showDataList(item.getTitle());
			return true;
		case R.id.action_detail:
			showDetail();
			return true;
		case R.id.action_save_data:
			saveData();
			return true;
		case R.id.action_init_data:
			initData();
			return true;
		case R.id.action_read:
			// Goes through the before hook so a screen can prepare or confirm first; by default
			// the read starts at once.
			beforeStartToReadDataFromDevice();
			return true;
		case R.id.action_write:
			beforeStartToWriteDataToDevice();
			return true;
		case R.id.action_verify:
			// Verify has no before hook and always starts directly.
			startToVerifyDataFromDevice();
			return true;
		case R.id.action_connect_device:
			showDeviceList();
			return true;
		case R.id.action_disconnect_device:
			disconnectDevice();
			return true;
		case R.id.action_to_celsius:
			// These four items only write the preference; nothing in this class redraws the screen
			// afterwards.
			toCelsius();
			return true;
		case R.id.action_to_fahrenheit:
			toFahrenheit();
			return true;
		case R.id.action_to_afr:
			toAFRate();
			return true;
		case R.id.action_to_lambda:
			toLambda();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected boolean showScreen(Class<?> screen) {
		// The caller's class travels as a Serializable extra, so the new screen can find its way
		// back through prevActivityClass.
		startActivity(new Intent(this, screen).putExtra(SRC_ACTIVITY, getClass()));
		return true;
	}

	/**
	 * The screen that opened this one; the meter, which the app starts with, when none did.
	 */
	protected Class<?> prevActivityClass() {
		Serializable source = getIntent().getSerializableExtra(SRC_ACTIVITY);
		// The extra was stored as a Class, so the cast gives back the same class object.
		return source != null ? (Class<?>) source : MeterActivity.class;
	}

	/* the screen's data */

	protected DataManager getDataManager() {
		// Default for screens without data; loadData, saveData, the data list and the detail
		// dialog call it, so any screen that offers those items must override it.
		return null;
	}

	protected InOutData getInOutData() {
		return null;
	}

	protected void loadData() {
		try {
			getDataManager().load(getInOutData());
		} catch (IOException e) {
			Logger.e(LOG_TAG, "failed in reading current data", e);
			// A read failure is logged and also shown to the user.
			error(getString(R.string.message_error_read));
		}
	}

	protected void saveData() {
		try {
			getDataManager().save(getInOutData());
		} catch (IOException e) {
			// Unlike loadData, a failed save is only logged; the user sees no message.
			Logger.e(LOG_TAG, "failed in saving current data", e);
		}
	}

	/**
	 * Hook for the init-data item; does nothing unless a screen overrides it.
	 */
	protected void initData() {
	}

	private void showDataList(CharSequence title) {
		// Each file's display name serves both as the label in the dialog and as the name passed
		// back to setCurrentDataName.
		final DataFile[] files = getDataManager().listDataFiles();
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getDisplayName();
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The current data is saved first, so switching to another set keeps
						// unsaved edits.
						saveData();
						try {
							getDataManager().setCurrentDataName(files[which].getDisplayName());
						} catch (IOException e) {
							// If the switch fails, a read error is shown and the screen keeps its
							// current data.
							error(getString(R.string.message_error_read));
							return;
						}
						loadData();
						// The chosen data is loaded and the activity recreated, so every view is
						// rebuilt from it.
						recreate();
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	/**
	 * Edits the title and comment of the data; the data is then kept under its title, the name
	 * it is read back from the unit under.
	 */
	private void showDetail() {
		final EditText title = new EditText(this);
		// The title is one line because it also becomes the data's name; the comment may span
		// several lines.
		title.setSingleLine();
		title.setText(getInOutData().getTitle());
		final EditText comment = new EditText(this);
		comment.setText(getInOutData().getComment());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(title);
		layout.addView(comment);
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_detail)
				.setView(layout)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getInOutData().setTitle(title.getText().toString());
						getInOutData().setComment(comment.getText().toString());
						// An empty title keeps the current data name; a non-empty one becomes the
						// name that the data is saved under.
						if (getInOutData().getTitle().length() > 0) {
							try {
								getDataManager().setCurrentDataName(getInOutData().getTitle());
							} catch (IOException e) {
								// A failed rename is only logged, and the data is then saved under
								// the old name.
								Logger.e(LOG_TAG, "failed in naming current data", e);
							}
						}
						saveData();
						// Saved first, then reloaded, so the screen shows what was actually
						// stored.
						loadData();
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	/* the unit's commands */

	protected int getDeviceReadCMD() {
		// 0 is the no-command value of cmdTargetBlutooth; screens that talk to the unit return
		// their own codes.
		return 0;
	}

	protected int getDeviceWriteCMD() {
		return 0;
	}

	protected int getDeviceVerifyCMD() {
		return 0;
	}

	protected void beforeStartToReadDataFromDevice() {
		startToReadDataFromDevice();
	}

	protected void beforeStartToWriteDataToDevice() {
		startToWriteDataToDevice();
	}

	protected void startToReadDataFromDevice() {
		startDeviceCmd(getDeviceReadCMD());
	}

	protected void startToWriteDataToDevice() {
		startDeviceCmd(getDeviceWriteCMD());
	}

	protected void startToVerifyDataFromDevice() {
		startDeviceCmd(getDeviceVerifyCMD());
	}

	/**
	 * Runs the command on the open link, or once a link is made.
	 */
	private void startDeviceCmd(int cmd) {
		// Stored before connecting, so the command is still known after the link comes up; a
		// second call made while connecting replaces the pending one.
		cmdTargetBlutooth = cmd;
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			executeDeviceCmd();
		} else {
			startConnectingToDevice();
		}
	}

	/**
	 * The screens run cmdTargetBlutooth here, once the link is up.
	 */
	protected void executeDeviceCmd() {
	}

	protected void readStatusFromDevice() {
		// Called from the screens' timers; the reader runs on the main thread, where its reply
		// arrives, and not while a transfer's progress shows: its reply would go to the reader.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the posted Runnable rather than before posting, because the state
				// can change between the timer tick and the main thread running it.
				if (isPaused() || progressDialog != null || getBluetoothConnection() == null
						|| !getBluetoothConnection().isOpened()) {
					return;
				}
				// Each read gets a new transmit on the shared link and passes the current session
				// number.
				SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
				new StatusReader(transmit, AbstractActivity.this, getConnectionSocketNo()).start();
			}
		});
	}

	/**
	 * The screens tell when they read the status; nothing here depends on it.
	 */
	protected void setReadingStatus(boolean readingStatus) {
	}

	/* the Bluetooth link */

	protected BluetoothConnection getBluetoothConnection() {
		return bluetoothConnection;
	}

	protected void setBluetoothConneciton(BluetoothConnection connection) {
		bluetoothConnection = connection;
	}

	protected BluetoothDevice getCurrentDevice() {
		return currentDevice;
	}

	protected void setCurrentDevice(BluetoothDevice device) {
		currentDevice = device;
	}

	protected String getConnectionSocketNo() {
		return connectionSocketNo;
	}

	/**
	 * Lists the paired devices to choose the unit from, then connects.
	 */
	protected void showDeviceList() {
		disconnectDevice();
		// Dropping both the link and the device makes startConnectingToDevice fall through to the
		// device chooser.
		setCurrentDevice(null);
		// Queues the status command to follow the new connection.
		cmdTargetBlutooth = 11;
		startConnectingToDevice();
	}

	protected void connectDevice() {
		startConnectingToDevice();
	}

	/**
	 * Sends the connection request on the open link to the current device; otherwise opens a link
	 * to it, or to the paired device that the user chooses when there is none.
	 */
	protected void startConnectingToDevice() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			// A link is already open to a known device, so only the connection request is sent
			// again and no new link is opened.
			if (getCurrentDevice() != null) {
				sendRequestConnectionCmd();
				return;
			}
			// a unit to choose gets a link of its own
			disconnectDevice();
		}
		// With no device chosen, this either asks for the permission or shows the chooser; both
		// paths return and come back into this method once the user acts.
		if (getCurrentDevice() == null) {
			// From VERSION_CODES.S on, listing bonded devices needs BLUETOOTH_CONNECT at run time;
			// onRequestPermissionsResult calls this method again once it is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 0);
				return;
			}
			Set<BluetoothDevice> paired = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
					.getAdapter().getBondedDevices();
			// Copied into an array so the dialog's position index maps back to a device.
			final BluetoothDevice[] devices = paired.toArray(new BluetoothDevice[0]);
			String[] names = new String[devices.length];
			for (int i = 0; i < devices.length; i++) {
				names[i] = deviceName(devices[i]);
			}
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.action_connect_enigma, "FICON"))
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice becomes the current device, so calling this method again
							// opens a link to it.
							setCurrentDevice(devices[which]);
							startConnectingToDevice();
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
			return;
		}
		// While this progress dialog shows, status reads are also held back, until the connection
		// completes or fails.
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma, "FICON"));
		connectionSocketNo = null;
		// The new connection reports back to this activity through onConnected.
		setBluetoothConneciton(new BluetoothConnection(getCurrentDevice(), this));
		getBluetoothConnection().connect();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since a single permission is requested; a denial does
		// nothing further.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startConnectingToDevice();
		}
	}

	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		// Sends the session number held so far (null on a fresh link), the application's model as
		// a one-element array, and its highest version.
		new RequestConnection(transmit, this, getConnectionSocketNo(), new String[] { getModel() },
				getMaxAvailableVersion()).start();
	}

	protected void disconnectDevice() {
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
			setBluetoothConneciton(null);
		}
		// The subtitle is refreshed even when there was no link, so it matches the state after the
		// call.
		showConnectionStatus();
	}

	/**
	 * Shows the connected unit's name under the title.
	 */
	protected void showConnectionStatus() {
		if (getSupportActionBar() == null) {
			return;
		}
		// Counts as connected only when a link exists, is open and a device is known; otherwise
		// the subtitle is cleared.
		boolean connected = getBluetoothConnection() != null && getBluetoothConnection().isOpened()
				&& getCurrentDevice() != null;
		getSupportActionBar().setSubtitle(connected ? deviceName(getCurrentDevice()) : null);
	}

	private static String deviceName(BluetoothDevice device) {
		// Falls back to the hardware address when the device reports no name.
		return device.getName() != null ? device.getName() : device.getAddress();
	}

	@Override
	public void onConnected(boolean succeed) {
		if (succeed) {
			sendRequestConnectionCmd();
		} else {
			onFailedToOpenConnection();
		}
	}

	@Override
	public void onFailedToOpenConnection() {
		// Undoes the attempt by closing the progress, releasing the orientation lock and dropping
		// the link object; the chosen device is kept, so the next connect tries it again.
		hideProgress();
		unfixScreenOrientation();
		setBluetoothConneciton(null);
		showConnectionStatus();
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		hideProgress();
		// This runs for every finished transfer, but only a RequestConnection carries a session
		// number; later requests and status reads send it.
		if (transmit instanceof RequestConnection) {
			connectionSocketNo = ((RequestConnection) transmit).getConnectionSocketNo();
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		hideProgress();
		unfixScreenOrientation();
		// a failed command drops the link; a refused unit is not connected again by itself
		disconnectDevice();
		// For example, code 5 shows message_error_model and forgets the device, so the next
		// connect shows the chooser; code 3 shows message_error_link and keeps the device for a
		// retry.
		if (error.code == 5 || error.code == 6) {
			setCurrentDevice(null);
		}
		error(getString(error.code == 5 ? R.string.message_error_model
				: error.code == 6 ? R.string.message_error_version : R.string.message_error_link, "FICON"));
	}

	/**
	 * Left empty for the screens to override.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit transmit) {
		// Ends the progress and the orientation lock but keeps the link open.
		hideProgress();
		unfixScreenOrientation();
	}

	public void onShutdown(AbstractDeviceTransmit transmit, boolean shutdown) {
	}

	protected DeviceParameters getDeviceParameters() {
		return deviceParameters;
	}

	protected void setDeviceParameters(DeviceParameters parameters) {
		deviceParameters = parameters;
	}

	protected FunctionParameters getFunctionParameters() {
		return functionParameters;
	}

	protected void setFunctionParameters(FunctionParameters parameters) {
		functionParameters = parameters;
	}

	/* the screen */

	protected boolean isPaused() {
		return paused;
	}

	protected void setPaused(boolean paused) {
		this.paused = paused;
	}

	protected void setBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	protected void fixScreenOrientation() {
		// Locks to whichever of landscape or portrait is current, so the screen cannot rotate
		// while a transfer runs; unfixScreenOrientation hands the choice back to the system.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void unfixScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	protected void showHorizontalProgress(String message) {
		// Any earlier dialog is dismissed first, so at most one progress dialog exists and the
		// field refers to the visible one.
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(message);
		// With a maximum of 100, valueProgress takes a percentage.
		progressDialog.setMax(100);
		// Not cancelable, so the user cannot dismiss it while the transfer runs; hideProgress is
		// the only way to close it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected void valueProgress(int value) {
		// Ignored when no progress dialog is showing.
		if (progressDialog != null) {
			progressDialog.setProgress(value);
		}
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The listener runs however the dialog is closed, which lets callers go on once the user has
	 * read the notice.
	 */
	protected void notice(String message, DialogInterface.OnDismissListener listener) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(message)
				.setPositiveButton(R.string.action_ok, null)
				.setOnDismissListener(listener)
				.show();
	}

	protected void alert(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_alert)
				.setMessage(message)
				.setPositiveButton(R.string.action_ok, null)
				.show();
	}

	/**
	 * Like alert but without a title; here it reports read, link, model and version failures.
	 */
	protected void error(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.setPositiveButton(R.string.action_ok, null)
				.show();
	}

	/* the units shown, kept in the preferences */

	protected boolean swTemperature() {
		// The preference is read on each call, so a change made on one screen is seen by every
		// other.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_FAHRENHEIT, false);
	}

	protected void toCelsius() {
		// apply() writes to disk in the background, but the in-memory preferences change at once,
		// so the next read already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_FAHRENHEIT, false).apply();
	}

	protected void toFahrenheit() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_FAHRENHEIT, true).apply();
	}

	protected boolean swAFRate() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_LAMBDA, false);
	}

	protected void toAFRate() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_LAMBDA, false).apply();
	}

	protected void toLambda() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_LAMBDA, true).apply();
	}

	/* the settings of the application */

	private BaseApplication application() {
		// Requires the application object to be a BaseApplication; every settings getter below
		// goes through this cast.
		return (BaseApplication) getApplication();
	}

	protected String getApplicationName() {
		return application().getApplicationName();
	}

	protected String getDataVersion() {
		return application().getDataVersion();
	}

	protected String getDataModelName() {
		return application().getModelName();
	}

	protected String getModel() {
		// Sent as the only model name in each connection request.
		return application().getModel();
	}

	protected int getMaxAvailableVersion() {
		// Sent with each connection request from sendRequestConnectionCmd.
		return application().getMaxAvailabelVersion();
	}

	protected int getMaxEngineRPM() {
		return application().maxEngineRPM();
	}

	protected int getMaxVVA() {
		return application().getMaxVVA();
	}

	protected int getMinVVA() {
		return application().getMinVVA();
	}

	protected int getRPMWarning() {
		return application().getRPMWarning();
	}

	protected boolean hasTemplate() {
		return application().hasTemplate();
	}

	protected boolean showIdleSparkMap() {
		return application().showIdleSparkMap();
	}

	protected boolean showInjectionRate() {
		return application().showInjectionRate();
	}

	protected boolean showLoopback() {
		return application().showLoopback();
	}

	protected boolean showPitInLimit() {
		return application().showPitInLimit();
	}

	protected boolean showPowerVoltage() {
		return application().showPowerVoltage();
	}

	protected boolean showTemperature() {
		return application().showTemperature();
	}

	protected boolean showVVA() {
		return application().showVVA();
	}

	protected int whichTemperature() {
		return application().whichTemperature();
	}

	protected TemperatureConstant getTemperatureConstant() {
		return application().getTemperatureConstant();
	}
}
