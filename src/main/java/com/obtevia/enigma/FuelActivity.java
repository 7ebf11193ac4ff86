/*
 * Shows the fuel data as an editable table and runs its Bluetooth exchanges with a device. A
 * device command starts with a connection request and then a parameter read. If the device reports
 * map selection, a dialog picks map 0 or 1 before the write, read or verify runs. The pending
 * command is held in cmdTargetBlutooth, whose values 2, 3 and 8 match getDeviceWriteCMD,
 * getDeviceReadCMD and getDeviceVerifyCMD. Every finished transfer comes back through onCompleted,
 * which chains the next step: a write always starts a verify, and one-shot timers poll the running
 * status until polling is stopped.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceReader;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.opengl.AfrChartRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FuelActivity extends AbstractActivity {
	/**
	 * Key of the intent extra that onResume looks up.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	private static final String LOG_TAG = "FuelActivity";
	/**
	 * Delay in milliseconds before the next status read after a transfer finishes; each
	 * Timer.schedule call runs once, so polling goes on only because each completion schedules the
	 * next read.
	 */
	private static final int TIMER_PERIOD = 100;
	private GLSurfaceView afrChartView;
	TableView tableView = null;
	private AfrChartRenderer afrChartRenderer;
	/**
	 * One-shot timer for the next status read. It is set to null on pause, before a write, read or
	 * verify, and on a status-read error, and onCompleted reschedules a status read only while it
	 * is not null.
	 */
	Timer timer;
	/**
	 * True when the running verify was started right after a write; onVerify then shows the
	 * write-completed notice, and the flag is also passed to DeviceVerifyer.
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Sixteen multipliers from 0.5 to 2.0 in steps of 0.1, kept ascending so that
	 * Arrays.binarySearch in showTimesDialog can find 1.0.
	 */
	private Float[] times = { (float) 0.5, (float) 0.6, (float) 0.7, (float) 0.8, (float) 0.9, (float) 1.0,
			(float) 1.1, (float) 1.2, (float) 1.3, (float) 1.4, (float) 1.5, (float) 1.6,
			(float) 1.7, (float) 1.8, (float) 1.9, (float) 2.0 };

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println( "FuelActivityonCreate!!!"  );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The layout params are built before the adapter because the adapter takes their text
		// size.
		tableView = findViewById(R.id.jetTableView);

		TableView.LayoutParams param = getTableLayoutParams();
		tableView.setLayoutParams(param);

		// The model serves as the adapter's data and also as its validator, and getInOutData
		// returns this same object.
		fuelDataModel = new FuelDataModel(getApplicationContext(),
				(BaseApplication) getApplication());
		fuelDataModel.setModel(getModel());

		// Restores the zoom, selection and step value that onPause stored in the application
		// object, so they survive the activity being recreated.
		tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());

		TableAdapter adapter = new TableAdapter(this, fuelDataModel, param.getTextSize());
		adapter.addValidator(fuelDataModel);
		tableView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new timer is needed on every resume because onPause cancels the old one and sets it to
		// null.
		timer = new Timer();
		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		if (b != null) {
			b.getSerializable(SRC_ACTIVITY);
		}
		loadData();
		
		
		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?" );
		// Status polling starts only when a device is chosen and its connection is open; the first
		// read comes after 500 ms.
		if (getCurrentDevice() != null){
			if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
				Logger.v(LOG_TAG, "start readStatusFromDevice()" );
				cmdTargetBlutooth = 11;
				scheduleToReadDeviceStatus(500);
				if (prevActivityClass().equals(getClass())){
				}
			}
			// Keep-screen-on is set whenever a device is chosen, even if its connection is not
			// open.
			this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		System.out.println( "onPause!!!"  );
		// Stops status polling before saving, so no timer task fires while the activity is paused.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(),
				0);

		// Saves the table data, then stores the view state that onCreate restores.
		saveData();

		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());

		tableView.clearSelection();

		dispOffAFR();
		// Clears the pending device command, so a connection that completes after the pause starts
		// no write, read or verify.
		cmdTargetBlutooth = 0;
		hideProgress();
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Chart and accel-off items switch screens; every other id goes to the parent handler.
		switch (item.getItemId()) {
		case R.id.action_accelOff:
			return showScreen(DwellActivity.class);
		case R.id.action_graphFuel:
			return showScreen(GraphActivity.class);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first clears a table selection. If there was one, the event is not passed on,
			// so the activity stays open.
			if (tableView.clearSelection())
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// サブアクティビティの処理結果を受ける
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			// A model picked in ModelListActivity resets the table to its defaults for that model.
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		TableView table = findViewById(R.id.jetTableView);
		table.addContextMenuItem(menu);
	}

	@Override
	protected void loadData() {
		// After the parent load, an empty or null version or model name is filled with the
		// defaults, and the application name is always overwritten.
		super.loadData();
		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication) getApplication();
		
		String dataVersion = getInOutData().getVersion();
		String currentModelName = getInOutData().getModelName();
		getInOutData().setApplicationName(getApplicationName());
		if (dataVersion == null || dataVersion.equals("")) {
			getInOutData().setVersion(getDataVersion());
		}
		if (currentModelName == null || currentModelName.equals("")) {
			getInOutData().setModelName(getDataModelName());
		}
		
		// In a multi-model app, a loaded file whose model differs from the application's drops the
		// device connection, and the application then takes the file's model.
		if (application.isMultiModel() && 
				!application.getModel().equals(fuelDataModel.getModel())) {
			disconnectDevice();
			application.setModel(fuelDataModel.getModel());
		}

		// The bar title becomes, for example, "run1 - " followed by the fuel title when the file
		// has a display name, and the fuel title alone otherwise.
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_fuel));
		} else {
			setBarTitle(getString(R.string.title_fuel));
		}
		tableView.invalidate();
	}

	@Override
	protected void addMapMenuItem(SubMenu menu) {
		super.addMapMenuItem(menu);
		// Every item of the map submenu, including those from the parent, is shown as an action;
		// only the fuel-map entry is disabled.
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item.getItemId() == R.id.action_fuel_map) {
				item.setEnabled(false);
			}
		}
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);
		// Menu.NONE is 0, so the order values give chart 0, detail 1, list 2, save 3, init 4, read
		// 10, write 11, verify 12, connect 13, disconnect 14 and accel-off 15. The plain titles
		// are replaced in the loop below.
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_graphFuel, Menu.NONE, "chart");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_datalist, Menu.NONE + 2, "list");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_detail, Menu.NONE + 1, "detail");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_save_data, Menu.NONE + 3, "savedata");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_init_data, Menu.NONE + 4, "initdata");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_connect_device, Menu.NONE + 13,
		"connect_device");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_write, Menu.NONE + 11, "write");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_read, Menu.NONE + 10, "read");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_verify, Menu.NONE + 12, "verify");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_disconnect_device, Menu.NONE + 14,
		"disconnect_device");
		menu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_accelOff, Menu.NONE + 15, "acceloff");

		// The loop also visits items added by the parent; ids not listed keep their title and
		// enabled state, but still become always-shown actions.
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
			case R.id.action_connect_device:
				item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_read:
				item.setTitle(getString(R.string.action_read_fuel, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_verify:
				item.setTitle(getString(R.string.action_verify_fuel, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_write:
				item.setTitle(getString(R.string.action_write_fuel, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
				item.setTitle(getString(R.string.action_save_data_fuel));
				item.setEnabled(true);
				break;
			case R.id.action_init_data:
				// The init item's title follows hasTemplate, matching initData, which opens a
				// template list when templates exist.
				item.setTitle(hasTemplate() ? R.string.action_template_data_fuel : R.string.action_init_data_fuel);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_graphFuel:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist_fuel);
				item.setEnabled(true);
				break;
			case R.id.action_accelOff:
				item.setTitle(R.string.action_to_accoff);
				item.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		// A new FuelDataManager is made on every call, so callers never share one instance.
		return new FuelDataManager(this, (BaseApplication) getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		// Header fields set through getInOutData, such as version, title and comment, change the
		// same model the table shows.
		return fuelDataModel;
	}

	@Override
	protected void beforeStartToWriteDataToDevice() {
		// Writing starts only from the dialog's continue button; cancel does nothing.
		String message = getString(R.string.message_confirm_write_data, "FICON");
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_write)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_continue),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startToWriteDataToDevice();
			}
		})
		.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	protected void startToWriteDataToDevice() {
		// Polling stops before the transfer so that status reads do not overlap it, and the
		// model's running state is cleared. The status timer is restarted when the follow-up
		// verify completes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		fuelDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		String message = getString(R.string.message_confirm_read_data, "FICON");
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_read)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_continue),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startToReadDataFromDevice();
			}
		})
		.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		// Same preparation as for a write: polling stops and the running state is cleared before
		// the parent starts the read.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		fuelDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// Same preparation before a verify started from the menu.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		fuelDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}


	@Override
	protected void showDeviceList() {
		// Drops the connection and the chosen device, then connects again with cmdTargetBlutooth
		// set to 11.
		disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = 11;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Unlike showDeviceList, this keeps the chosen device and fixes the screen orientation
		// while it reconnects.
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = 11;
		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		// After the parent disconnects, the running state is cleared and keep-screen-on is
		// removed.
		super.disconnectDevice();
		fuelDataModel.clearRunning();
		dispOffAFR();
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd(){
		// Does nothing without an open connection. For codes 2, 3 and 8 it goes straight to
		// reading parameters, which leads through onPrepared to the write, read or verify.
		if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
			super.executeDeviceCmd();
			hideProgress();

			if(cmdTargetBlutooth == 2 || cmdTargetBlutooth == 3 || cmdTargetBlutooth == 8 )
				onRequestConnectionRecieved();// 既に接続できているので直接処理呼び出し
		}
	}
	
	@Override
	protected void sendRequestConnectionCmd() {
		if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
			SocketStringTransmit deviceTransmit = new SocketStringTransmit(getBluetoothConnection());
			// Offers only the current model. The device may switch models only in a multi-model
			// app with a read (3) pending.
			String [] models = new String[]{getModel()};
			RequestConnection command = new RequestConnection(deviceTransmit, this, 
					getConnectionSocketNo(), models, getMaxAvailableVersion());
			if(((BaseApplication) getApplication()).isMultiModel() && cmdTargetBlutooth == 3){
				command.canChangeModel = true;
			}

			command.start();
		}
	}

	@Override
	public void onConnected(boolean connected) {
		super.onConnected(connected);

		// Keeps the screen on only on a successful connection; a failed one leaves the flag
		// unchanged.
		if (connected)
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		// Dispatches on the kind of transfer that finished, and each branch chains the next step.
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if(transmit instanceof RequestConnection){// コネクションをVerify

			hideProgress();// 途中の画面を表示しない

			RequestConnection rc = (RequestConnection) transmit;
			BaseApplication application = ((BaseApplication) getApplication());
			// On a model change the new model is applied at once. The pending command runs only
			// when the notice is dismissed, and the return skips showConnectionStatus.
			if(rc.modelChanged){
				
				fixScreenOrientation();
				notice(getString(R.string.message_alert_model_changed,
						application.getModelName(),	application.modelToModelName(rc.model)),
						new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						fixScreenOrientation();
						executeDeviceCmd();
					}
				});
				application.setModel(rc.model);
				fuelDataModel.setModel(rc.model);
				setBarTitle(getString(R.string.title_fuel));
				return;

			} else {
				executeDeviceCmd();
			}

		} else if (transmit instanceof DeviceWriter) {
			unfixScreenOrientation();
			onWriten((DeviceWriter) transmit);
			// A finished write is always followed by a verify, with the flag set so that onVerify
			// reports the write as completed.
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		} else if (transmit instanceof DeviceReader) {
			unfixScreenOrientation();
			onRead((DeviceReader) transmit);
			
			// After a read, status polling resumes after TIMER_PERIOD unless the activity is
			// paused.
			if(!isPaused())
				scheduleToReadDeviceStatus(false);
		} else if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			onVerify((DeviceVerifyer) transmit, true);
			
			if(!isPaused())
				scheduleToReadDeviceStatus(false);
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			onStatusRead((StatusReader) transmit);
			// The null check ends the polling chain once pause, a transfer start or an error has
			// set the timer to null.
			if(!isPaused() && timer != null){
				scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			// Parameters decide whether a map must be chosen before the pending command runs.
			onParametersRead((ParameterReader) transmit);
			if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
				isPaused();
			}	
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			onVerify((DeviceVerifyer) transmit, false);
			if(!isPaused())
				scheduleToReadDeviceStatus(false);
			showConnectionStatus();
		} else {
			onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		// Any error hides progress and drops keep-screen-on. A status-read error also stops
		// polling and clears the chosen device, so the next onResume does not start polling.
		super.onErrored(transmit, error);
		hideProgress();
		Logger.v(LOG_TAG, "onErrored!!");
		if (transmit instanceof StatusReader) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			fuelDataModel.clearRunning();
			dispOffAFR();
			setCurrentDevice(null);
		} 
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int progress) {
		// Forwards transfer progress to the horizontal progress bar.
		valueProgress(progress);
	}

	private void onRequestConnectionRecieved() {
		readParameters();
	}

	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		DeviceParameters parameters = reader.getParameters();
		// If the device reports map selection, the user picks a map; otherwise map 0 is used.
		Boolean isMapSelect = parameters.isMapSelect();
		showConnectionStatus();
		unfixScreenOrientation();
		if (isMapSelect) {
			DialogFragment choiseTarget = new choiseTargetDialogFragment();
			choiseTarget.show(getSupportFragmentManager(), "choiseTarget");
		} else {
			onPrepared(0);
		}
	}

	private void onPrepared(int target) {
		// The chosen map is stored on the model before the command runs, and the progress texts
		// read it. The command is reset to 0 so it runs only once; a verify started this way is
		// never treated as following a write.
		fuelDataModel.setTargetMap(target);
		if (cmdTargetBlutooth == 2) {
			onPrepareWriting();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 3) {
			onPrepareReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 8) {
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
		}
	}

	private void readParameters() {
		// A fresh DeviceParameters object is filled by each read, and progress is shown after the
		// reader starts.
		SocketStringTransmit enigmaTransmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader reader = new ParameterReader(enigmaTransmit, FuelActivity.this, 
															getConnectionSocketNo());
		reader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		reader.start();
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma,
															"FICON"));
	}

	private void onPrepareWriting() {
		DataManager dataManager = getDataManager();
		DataFile df = dataManager.getCurrentDataFile();
		// The current file's display name becomes the data title before the data is handed to the
		// writer.
		getInOutData().setTitle(df.getDisplayName());

		// Target map 0 picks the map-0 message; any other value picks the map-1 message.
		showHorizontalProgress(getString(
				fuelDataModel.getTargetMap() == 0 ? R.string.message_progress_write_to_map0 : R.string.message_progress_write_to_map1, "FICON"
		));
		valueProgress(0);
		SocketStringTransmit deviceTransmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceWriter writer = new DeviceWriter(deviceTransmit, FuelActivity.this, 
								getConnectionSocketNo());
		Logger.v(LOG_TAG, "DeviceWriter start");
		writer.setDeviceData(fuelDataModel);
		writer.start();
	}

	private void onPrepareReading() {
		// Same map-based choice of progress message as for writing.
		showHorizontalProgress(getString(
				fuelDataModel.getTargetMap() == 0 ? R.string.message_progress_read_from_map0 : R.string.message_progress_read_from_map1, "FICON"
		));
		SocketStringTransmit deviceTransmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceReader reader = new DeviceReader(deviceTransmit, FuelActivity.this, 
										getConnectionSocketNo());
		Logger.v(LOG_TAG, "DeviceReader start");
		reader.setDeviceData(fuelDataModel);
		reader.start();
	}

	private void onPrepareVerifying() {
		// Same map-based choice of progress message as for writing.
		showHorizontalProgress(getString(
				fuelDataModel.getTargetMap() == 0 ? R.string.message_progress_verify_with_map0 : R.string.message_progress_verify_with_map1, "FICON"
		));
		SocketStringTransmit winTransmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceVerifyer verifyer = new DeviceVerifyer(winTransmit, FuelActivity.this, 
				getConnectionSocketNo());
		Logger.v(LOG_TAG, "DeviceVerifyer start");
		verifyer.setDeviceData(fuelDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	private void onWriten(DeviceWriter transmit) {
		hideProgress();
		Logger.v(LOG_TAG, "onCompleted writing to device.");
		// Copies the device's saved time into the data header after the write.
		getInOutData().setSavedTime(transmit.getDaticeData().getDeviceSavedTime());
	}

	private void onRead(DeviceReader reader) {
		hideProgress();
		// Redraws the table with the values just read into the model.
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		DataManager dataManager = getDataManager();
		try {
			// Renames the current data file to the title read from the device; on IOException the
			// user is shown an error naming that title.
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		// Data read from the device is saved at once under the title that came with it, so the
		// in-memory table and the stored file match. A failure to rename is told, and the data
		// is then saved under the current name.
		saveData();

		// Same bar-title rule as in loadData, using the possibly renamed file.
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_fuel));
		} else {
			setBarTitle(getString(R.string.title_fuel));
		}
		Logger.v(LOG_TAG, "onCompleted reading from device.");
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
		// Reads status at once, in addition to the delayed read that onCompleted schedules.
		readStatusFromDevice();
	}

	private void onVerify(DeviceVerifyer verifyer, boolean result) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		// Picks one of three notices: write completed, verify completed, or verify failed. Each
		// notice frees the screen orientation when dismissed.
		if (result) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			} else {
				notice(getString(R.string.message_notice_verify_completed_enigma,
						"FICON"), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "FICON"),
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
		readStatusFromDevice();
	}

	private void onStatusRead(StatusReader reader) {
		RunningStatusAttribute status = reader.getRunningStatusAttribute();
		// Marks the table's running position from the scaled throttle position and scaled engine
		// speed of the latest status.
		fuelDataModel.setRunningAt(
				status.getScaledThrottlePosition(), status.getScaledEngineSpeed250());
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		BaseApplication application = ((BaseApplication) getApplication());
		application.selectedSetOnSheet = selectedSet;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication application = ((BaseApplication) getApplication());

		// Returns a new empty set when none is stored, so the table never receives null.
		return application.selectedSetOnSheet != null ? application.selectedSetOnSheet : new HashSet<TableView.Selected>();
	}

	public void saveScaleFactor(float scaleFactor) {
		BaseApplication application = ((BaseApplication) getApplication());
		application.scaleFactorOfSheet = scaleFactor;
	}

	public float getScaleFactor() {
		BaseApplication application = ((BaseApplication) getApplication());

		return application.scaleFactorOfSheet;
	}

	public void saveIncOrDec(Integer incOrDec) {
		BaseApplication application = ((BaseApplication) getApplication());
		application.applicationStatus.incOrDecValue = incOrDec;
	}

	public Integer getIncOrDec() {
		BaseApplication app = ((BaseApplication) getApplication());
		return app.applicationStatus.incOrDecValue;
	}

	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams param = new TableView.LayoutParams(this);
		// Sizes in dp: cells 30 high and 65 wide, a row header 70 wide, and text size 20.
		param.setCellHeightByDpi(30);
		param.setCellWidthByDpi(65);
		param.setColumnHeaderWidthByDp(70);
		param.setTextSizeByDpi(20);
		return param;
	}

	private void scheduleToReadDeviceStatus(boolean immediate) {
		// Runs one status read after 0 ms or after TIMER_PERIOD, on the timer's own thread.
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// The old timer is cancelled before the reference is replaced.
		if (timer != null) {
			timer.cancel();
		}
		// A non-daemon timer; its thread ends when the timer is cancelled.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}

	private void scheduleToReadDeviceStatus(int delay) {
		// Same as the boolean version but with an explicit delay; onResume uses 500 ms.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, delay);
	}

	// 選択中のセルの値を選んだ倍率で掛ける
	private void showTimesDialog() {
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times));
		// binarySearch finds 1.0 at index 5 of the ascending array, so the spinner starts at
		// factor 1.0.
		spinner.setSelection(Arrays.binarySearch(times, Float.valueOf(1.0f)));
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_times)
		.setView(spinner)
		.setPositiveButton(getResources().getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Object selected = spinner.getSelectedItem();
				tableView.setValue(selected, new CellValueConverter() {
					@Override
					public Object convert(Object value, Object factor) {
						try {
							// The cell text is parsed as an int, multiplied by the factor and
							// truncated toward zero: 45 × 0.5 = 22.5 gives 22, and 30 × 1.5 gives
							// 45. Text that is not an integer becomes 0.
							return (int) (Integer.valueOf(value.toString()).intValue() * Float.valueOf(factor.toString()));
						} catch (Exception e) {
							return 0;
						}
					}
				});
				closeContextMenu();
			}
		})
		.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeContextMenu();
			}
		}).show();
	}
	
	@Override
	protected void initData() {
		// With templates, the chosen one is applied in doInitTemplateData; otherwise a
		// confirmation dialog leads to doInitData.
		if (((BaseApplication) getApplication()).hasTemplate()) {
			selectTemplateDialogFragment.newInstance(getDataManager().extractList("template")).show(
					getSupportFragmentManager(), "templateSelect");
			// ダイアログの結果を処理する必要があるので、ここで抜ける
			return;
		}
		String message = getString(R.string.message_confirm_init_data);
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_delete)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doInitData();
			}
		})
		.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	protected void doInitData() {
		DataManager dataManager = getDataManager();
		BaseApplication application = ((BaseApplication) getApplication());

		try {
			// Switches the current data to the name "default"; an IOException is ignored and the
			// reset goes on.
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
		}
		// The model is read before the reload and written back to both the data and the
		// application afterwards, so a reset keeps the current model.
		String model = application.getModel();
		super.loadData();
		fuelDataModel.setModel(model);
		application.setModel(model);

		// Header fields get default values; saved time, title and comment are emptied.
		getInOutData().setApplicationName(getApplicationName());
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");
		// The bar title is reset only in a multi-model app.
		if (application.isMultiModel()) {
			setBarTitle(getString(R.string.title_fuel));
		}
		tableView.requestDraw();
	}

	protected void doInitTemplateData(String templateName) {
		DataManager dm = getDataManager();
		try {
			// If the copy fails, the user is told, and the data are not reset.
			dm.copyDataFromExtract("template", templateName);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		// The comment is set after doInitData because doInitData empties it, giving for example
		// "Original from base" for a template named base.
		doInitData();
		getInOutData().setComment("Original from " + templateName);
	}

	@Override
	protected int getDeviceReadCMD() {
		// Codes 3, 2 and 8 are the values that executeDeviceCmd, sendRequestConnectionCmd and
		// onPrepared test in cmdTargetBlutooth.
		return 3;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return 2;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return 8;
	}

	/**
	 * Empty here; it is called on pause, on disconnect and after a status-read error.
	 */
	protected void dispOffAFR() {
	}
	/**
	 * Lets the user pick a map. The item position, 0 or 1, is passed to onPrepared as the target
	 * map, and cancelling only resumes status polling without running the pending command.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] items = {getString(R.string.action_map0), getString(R.string.action_map1)};
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.action_choice)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FuelActivity fuelActivity = (FuelActivity) getActivity();
					fuelActivity.onPrepared(which);
					dismiss();
				}
			})
			.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			FuelActivity fuelActivity = (FuelActivity) getActivity();
			fuelActivity.scheduleToReadDeviceStatus(false);
		}
	}

	public static class selectTemplateDialogFragment extends DialogFragment {
		/**
		 * The list is passed in the arguments bundle, so the dialog can rebuild it when the
		 * fragment is recreated.
		 */
		public static selectTemplateDialogFragment newInstance(String[] templateList) {
			selectTemplateDialogFragment f = new selectTemplateDialogFragment();
			Bundle b = new Bundle();
			b.putStringArray("list", templateList);
			f.setArguments(b);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String[] templateList = getArguments().getStringArray("list");
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_template_selection)
					.setItems(templateList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which には選択されたアイテムの位置が入っているので、それを利用して処理を組み立てる
							String template = null;
							// A choice runs only when a list and a non-null entry exist; the
							// dialog is dismissed either way.
							if (templateList != null) {
								template = templateList[which];
							}
							if (template != null) {
								FuelActivity fuelActivity = (FuelActivity) getActivity();
								fuelActivity.doInitTemplateData(template);
							}
							dismiss();
						}
					}).create();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs the action name and position, leaving the name empty for other actions, and returns
		// false so the event is not consumed.
		int action = event.getAction();
		String motionStr = "";
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
			motionStr = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_DOWN:
			motionStr = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			motionStr = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			motionStr = "ACTION_UP";
			break;
		default:
			break;
		}
		Logger.v("activity - MotionEvent", "action = " + motionStr + 
				", x = " + String.valueOf(event.getX()) +
				", y = " + String.valueOf(event.getY()) );
		return false;
	}	
}
