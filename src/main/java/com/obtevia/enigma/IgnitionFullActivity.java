/*
 * Screen that edits a full ignition-timing table in a TableView and moves it to and from a
 * connected device over a Bluetooth socket. A write, read or verify runs as a chain of transmits:
 * a RequestConnection, then a ParameterReader, an optional map choice, then a DeviceWriter,
 * DeviceReader or DeviceVerifyer, each started from the onCompleted callback of the one before,
 * and a finished write always starts a verify. The field cmdTargetBlutooth holds the pending
 * command (2 write, 3 read, 8 verify) and is reset to 0 once that command's transmit starts.
 * Between commands a Timer schedules status reads whose throttle position and engine speed are
 * passed to ignitionFullDataModel, which also serves as the table's data, value filter, validator
 * and the InOutData saved to files.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.opengl.AfrChartRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IgnitionFullActivity extends AbstractActivity {

	private static final String LOG_TAG = "IgnitionFullActivity";

	/**
	 * Delay before the next status read once one has completed, and the delay used when
	 * scheduleToReadDeviceStatus(false) is called from the map-choice dialog's cancel.
	 */
	private static final int TIMER_PERIOD = 100; // ms

	/**
	 * Key of an intent extra read in onResume.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	TableView tableView = null;
	/**
	 * True when the verify that is about to run, or has just run, follows a write; it is passed to
	 * the verifyer and picks the write-completed or shutdown notice over the plain verify notice.
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Set by onShutdown and read only after a verify that followed a write, to show the shutdown
	 * notice instead of the write-completed one.
	 */
	private boolean shutdownFlg = false;

	/**
	 * Drives status polling; null means polling is stopped, and the StatusReader branch of
	 * onCompleted only reschedules while it is non-null, so cancelling and nulling it ends the
	 * chain of status reads.
	 */
	Timer timer;

	/**
	 * Multipliers offered by showTimesDialog, 0.5 to 2.0 in steps of 0.1; they must stay in
	 * ascending order because Arrays.binarySearch finds the preselected 1.0 in them (index 5).
	 */
	private Float[] times = new Float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
			1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	private AfrChartRenderer afrChartRenderer;
	private GLSurfaceView afrChartView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// The same view id is looked up again in onPause and onCreateContextMenu.
		tableView = this.findViewById(R.id.jetTableView);

		TableView.LayoutParams layoutParams = getTableLayoutParams();
		tableView.setLayoutParams(layoutParams);
		
		ignitionFullDataModel = new IgnitionFullDataModel(
				getApplicationContext(), (BaseApplication) getApplication());

		// Scale, selection and increment step are restored from the application object, where
		// onPause stores them, so they survive the activity being recreated.
		ignitionFullDataModel.setModel(getModel());
		tableView.setScaleFactor(this.getScaleFactor());
		tableView.setSelectedSet(this.getSelectedSet());
		tableView.setIncOrDec(this.getIncOrDec());
		// The model filters typed values, validates them through the adapter and supplies the
		// cells, so edits go straight into the data that is saved and sent to the device.
		tableView.valueFilter = ignitionFullDataModel;

		TableAdapter adapter = new TableAdapter(this, ignitionFullDataModel,
				layoutParams.getTextSize());
		adapter.addValidator(ignitionFullDataModel);

		tableView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh Timer is needed because onPause cancels the previous one and a cancelled Timer
		// cannot schedule again.
		timer = new Timer();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bundle.getSerializable(SRC_ACTIVITY);
		}

		loadData();

		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");

		// Polling only starts when a device has been chosen and the Bluetooth connection is open;
		// otherwise the screen stays idle until a connect.
		if (getCurrentDevice() != null && getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {

			Logger.v(LOG_TAG, "start readStatusFromDevice()");

			// A value other than 2, 3 or 8, so executeDeviceCmd here does not go on to read
			// parameters.
			cmdTargetBlutooth = 11;

			// First status read runs 500 ms after resuming; later reads are rescheduled from
			// onCompleted.
			scheduleToReadDeviceStatus(500);
			prevActivityClass().equals(this.getClass());

			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		System.out.println("onPause!!!");

		// Polling is stopped first so no status read runs while data is saved and the view state
		// is cleared.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		TableView widget = findViewById(R.id.jetTableView);
		imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);

		// Data and the view's scale, selection and step are stored before the selection is
		// cleared, so onCreate can restore what the user had.
		saveData();
		this.saveScaleFactor(tableView.getScaleFactor());
		this.saveSelectedSet(tableView.getSelectedSet());
		this.saveIncOrDec(tableView.getIncOrDec());
		tableView.clearSelection();
		dispOffAFR();
		// Dropping any pending command keeps a transmit that finishes after the pause from
		// starting the next step.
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
		switch (item.getItemId()) {
		case R.id.action_dwellSetting:
			return showScreen(DwellActivity.class);
		case R.id.action_graphIgnitionFull:
			return showScreen(GraphActivity.class);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When a selection was cleared the key is not passed on to the superclass, so the
			// first back press only deselects cells.
			if (tableView.clearSelection()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A model picked in ModelListActivity (started from initData on multi-model builds) resets
		// the data for that model.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {

			doInitData();
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		Logger.v("activity", "onCreateContextMenu");

		TableView tableView = findViewById(R.id.jetTableView);

		tableView.addContextMenuItem(menu);
	}

	protected void loadData() {

		super.loadData();
		DataManager dataManager = this.getDataManager();
		BaseApplication ba = (BaseApplication) getApplication();

		String version = this.getInOutData().getVersion();
		String modelName = this.getInOutData().getModelName();
		// Files without a version or model name get the current ones, so an empty or null value
		// never reaches a later save.
		if (version == null || version.equals("")) {
			this.getInOutData().setVersion(getDataVersion());
		}
		if (modelName == null || modelName.equals("")) {
			this.getInOutData().setModelName(getDataModelName());
		}

		// With several models, switching to data of another model drops the connection first,
		// since the device was handshaken for the previous model.
		if (ba.isMultiModel()) {
			if (!ba.getModel().equals(ignitionFullDataModel.getModel())) {
				disconnectDevice();
				ba.setModel(ignitionFullDataModel.getModel());
			}
		}

		DataFile dataFile = dataManager.getCurrentDataFile();
		// The title shows the file's display name in front of the screen name only when that name
		// is non-empty.
		if (dataFile.getDisplayName() != null
				&& dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName()
					+ " - "
					+ getString(R.string.title_spark_timing,
							"EXPERT"));
		} else {
			setBarTitle(getString(R.string.title_spark_timing,
					"EXPERT"));
		}

		tableView.invalidate();

	}

	@Override
	protected void addMapMenuItem(SubMenu subMenu) {
		super.addMapMenuItem(subMenu);

		// Every item stays in the action bar; only the spark map entry is disabled, as this screen
		// already shows it.
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_spark_map:
				item.setEnabled(false);
				break;
			}
		}

	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);

		// The third argument of add is the ordering, so items appear as chart, detail, list, save,
		// init, then read, write, verify, connect, disconnect and dwell, regardless of the order
		// of these calls.
		int groupId = 1;
		subMenu.add(groupId, R.id.action_graphIgnitionFull, 0, "chart");
		subMenu.add(groupId, R.id.action_datalist, 2, "list");
		subMenu.add(groupId, R.id.action_detail, 1, "detail");
		subMenu.add(groupId, R.id.action_save_data, 3, "savedata");
		subMenu.add(groupId, R.id.action_init_data, 4, "initdata");
		subMenu.add(groupId, R.id.action_connect_device, 13, "connect_device");
		subMenu.add(groupId, R.id.action_write, 11, "write");
		subMenu.add(groupId, R.id.action_read, 10, "read");
		subMenu.add(groupId, R.id.action_verify, 12, "verify");
		subMenu.add(groupId, R.id.action_disconnect_device, 14,
				"disconnect_device");
		subMenu.add(groupId, R.id.action_dwellSetting, 15, "dwell");

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_graphIgnitionFull:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;

			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist_spark_timing);
				item.setEnabled(true);
				break;

			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;

			case R.id.action_save_data:
				item.setTitle(getString(R.string.action_save_data));
				item.setEnabled(true);
				break;

			case R.id.action_init_data:
				// The init entry's title depends on whether templates exist, matching the two
				// paths in initData.
				item.setTitle(hasTemplate() ? R.string.action_template_data_spark_timing : R.string.action_init_data_spark_timing);
				item.setEnabled(true);
				break;

			case R.id.action_connect_device:
				item.setTitle(getString(R.string.action_connect_enigma,
						"FICON"));
				item.setEnabled(true);
				break;

			case R.id.action_write:
				item.setTitle(getString(R.string.action_write_spark_timing,
						"FICON"));
				item.setEnabled(true);
				break;

			case R.id.action_read:
				item.setTitle(getString(R.string.action_read_spark_timing,
						"FICON"));
				item.setEnabled(true);
				break;

			case R.id.action_verify:
				item.setTitle(getString(R.string.action_verify_spark_timing,
						"FICON"));
				item.setEnabled(true);
				break;

			case R.id.action_disconnect_device:
				item.setTitle(getString(R.string.action_disconnect_enigma,
						"FICON"));
				item.setEnabled(true);
				break;

			case R.id.action_dwellSetting:
				item.setTitle(R.string.action_dwell_setting);
				item.setEnabled(true);
				break;
			}

		}

	}

	@Override
	protected DataManager getDataManager() {
		// Each call builds a new manager around the application.
		return new IgnitionFullDataManager(this,
				(BaseApplication) getApplication());
	}

	@Override
	protected InOutData getInOutData() {

		// All InOutData reads and writes in this class therefore act on the same model the table
		// shows.
		return ignitionFullDataModel;
	}

	@Override
	protected void beforeStartToWriteDataToDevice() {
		// Writing overwrites the device data, so the write only starts after the user confirms;
		// cancel does nothing.
		String msg = getString(R.string.message_confirm_write_data,
				"FICON");

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write)
				.setMessage(msg)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								startToWriteDataToDevice();
							}
						})
				.setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}

						}).show();
	}

	@Override
	protected void startToWriteDataToDevice() {
		// Status polling is stopped so no status read shares the connection with the write; it
		// restarts after the verify through onVerify.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Clears the running position taken from the last status read before the transfer starts.
		ignitionFullDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		// Same confirm-then-start flow as the write; a read replaces the table with the device's
		// data.
		String msg = getString(R.string.message_confirm_read_data,
				"FICON");

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read)
				.setMessage(msg)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								startToReadDataFromDevice();
							}
						})
				.setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}

						}).show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		// As with writing, polling stops for the whole transfer and the running position is
		// cleared.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// Verify follows the same pattern, stopping polling before the transfer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList() {

		disconnectDevice();

		// 互換性チェック後のカレントデバイスをクリア
		setCurrentDevice(null);

		// Connects without a pending write, read or verify, so the handshake only establishes the
		// connection.
		cmdTargetBlutooth = 11;

		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Orientation is fixed during the connection so a rotation does not recreate the activity
		// mid-transfer; it is released when the transmits complete.
		fixScreenOrientation();
		disconnectDevice();

		cmdTargetBlutooth = 11;

		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();

		ignitionFullDataModel.clearRunning();
		dispOffAFR();

		// ブルートゥースとの接続が切れたらスリープモードに入るように
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {
		// Without an open connection no command runs and the progress view is left as it is.
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			return;
		}

		super.executeDeviceCmd();
		hideProgress();

		// write, read or verify
		if (cmdTargetBlutooth == 2
				|| cmdTargetBlutooth == 3
				|| cmdTargetBlutooth == 8) {
			onRequestConnectionRecieved();
		}
	}

	@Override
	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			return;
		}

		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());

		// The current model is the only one offered to the device, together with the highest data
		// version this app supports.
		RequestConnection req = new RequestConnection(transmit, this,
				getConnectionSocketNo(),
				new String[] { getModel() }, getMaxAvailableVersion());

		BaseApplication ba = (BaseApplication) getApplication();
		if (ba.isMultiModel()) {
			// Only a read (3) may let the device switch the app to another model; a write or
			// verify keeps the model of the data being sent.
			switch (cmdTargetBlutooth) {
			case 3:
				req.canChangeModel = true;
				break;
			}
		}
		req.start();
	};

	@Override
	public void onConnected(boolean connected) {
		super.onConnected(connected);
		Window window = this.getWindow();
		// The flag is cleared again on disconnect and on any transmit error.
		if (connected)
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	};

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");

		if (transmit instanceof RequestConnection) {
			hideProgress();

			RequestConnection rc = (RequestConnection) transmit;
			BaseApplication ba = (BaseApplication) getApplication();

			// On a model change the pending command waits until the notice is dismissed, then
			// executeDeviceCmd runs with the new model already set on the application and data
			// model.
			if (rc.modelChanged) {
				fixScreenOrientation();

				notice(getString(R.string.message_alert_model_changed,
						ba.getModelName(), ba.modelToModelName(rc.model)),
						new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								fixScreenOrientation();
								executeDeviceCmd();
							}
						});
				ba.setModel(rc.model);
				ignitionFullDataModel.setModel(rc.model);
				setBarTitle(getString(R.string.title_ignitionFull));
				// Returning here skips showConnectionStatus; the flow resumes from the dismiss
				// listener.
				return;
			}
			executeDeviceCmd();

		} else if (transmit instanceof DeviceWriter) {
			// A finished write always goes on to a verify, flagged as following a write so the
			// write notice is shown at the end.
			unfixScreenOrientation();
			onWriten((DeviceWriter) transmit);
			writeAfterVerifyFlg = true;
			onPrepareVerifying();

			// 点火時期情報もここで受け取る
		} else if (transmit instanceof DeviceReader) {
			unfixScreenOrientation();
			onRead((DeviceReader) transmit);
			// Polling resumes only while the activity is visible; a paused screen restarts it in
			// onResume.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			onVerify((DeviceVerifyer) transmit, true);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			onStatusRead((StatusReader) transmit);
			// A null timer means polling was stopped (pause, transfer start or error), so the
			// chain of status reads ends here.
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);
			if (getBluetoothConnection() != null
					&& getBluetoothConnection().isOpened()) {
				isPaused();
			}

		} else {
			super.onCompleted(transmit);
		}
		this.showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// Called when a transmit ends without fully succeeding; only a verify is handled as a
		// mismatch, any other transmit goes through the normal completion path.
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");

		if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			onVerify((DeviceVerifyer) transmit, false);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			this.showConnectionStatus();
		} else {
			this.onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError e) {
		super.onErrored(transmit, e);
		Logger.v(LOG_TAG, "onErrored!!");

		// A failed status read stops polling and forgets the current device, so onResume does not
		// restart polling until a new connection picks a device.
		if (transmit instanceof StatusReader) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			ignitionFullDataModel.clearRunning();
			dispOffAFR();
			setCurrentDevice(null);
		}
		// Any transmit error lets the screen sleep again.
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// Progress from the running transmit moves the horizontal progress bar.
		valueProgress(status);
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit transmit, boolean isShutdown) {
		// Kept until the verify after a write completes, where it chooses the notice text.
		shutdownFlg = isShutdown;
	}

	private void onRequestConnectionRecieved() {
		// リクエスト応答があったらパラメータ情報取得
		readParameters();
	}

	/**
	 * Devices that report map selection ask the user which of two maps to use; others always use
	 * map 0.
	 */
	private void onParametersRead(ParameterReader parameterReader) {
		hideProgress();
		Logger.v(LOG_TAG,
				"onComplete - onCompleted reading to device.");
		Boolean isMapSelect = parameterReader.getParameters().isMapSelect();

		// 接続情報更新
		showConnectionStatus();

		unfixScreenOrientation();

		if (isMapSelect) {
			choiseTargetDialogFragment targetDialog = new choiseTargetDialogFragment();
			targetDialog.show(getSupportFragmentManager(), "choiseTarget");
		} else {
			onPrepared(0);
		}
	}

	/**
	 * map is the dialog's item index, 0 or 1, and decides which map the following transfer and its
	 * progress text address; each branch clears the command so the same parameters do not start it
	 * twice.
	 */
	private void onPrepared(int map) {
		ignitionFullDataModel.setTargetMap(map);
		if (cmdTargetBlutooth == 2) {
			onPrepareWriting();
			cmdTargetBlutooth = 0;
			return;
		}

		if (cmdTargetBlutooth == 3) {
			onPrepareReading();
			cmdTargetBlutooth = 0;
			return;
		}

		if (cmdTargetBlutooth == 8) {
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
			return;
		}
	}

	/**
	 * Parameters are read into a fresh DeviceParameters, and onParametersRead receives the reader
	 * when it completes.
	 */
	private void readParameters() {
		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());

		ParameterReader paramReader = new ParameterReader(transmit, this,
				getConnectionSocketNo());
		DeviceParameters deviceParameters = new DeviceParameters();
		paramReader.setParameters(deviceParameters);

		Logger.v(LOG_TAG, "onComplete - ParameterReader start");

		paramReader.start();
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma,
				"FICON"));
	}

	private void onPrepareWriting() {

		// The current file's display name is sent as the data title, and the model itself is given
		// to the writer as the data to send.
		DataManager dataManager = getDataManager();
		DataFile dataFile = dataManager.getCurrentDataFile();
		getInOutData().setTitle(dataFile.getDisplayName());

		int target = ignitionFullDataModel.getTargetMap();
		showHorizontalProgress(getString(
				(target == 0) ? R.string.message_progress_write_to_map0
						: R.string.message_progress_write_to_map1,
				"FICON"));
		// Starts the bar at zero; onStatus moves it as the writer reports progress.
		valueProgress(0);

		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());

		DeviceWriter deviceWriter = new DeviceWriter(transmit, this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "DeviceWriter start");

		deviceWriter.setDeviceData(ignitionFullDataModel);
		deviceWriter.start();
	}

	/**
	 * The reader fills ignitionFullDataModel directly, so the table shows the device data once
	 * onRead redraws it.
	 */
	private void onPrepareReading() {

		int target = ignitionFullDataModel.getTargetMap();
		showHorizontalProgress(getString(
				(target == 0) ? R.string.message_progress_read_from_map0
						: R.string.message_progress_read_from_map1,
				"FICON"));
		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());

		DeviceReader deviceReader = new DeviceReader(transmit, this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "DeviceReader start");

		deviceReader.setDeviceData(ignitionFullDataModel);
		deviceReader.start();
	}

	private void onPrepareVerifying() {

		int target = ignitionFullDataModel.getTargetMap();
		showHorizontalProgress(getString(
				(target == 0) ? R.string.message_progress_verify_with_map0
						: R.string.message_progress_verify_with_map1,
				"FICON"));
		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());
		DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "DeviceVerifyer start");

		// writeAfterVerifyFlg tells the verifyer whether this check follows a write or was
		// requested on its own.
		verifyer.setDeviceData(ignitionFullDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	private void onWriten(DeviceWriter writer) {
		hideProgress();
		Logger.v(LOG_TAG,
				"onCompleted writing to device.");

		InOutData data = getInOutData();

		// The device's saved time is stored in the model, so it is saved with the file.
		data.setSavedTime(writer.getDaticeData().getDeviceSavedTime());
	}

	private void onRead(DeviceReader reader) {
		hideProgress();

		// Drawing is enabled again and the table redrawn so the data just read becomes visible.
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		DataManager dataManager = getDataManager();
		try {
			// Read data is saved under the current title. A failure to switch the file name is
			// told and the data is saved anyway.
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		// The read data is saved whether or not the file name could be changed.
		saveData();

		DataFile dataFile = dataManager.getCurrentDataFile();
		if (dataFile.getDisplayName() != null
				&& dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName() + " - "
					+ getString(R.string.title_ignitionFull));
		} else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}

		Logger.v(LOG_TAG,
				"onCompleted reading from device.");

		notice(getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});

		// After the read, status polling starts again.
		readStatusFromDevice();
	}

	private void onVerify(DeviceVerifyer deviceVerifyer, boolean isCompleted) {
		hideProgress();

		tableView.setWillNotDraw(false);
		tableView.invalidate();

		// isCompleted is true from onCompleted and false from onInCompleted; the second shows the
		// verify error notice.
		if (isCompleted) {
			Logger.v(LOG_TAG,
					"onCompleted verifying from device.");

			if (writeAfterVerifyFlg) {
				if (shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown),
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									unfixScreenOrientation();
								}
							});
				} else {
					notice(getString(R.string.message_notice_write_completed),
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									unfixScreenOrientation();
								}
							});
				}
			} else {
				notice(getString(R.string.message_notice_verify_completed_enigma,
						"FICON"),
						new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								unfixScreenOrientation();
							}
						});
			}
		} else {
			Logger.v(LOG_TAG,
					"onInCompleted verifying from device.");

			notice(getString(R.string.message_error_verify_enigma,
					"FICON"),
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
		}
		// Whatever the result, status reads resume after the verify.
		readStatusFromDevice();
	}

	/**
	 * 隔離計測
	 */
	private void onStatusRead(StatusReader statusReader) {
		// The scaled throttle position and engine speed are handed to the model, which uses them
		// for the running position on the table.
		RunningStatusAttribute rs = statusReader.getRunningStatusAttribute();
		ignitionFullDataModel.setRunningAt(
				rs.getScaledThrottlePosition(),
				rs.getScaledEngineSpeed());
	}

	// データ表示関連
	private TableView.LayoutParams getTableLayoutParams() {
		// Cell height 30, cell width 65, row header width 70 and text size 20, scaled to the
		// screen; the text size is also passed to the adapter in onCreate.
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);
		return layoutParams;
	}

	/**
	 * Only one status read is ever pending: the old timer is cancelled and replaced, and the read
	 * runs on the Timer's own background thread, not the UI thread.
	 */
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same as the boolean form but with an explicit delay in milliseconds, used for the 500 ms
	 * start in onResume.
	 */
	private void scheduleToReadDeviceStatus(int msec) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, msec);
	}

	/**
	 * Offers the multipliers with 1.0 preselected and applies the chosen one to the table's
	 * current selection through a converter.
	 */
	private void showTimesDialog() {

		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, times));
		spinner.setSelection(Arrays.binarySearch(times, new Float(1.0f)));

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_times).setView(spinner)
				.setPositiveButton(
						getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Object value = spinner.getSelectedItem();
								tableView.setValue(value,
										new CellValueConverter() {
											@Override
											public Object convert(Object currentValue,
													Object factor) {
												// Each cell becomes its integer value times the
												// factor, truncated, e.g. 30 with 1.5 gives 45 and
												// 25 with 1.1 gives 27; a value that does not parse
												// as an integer becomes 0.
												try {
													return (int) ((Integer
															.valueOf(currentValue
																	.toString()) * Float
															.valueOf(factor
																	.toString())));
												} catch (Exception e) {
												}
												return 0;
											}
										});

								closeContextMenu();
							}
						})
				.setNegativeButton(getResources().getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								closeContextMenu();
							}
						}).show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs the touch action and position; returning false leaves the event unconsumed.
		String action = "";
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			action = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_DOWN:
			action = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			action = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			action = "ACTION_UP";
			break;
		}

		Logger.v("activity - MotionEvent",
				"action = " + action + ", x = " + event.getX() + ", y = "
						+ event.getY());
		return false;
	}

	public void saveScaleFactor(float factor) {
		BaseApplication ba = (BaseApplication) getApplication();

		// Stored on the application object so the value outlives this activity.
		ba.scaleFactorOfSheet = factor;
	}

	public float getScaleFactor() {
		BaseApplication ba = (BaseApplication) getApplication();

		return ba.scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		BaseApplication ba = (BaseApplication) getApplication();

		ba.selectedSetOnSheet = selectedSet;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication ba = (BaseApplication) getApplication();

		// An empty set is returned when nothing has been stored yet, so the table always receives
		// a non-null set.
		if (ba.selectedSetOnSheet != null) {
			return ba.selectedSetOnSheet;
		}
		return new HashSet<TableView.Selected>();
	}

	public void saveIncOrDec(Integer incOrDec) {
		BaseApplication ba = (BaseApplication) getApplication();

		ba.applicationStatus.incOrDecValue = incOrDec;
	}

	public Integer getIncOrDec() {
		BaseApplication ba = (BaseApplication) getApplication();

		return ba.applicationStatus.incOrDecValue;
	}

	protected void initData() {

		BaseApplication ba = (BaseApplication) getApplication();
		boolean hasTemplate = ba.hasTemplate();
		
		// With templates the user picks one to copy in; without them multi-model builds pick a
		// model first, and single-model builds only ask for confirmation before resetting.
		if (hasTemplate) {
			DataManager dataManager = getDataManager();

			selectTemplateDialogFragment dialogFragment = selectTemplateDialogFragment
					.newInstance(dataManager.extractList("template"));
			dialogFragment.show(getSupportFragmentManager(), "templateSelect");
			
		} else {			
			if (ba.isMultiModel()) {
				disconnectDevice();

				Intent intent = new Intent(this, ModelListActivity.class);
				startActivityForResult(intent, 0);
			} else {
				String msg = getString(R.string.message_confirm_init_data);

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.title_confirm_delete)
						.setMessage(msg)
						.setPositiveButton(getResources().getString(R.string.action_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										doInitData();
									}
								})
						.setNegativeButton(getString(R.string.action_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

									}

								}).show();

			}
		}

	}

	protected void doInitData() {
		DataManager dataManager = getDataManager();

		// A failure to switch to the default data name is ignored and the reset below still runs.
		try {
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
		}

		BaseApplication ba = (BaseApplication) getApplication();

		// The model is read before super.loadData so the freshly loaded data is set back to the
		// same model.
		String model = ba.getModel();

		super.loadData();

		ignitionFullDataModel.setModel(model);
		ba.setModel(model);

		// Version and model name are filled for the new data, while saved time, title and comment
		// are blanked.
		getInOutData().setVersion(this.getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(this.getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");

		if (ba.isMultiModel()) {
			setBarTitle(getString(R.string.title_spark_timing,
					"EXPERT"));
		}
		tableView.requestDraw();

	}
	
	/**
	 * Copies the chosen template into the current data, then resets the metadata, so the comment
	 * naming the template is set last because doInitData blanks it.
	 */
	protected void doInitTemplateData(String template) {
		DataManager dataManager = getDataManager();

		try {
			// A template copy that fails is told, and the reset below does not run.
			dataManager.copyDataFromExtract("template", template);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		
		doInitData();
		getInOutData().setComment("Original from " + template);
	}

	 /**
	  * Has no body here; it is called on pause, on disconnect and when a status read fails.
	  */
	 protected void dispOffAFR(){
	 }

	@Override
	protected int getDeviceReadCMD() {
		// Read command code, matched against cmdTargetBlutooth in executeDeviceCmd and onPrepared.
		return 3;
	}

	@Override
	protected int getDeviceWriteCMD() {
		// Write command code, checked in the same places as the read code.
		return 2;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		// Verify command code, checked in the same places as the read code.
		return 8;
	}

	/**
	 * Lists the two maps; the tapped index (0 or 1) is passed to onPrepared, which starts the
	 * pending transfer.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final String[] list = { getString(R.string.action_map0), getString(R.string.action_map1) };

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.action_choice)
					.setItems(list, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((IgnitionFullActivity) getActivity()).onPrepared(which);
							choiseTargetDialogFragment.this.dismiss();
						}
					}).create();
		}

		/**
		 * Cancelling the choice drops the transfer and resumes status polling after the usual
		 * delay.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			((IgnitionFullActivity) getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

	public static class selectTemplateDialogFragment extends DialogFragment {

		/**
		 * The list travels in the fragment arguments, so a dialog recreated by the fragment
		 * manager still has it.
		 */
		public static selectTemplateDialogFragment newInstance(String[] list) {
			selectTemplateDialogFragment fragment = new selectTemplateDialogFragment();

			Bundle args = new Bundle();
			args.putStringArray("list", list);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String[] list = getArguments().getStringArray("list");
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_template_selection)
					.setItems(list, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only a non-null template name is passed on; the dialog closes in
							// every case.
							if (list != null) {
								String selectedFile = list[which];
								if (selectedFile != null) {
									((IgnitionFullActivity) getActivity())
											.doInitTemplateData(selectedFile);
								}
							}
							selectTemplateDialogFragment.this.dismiss();
						}
					}).create();
		}
	}
}
