/*
 * Shows and edits an idle-area parameter table and moves it to and from a device over an open
 * Bluetooth connection. onCreate binds a TableView to the shared data model, and onResume loads
 * the data. When a connection is open, onResume also starts a one-shot timer chain of status
 * reads; the throttle and engine speed from each read are handed to the model. Menu actions set
 * cmdTargetBlutooth and connect, and once the connection request completes, executeDeviceCmd
 * starts a writer, reader or verifier for that code. onCompleted routes each finished transfer: a
 * write is followed by a verify, and the status chain is then rescheduled. Each read, write or
 * verify first cancels the timer so status polling stops during the transfer.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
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
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.opengl.AfrChartRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * アイドル領域パラメーター処理クラス
 */
public class IdleAreaActivity extends AbstractActivity {
	/** ログタグ値の定義 */
	private static final String LOG_TAG = "IdleAreaActivity";
	/** Intent 引数 元アクティビティ */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Delay in milliseconds between one finished status read and the next, used when
	 * scheduleToReadDeviceStatus(false) is called.
	 */
	private static final int TIMER_PERIOD = 100;
	
	/** 表示表 */
	TableView tableView = null;
	private GLSurfaceView afrChartView;
	private AfrChartRenderer afrChartRenderer;
	/** 書き込み後、ベリファイを行うフラグ */
	private boolean writeAfterVerifyFlg = false;
	
	/**
	 * The one timer behind status polling, replaced on every scheduling. onPause and the start of
	 * each read, write or verify cancel it and set it to null, and a null timer stops onCompleted
	 * from rescheduling after a status read.
	 */
	Timer timer;
	/**
	 * Multipliers for showTimesDialog. They are sorted ascending so Arrays.binarySearch can find
	 * 1.0f, at index 5, as the default selection.
	 */
	private Float[] times = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The zoom, selection and increment step that onPause stored in the application object are
		// read back below, so they carry over when the activity is created again.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		tableView = findViewById(R.id.jetTableView);
		TableView.LayoutParams layoutParams = getTableLayoutParams();
		tableView.setLayoutParams(layoutParams);

		// 表示表に表モデルを設定
		idleAreaDataModel = new IdleAreaDataModel(getApplicationContext(), (BaseApplication) getApplication());
		// The model name is set before the adapter wraps the model, so the adapter is built on the
		// model already set for this screen.
		idleAreaDataModel.setModel(getModel());

		tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());

		// One object acts as both the table's data source and the validator for edited cell
		// values; the adapter's text size comes from the same layout params applied to the view.
		TableAdapter adpt = new TableAdapter(this, idleAreaDataModel, layoutParams.getTextSize());
		adpt.addValidator(idleAreaDataModel);
		tableView.setAdapter(adpt);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh timer is needed on every resume because onPause cancels the old one and sets it
		// to null, and onCompleted only reschedules status reads while the timer is non-null.
		timer = new Timer();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bundle.getSerializable(SRC_ACTIVITY);
		}

		// Data is loaded before the connection check, so in multi-model mode loadData may already
		// have disconnected and switched the application model.
		loadData();

		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
		// ステータスの読み取りを開始する
		if (getCurrentDevice() != null && getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");
			cmdTargetBlutooth = 11;//対象コマンド設定
			// The first status read runs 500 ms after resume; after that each completed read
			// schedules the next one TIMER_PERIOD later.
			scheduleToReadDeviceStatus(500);
			prevActivityClass().equals(this.getClass());
			// スリープさせない
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		System.out.println("onPause!!!");
		// The timer is stopped before saving so that no status read fires while data and view
		// state are being written back.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Hide keyboard here
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.jetTableView)).getWindowToken(), 0);

		// Zoom, selection and step go into fields of the application object, where onCreate and
		// getSelectedSet read them again, and this is done before the selection is cleared.
		saveData();
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());

		tableView.clearSelection();

		// With the code reset to 0, a connection that completes after leaving the screen matches
		// none of the transfer branches in executeDeviceCmd.
		cmdTargetBlutooth = 0;//対象コマンドを未設定状態にする
		hideProgress();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the idle temperature/voltage rate item is handled here, by opening DwellActivity;
		// every other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.action_idleTempVoltRate:
			return showScreen(DwellActivity.class);
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first clears any table selection. If something was cleared, false is returned
		// without calling super, so that press does not reach the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (tableView.clearSelection()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result from ModelListActivity, started by initData in multi-model mode, resets the
		// data for the chosen model; other results go to the superclass.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		((TableView) findViewById(R.id.jetTableView)).addContextMenuItem(menu);
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication) getApplication();

		// Version and model name are filled in only when the loaded data has them null or empty,
		// so values read from a file are kept.
		String currentVersion = getInOutData().getVersion();
		String currentModelName = getInOutData().getModelName();
		getInOutData().setApplicationName(getApplicationName());
		if (currentVersion == null || currentVersion.equals("")) {
			getInOutData().setVersion(getDataVersion());
		}

		if (currentModelName == null || currentModelName.equals("")) {
			getInOutData().setModelName(getDataModelName());
		}
		
		// In multi-model mode a data file for another model switches the application to that
		// model, and the device is disconnected first so the next connection request carries the
		// new model.
		if (application.isMultiModel() && !application.getModel().equals(idleAreaDataModel.getModel())) {
			disconnectDevice();
			application.setModel(idleAreaDataModel.getModel());
		}
		
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// The title is "name - title" when the file has a display name; for example, a file shown
		// as "abc" gives "abc - " followed by the idle-area title. An empty or null name gives the
		// bare title.
		if (currentDataFile.getDisplayName() != null
				&& currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_idle_area));
		} else {
			setBarTitle(getString(R.string.title_idle_area));
		}

		tableView.invalidate();
	}

	@Override
	protected void addMapMenuItem(SubMenu mapMenu) {
		super.addMapMenuItem(mapMenu);
		// Every map entry is shown as an action item, and the idle-area map entry is disabled on
		// this screen.
		for (int i = 0; i < mapMenu.size(); i++) {
			MenuItem menuItem = mapMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem.getItemId() == R.id.action_idle_area_map) {
				menuItem.setEnabled(false);
			}
		}
	}

	@Override
	protected void addOptionMenuItem(SubMenu optionMenu) {
		super.addOptionMenuItem(optionMenu);
		// The order argument sets the position in the submenu: detail 1, list 2, save 3, init 4,
		// read 10, write 11, verify 12, connect 13, disconnect 14 and temperature/voltage rate 15.
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_datalist, 2, "list");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_detail, 1, "detail");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_save_data, 3, "savedata");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_init_data, 4, "initdata");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_connect_device, 13, "connect_device");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_write, 11, "write");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_read, 10, "read");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_verify, 12, "verify");
		optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_disconnect_device, 14, "disconnect_device");
		// This entry is added only when the application reports the rate data;
		// onOptionsItemSelected is where it is handled.
		if (((BaseApplication)getApplication()).hasIdleTempVoltRate()) {// 実電圧－設定値（V）がある場合
			optionMenu.add(Menu.FLAG_APPEND_TO_GROUP, R.id.action_idleTempVoltRate, 15, "idle_Temp_volt_Rate");
		}
		
		// Every option is shown as an action item and enabled; only the titles differ, and several
		// of them are formatted with a device name argument.
		for (int i = 0; i < optionMenu.size(); i++) {
			MenuItem menuItem = optionMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (menuItem.getItemId()) {
			case R.id.action_connect_device:
				menuItem.setTitle(getString(R.string.action_connect_enigma, "FICON"));
				menuItem.setEnabled(true);
				break;
			case R.id.action_idleTempVoltRate:
				menuItem.setTitle(R.string.action_idle_temp_volt_rate);
				menuItem.setEnabled(true);
				break;
			case R.id.action_datalist:
				menuItem.setTitle(R.string.action_datalist_idle_area);
				menuItem.setEnabled(true);
				break;
			case R.id.action_detail:
				menuItem.setTitle(R.string.action_detail);
				menuItem.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				menuItem.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
				menuItem.setEnabled(true);
				break;
			case R.id.action_init_data:
				// The title follows hasTemplate(), matching initData, which offers a template
				// picker in that case instead of a plain reset.
				menuItem.setTitle(hasTemplate() ? R.string.action_template_data_idle_area : R.string.action_init_data_idle_area);
				menuItem.setEnabled(true);
				break;
			case R.id.action_read:
				menuItem.setTitle(getString(R.string.action_read_idle_area, "FICON"));
				menuItem.setEnabled(true);
				break;
			case R.id.action_save_data:
				new IdleAreaDataManager(getApplicationContext(),(BaseApplication) getApplication());
				menuItem.setTitle(getString(R.string.action_save_data_idle_area));
				menuItem.setEnabled(true);
				break;
			case R.id.action_verify:
				menuItem.setTitle(getString(R.string.action_verify_idle_area, "FICON"));
				menuItem.setEnabled(true);
				break;
			case R.id.action_write:
				menuItem.setTitle(getString(R.string.action_write_idle_area, "FICON"));
				menuItem.setEnabled(true);
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected DataManager getDataManager() {
		// A new manager is built on each call; callers read the current data file through it
		// rather than through any state kept in this activity.
		return new IdleAreaDataManager(this,(BaseApplication) getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		// The table model itself is the in/out data, so title, version and comment changes land on
		// the same object that the writer, reader and verifier are given.
		return idleAreaDataModel;
	}
	
	@Override
	protected void beforeStartToWriteDataToDevice() {
		// The write starts only after the user confirms; the negative button does nothing, so
		// cancelling leaves the data and the connection untouched.
		String message = getString(R.string.message_confirm_write_data, "FICON");
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startToWriteDataToDevice();
							}
						})
				.setNegativeButton(getString(R.string.action_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	protected void startToWriteDataToDevice() {
		// Polling is stopped and the running marker cleared before the superclass starts the
		// write, so status requests are not sent during the transfer; the read and verify starts
		// below do the same.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		idleAreaDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		// Same confirm-then-start pattern as the write: continue calls startToReadDataFromDevice
		// and cancel does nothing.
		String message = getString(R.string.message_confirm_read_data, "FICON");
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startToReadDataFromDevice();
							}
						})
				.setNegativeButton(getString(R.string.action_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		idleAreaDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}
	
	@Override
	protected void startToVerifyDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		idleAreaDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}
	
	@Override
	protected void showDeviceList() {
		// The device is forgotten and the command code set before connecting, so the device list
		// flow begins from an unconnected state.
		disconnectDevice();
		setCurrentDevice(null);//未接続状態に戻す
		cmdTargetBlutooth = 11;//対象コマンド設定
		startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		// Orientation is fixed for the whole connection; the completion handlers release it again.
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = 11;//対象コマンド設定
		startConnectingToDevice();
	}
	
	@Override
	protected void disconnectDevice() {
		// Along with the base disconnect, the running marker is cleared and the screen may sleep
		// again.
		super.disconnectDevice();
		idleAreaDataModel.clearRunning();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {
		// With no open socket there is nothing to run, and the pending code stays as it is.
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {//通信ソケットがない場合は何もしない
			return;
		}

		super.executeDeviceCmd();
		hideProgress();
		
		// Codes 2, 3 and 8 are the values getDeviceWriteCMD, getDeviceReadCMD and
		// getDeviceVerifyCMD return. Each branch resets the code to 0 so the transfer starts once;
		// for example, code 3 after a completed connection request starts onPrepareReading, then
		// the code becomes 0. Any other code, such as 11, is left to the superclass.
		if (cmdTargetBlutooth == 2) {//ECUをEEPROMに書き込む処理を開始する
			onPrepareWriting();
			cmdTargetBlutooth = 0;//対象コマンドを未設定状態にする
		} else if (cmdTargetBlutooth == 3) {//ECUをEEPROMから読み込む処理を開始する
			onPrepareReading();
			cmdTargetBlutooth = 0;//対象コマンドを未設定状態にする
		} else if (cmdTargetBlutooth == 8) {//EEPROMとECUの内容を比較开始
			// A verify started on its own clears the after-write flag, so onVerify shows the plain
			// verify notice.
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;//対象コマンドを未設定状態にする
		}
	}
	
	@Override
	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(getBluetoothConnection());

		RequestConnection requestConnection = new RequestConnection(socketStringTransmit, this, getConnectionSocketNo(), new String[]{getModel()}, getMaxAvailableVersion());
		BaseApplication application = (BaseApplication) getApplication();
		// The device may change the model only in multi-model mode and only when a read (code 3)
		// is pending; onCompleted then handles modelChanged.
		if (application.isMultiModel() && cmdTargetBlutooth == 3) {
			requestConnection.canChangeModel = true;
		}
		requestConnection.start();
	}
	
	@Override
	public void onConnected(boolean isSuccess) {
		super.onConnected(isSuccess);
		// スリープさせない
		if (isSuccess)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onCompleted(AbstractDeviceTransmit deviceTransmit) {
		super.onCompleted(deviceTransmit);
		Logger.v("IdleAreaActivity", "onComplete!!");
		if (deviceTransmit instanceof RequestConnection) {// 接続確認の処理の場合
			hideProgress();
			RequestConnection requestConnection = (RequestConnection) deviceTransmit;
			BaseApplication application = (BaseApplication) getApplication();
			// On a model change the notice is shown first and the pending command waits for its
			// dismissal, while the application and table model switch to the device's model right
			// away. The early return skips showConnectionStatus for this path.
			if (requestConnection.modelChanged) {// 対象モデルが変更された場合
				fixScreenOrientation();
				notice(getString(R.string.message_alert_model_changed, application.getModelName(),application.modelToModelName(requestConnection.model)),
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								fixScreenOrientation();
								executeDeviceCmd();
							}
						});
				application.setModel(requestConnection.model);
				// 表示表に表モデルを設定
				idleAreaDataModel.setModel(requestConnection.model);
				setBarTitle(getString(R.string.title_idle_area));
				return;
			}
			executeDeviceCmd();
		} else if (deviceTransmit instanceof DeviceWriter) {//電子部品に書き込みが完了した
			unfixScreenOrientation();
			onWriten((DeviceWriter)deviceTransmit);
			// 次のベリファイの処理を開始させる
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		} else if (deviceTransmit instanceof DeviceReader) {//電子部品から読み出しが完了した
			unfixScreenOrientation();
			onRead((DeviceReader)deviceTransmit);
			
			// Status polling resumes only while the activity is in the foreground.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (deviceTransmit instanceof DeviceVerifyer) {//電子部品とのベリファイが完了した
			unfixScreenOrientation();
			onVerify((DeviceVerifyer)deviceTransmit, true);
			
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (deviceTransmit instanceof StatusReader) {//電子部品からステータス値が読み取れた
			unfixScreenOrientation();
			Logger.v("IdleAreaActivity", "Status Read!!");
			onStatusRead((StatusReader)deviceTransmit);
			
			// The timer check means a polling chain that onPause or a transfer start has cancelled
			// is not restarted here.
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(deviceTransmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit deviceTransmit) {
		// A verify mismatch is handled here with a failed result; every other transfer type goes
		// through onCompleted as a normal completion.
		super.onCompleted(deviceTransmit);
		Logger.v("IdleAreaActivity", "onComplete!!");
		if (deviceTransmit instanceof DeviceVerifyer) {//電子部品とのベリファイ時、内容が一致しなかった場合
			unfixScreenOrientation();
			onVerify((DeviceVerifyer)deviceTransmit, false);
			
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();
		} else {
			onCompleted(deviceTransmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit deviceTransmit, DeviceTransmitError deviceTransmitError) {
		super.onErrored(deviceTransmit, deviceTransmitError);
		Logger.v("IdleAreaActivity", "onErrored!!");
		// A failed status read stops polling, clears the running marker and marks the device
		// unconnected. Any error, of any type, lets the screen sleep again.
		if (deviceTransmit instanceof StatusReader) {//ステータス値を取得できなかった場合
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			idleAreaDataModel.clearRunning();
			setCurrentDevice(null);//未接続状態に戻す
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit deviceTransmit,int progress) {
		// Progress from any transfer is sent to the progress bar.
		valueProgress(progress);
	}
	
	/**
	 * 電子部品に書き込み処理を開始する時の処理
	 */
	private void onPrepareWriting() {
		DataManager dataManager= getDataManager();
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// The file's display name is copied into the model's title before the writer is given the
		// model, so the title goes out with the data.
		getInOutData().setTitle(currentDataFile.getDisplayName());
		showHorizontalProgress(getString(R.string.message_progress_write_to_enigma, "FICON"));
		valueProgress(0);
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(getBluetoothConnection());

		DeviceWriter writer = new DeviceWriter(socketStringTransmit, this, getConnectionSocketNo());
		Logger.v("IdleAreaActivity", "DeviceWriter start");
		writer.setDeviceData(idleAreaDataModel);
		writer.start();
	}

	/**
	 * 電子部品からデータを読み込む処理を開始する時の処理
	 */
	private void onPrepareReading() {
		// The reader fills the same model object that the table shows, so no copy is needed
		// afterwards.
		showHorizontalProgress(getString(R.string.message_progress_read_from_enigma, "FICON"));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(getBluetoothConnection());

		DeviceReader reader = new DeviceReader(socketStringTransmit, this, getConnectionSocketNo());
		Logger.v("IdleAreaActivity", "DeviceReader start");
		reader.setDeviceData(idleAreaDataModel);
		reader.start();
	}

	/**
	 * 電子部品からデータを読み込み、EEPROMのデータと比較する処理を開始する時の処理
	 */
	private void onPrepareVerifying() {
		showHorizontalProgress(getString(R.string.message_progress_verify_with_enigma, "FICON"));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(getBluetoothConnection());

		DeviceVerifyer verifyer = new DeviceVerifyer(socketStringTransmit, this, getConnectionSocketNo());
		Logger.v("IdleAreaActivity", "DeviceVerifyer start");
		// The flag tells the verifier whether it follows a write; executeDeviceCmd clears it, and
		// the write completion sets it.
		verifyer.setDeviceData(idleAreaDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	/**
	 * 電子部品への書き込み完了時の処理
	 * 
	 * @param writer 書き込み処理
	 */
	private void onWriten(DeviceWriter writer) {
		hideProgress();
		Logger.v("IdleAreaActivity", "onCompleted writing to device.");
		// The saved time reported by the device is stored in the model after a write.
		getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
	}
	
	/**
	 * 電子部品からのデータ読み込み完了時の処理
	 * 
	 * @param deviceReader 読み込み処理
	 */
	private void onRead(DeviceReader deviceReader) {
		hideProgress();
		// Drawing is re-enabled and the table redrawn because the reader replaced the model's
		// values.
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		DataManager dataManager= getDataManager();
		// The data file is renamed to the title read from the device. If renaming fails, the user
		// is told and saving still goes ahead under the current name.
		try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		saveData();
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null
				&& currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_idle_area));
		} else {
			setBarTitle(getString(R.string.title_idle_area));
		}
		Logger.v("IdleAreaActivity", "onCompleted reading from device.");
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();// 画面の回転を有効にする
			}
		});
		
		// Status reading is started directly here, in addition to the rescheduling that
		// onCompleted does after a read.
		readStatusFromDevice();
	}
	
	/**
	 *  電子部品とのベリファイ完了時の処理
	 * 
	 */
	private void onVerify(DeviceVerifyer deviceVerifyer, boolean isSuccess) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		// The notice depends on the result: success after a write gives the write-completed
		// message, success on its own gives the verify-completed message, and a mismatch gives the
		// verify error. Each notice re-enables rotation when it is dismissed.
		if (isSuccess) {// ベリファイ結果が正常の場合
			Logger.v("IdleAreaActivity", "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {//prom書き込み後の場合
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();// 画面の回転を有効にする
					}
				});
			} else {
				notice(getString(R.string.message_notice_verify_completed_enigma, "FICON"), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();// 画面の回転を有効にする
					}
				});
			}
		} else {// ベリファイ結果が一致しなかった場合
			Logger.v("IdleAreaActivity", "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();// 画面の回転を有効にする
				}
			});
		}
		readStatusFromDevice();
	}
	
	/**
	 * ステータス値が取得できた時の処理
	 * 
	 * @param statusReader ステータス値取得処理
	 */
	private void onStatusRead(StatusReader statusReader) {
		// ステータス値から実際のRPM値、スロットル値を取得する
		RunningStatusAttribute runningStatusAttribute = statusReader .getRunningStatusAttribute();
		// The scaled throttle position and engine speed from each status read are passed to
		// setRunningAt; clearRunning undoes this when polling stops.
		idleAreaDataModel.setRunningAt(runningStatusAttribute.getScaledThrottlePosition(), runningStatusAttribute.getScaledEngineSpeed250());
		
	}
	
	/**
	 * 表示表のレイアウトパラメーターを生成する
	 */
	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(
				this);
		// Cell height, cell width, header width and text size are given in density-based units, so
		// the table keeps its size across screens.
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);
		
		return layoutParams;
	}

	/**
	 * ECUからステータス値（RPM、スロットル値）の取得処理を起動する。
	 * 
	 * @param immediate true:即時起動する、false:100ms後起動する。
	 */
	private void scheduleToReadDeviceStatus(boolean immediate) {
		// Each call replaces the timer with a one-shot task, so polling continues only because
		// onCompleted calls this again after each status read. For example, false gives a 100 ms
		// delay and true runs at once.
		Logger.v("IdleAreaActivity", "scheduleToReadDeviceStatus");
		if (timer != null) {
			timer.cancel();
		}
		// Timer(false) creates a non-daemon thread, and readStatusFromDevice runs on that thread
		// rather than on the UI thread.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same as the boolean form but with an explicit delay in milliseconds; onResume uses 500.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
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

	/**
	 * 倍率リスト選択ダイアログの表示処理
	 */
	private void showTimesDialog() {
		// The spinner lists the multipliers with 1.0 preselected, and OK applies the chosen one to
		// the table.
		final Spinner spinner = new Spinner(this);
		ArrayAdapter<Float> arrayAdapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item,
				times);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(Arrays.binarySearch(times, 1.0f));
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_times)
				.setView(spinner)
				.setPositiveButton(
						getResources().getString(R.string.action_ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Object selectedItem = spinner.getSelectedItem();
								tableView.setValue(selectedItem, new CellValueConverter() {
									
									@Override
									public Object convert(Object currentValue,Object factor) {
										try {
											// Each cell becomes its integer value times the
											// factor, truncated: 120 × 1.5 gives 180 and 125 × 0.9
											// gives 112. Text that is not an integer, such as
											// "12.5", makes the cell 0.
											return (int)(Integer.valueOf(currentValue.toString())* Float.valueOf(factor.toString()));
										} catch (Exception e) {
											return 0;
										}
									}
								});
								closeContextMenu();
							}
						}).setNegativeButton(getResources().getString(R.string.action_cancel), new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								closeContextMenu();
							}
						}).show();
	}
	
	/**
	 * タッチイベントが発生した場合
	 * 
	 * @param event mortionEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are only logged; false is returned so the event is not consumed here.
		final int action = event.getAction();

		String actionName = "";
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			actionName = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionName = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			actionName = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionName = "ACTION_CANCEL";
			break;
		}
		Logger.v("activity - MotionEvent", "action = " + actionName + ", x = "
				+ String.valueOf(event.getX()) + ", y = "
				+ String.valueOf(event.getY()));
		return false;
	}

	/**
	 * The zoom is kept in the application object, so it outlives this activity instance.
	 */
	public void saveScaleFactor(float currentScaleFactor) {
		BaseApplication application = (BaseApplication) getApplication();
		application.scaleFactorOfSheet = currentScaleFactor;
	}

	public float getScaleFactor() {
		BaseApplication application = (BaseApplication) getApplication();
		return application.scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		BaseApplication application = (BaseApplication) getApplication();
		application.selectedSetOnSheet = selectedSet;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication application = (BaseApplication) getApplication();
		// With nothing stored, a new empty set is returned, so callers never get null.
		if (application.selectedSetOnSheet != null) {
			return application.selectedSetOnSheet;
		}
		return new HashSet<TableView.Selected>();
	}

	/**
	 * The increment step is stored in the application status and can be null if it was never set.
	 */
	public void saveIncOrDec(Integer incOrDec) {
		BaseApplication application = (BaseApplication) getApplication();
		application.applicationStatus.incOrDecValue = incOrDec;
	}

	public Integer getIncOrDec() {
		BaseApplication application = (BaseApplication) getApplication();
		return application.applicationStatus.incOrDecValue;
	}
	
	@Override
	protected void initData() {
		BaseApplication application = (BaseApplication) getApplication();
		// Three paths: with templates, a picker is shown; in multi-model mode, the device is
		// disconnected and a model is chosen in ModelListActivity, whose result calls doInitData;
		// otherwise a confirmation leads to doInitData.
		if (application.hasTemplate()){
			selectTemplateDialogFragment.newInstance(getDataManager().extractList("template")).show(getSupportFragmentManager(), "templateSelect");
		} else {
			if (application.isMultiModel()) {// デバイス情報あり
				disconnectDevice();//モデルが変更される場合に備えて、未接続状態にする
				startActivityForResult(new Intent(this, ModelListActivity.class), 0);
			} else {
				String message = getString(R.string.message_confirm_init_data);
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_delete)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.action_ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								doInitData();
							}
						}).setNegativeButton(getString(R.string.action_cancel), new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		}
	}

	protected void doInitData() {
		DataManager dataManager= getDataManager();
		BaseApplication application = (BaseApplication) getApplication();
		try {
			// A failed rename to "default" is ignored, and initialisation continues under the
			// current name.
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
		}
		
		// The model is captured before super.loadData and written back afterwards, so the model in
		// use survives the reload.
		String model = application.getModel();
		super.loadData();
		
		idleAreaDataModel.setModel(model);
		application.setModel(model);
		
		// Metadata is reset: the application name, version and model name come from the app, while
		// saved time, title and comment become empty.
		getInOutData().setApplicationName(getApplicationName());
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");
		if (application.isMultiModel()) {
			setBarTitle(getString(R.string.title_idle_area));
		}
		tableView.requestDraw();
	}
	
	/**
	 * The template list is passed in the fragment's arguments rather than a field, so it is still
	 * there when the dialog is rebuilt. Choosing an item calls doInitTemplateData on the host,
	 * which must therefore be an IdleAreaActivity.
	 */
	public static class selectTemplateDialogFragment extends DialogFragment {
	    public static selectTemplateDialogFragment newInstance(String[] list) {
	        selectTemplateDialogFragment f = new selectTemplateDialogFragment();

	        // Supply the template list as an argument.
	        Bundle args = new Bundle();
	        args.putStringArray("list", list);
	        f.setArguments(args);

	        return f;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final String[] templateList = getArguments().getStringArray("list");
	        return new AlertDialog.Builder(getActivity())
	                .setTitle(R.string.title_template_selection)
	                .setItems(templateList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With a null list or a null item nothing is loaded, but the dialog is
							// still dismissed.
							if (templateList != null) {
								String item = templateList[which];
								if (item != null) {
									((IdleAreaActivity)getActivity()).doInitTemplateData(item);
								}
							}
							dismiss();
						}
	                })
	                .create();
	    }
	}

	protected void doInitTemplateData(String item) {
		DataManager dataManager= getDataManager();
		try {
			dataManager.copyDataFromExtract("template", item);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		// doInitData clears the comment, so the template comment must be set after it. If copying
		// the template fails, the user is told and the data is not initialised.
		doInitData();
		// For example, picking template "std" leaves the comment as "Original from std".
		getInOutData().setComment("Original from " + item);
	}

	protected void dispOffAFR() {
	}
	
	@Override
	protected int getDeviceReadCMD() {
		// Matches the read branch in executeDeviceCmd.
		return 3;
	}

	@Override
	protected int getDeviceWriteCMD() {
		// Matches the write branch in executeDeviceCmd.
		return 2;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		// Matches the verify branch in executeDeviceCmd.
		return 8;
	}
}
