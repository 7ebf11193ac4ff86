/*
 * Drives a settings screen that reads two device values, a map-select flag and an option switch,
 * over a Bluetooth link, lets the user change them, writes them back and verifies the write. Each
 * device operation is requested by setting cmdTargetBlutooth to 5 (read), 4 (write) or 9 (verify)
 * before connecting, and onRequestConnectionRecieved turns that code into the operation once the
 * link is ready. Completions arrive in onCompleted or onInCompleted and are dispatched by transmit
 * type, so a finished write chains into a verify, and a finished read or verify re-arms status
 * polling while the activity is not paused. The cached DeviceParameters is the shared state: null
 * means nothing is loaded, which disables the form and makes the next resume or status reply start
 * a fresh read. Polling is a chain of one-shot timers that each status reply re-arms, and starting
 * a read, a write or a verify cancels it.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.Timer;
import java.util.TimerTask;

/**
 * エニグマパラメータ設定Activity
 */
public class EnigmaSettingActivity extends AbstractActivity {
	/**
	 * log tag
	 */
	private static final String LOG_TAG = "EnigmaSettingActivity";
	/**
	 * タイマー周期（msec）
	 */
	private static final int TIMER_PERIOD = 5 * 1000;
	/**
	 * Handler
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * タイマー
	 */
	Timer timer;

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires both map-select boxes to one handler that keeps them opposite and hooks the write
		// button to the validate-then-connect path; the device is first contacted in onResume, not
		// here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enigma_setting);

		// Title
		getSupportActionBar().setTitle(
				getString(R.string.title_enigma_setting,
						"FICON"));

		((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).
				setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Both listeners pass the box that changed so onChangeMapSelect knows which
					// side to mirror.
					public void onCheckedChanged(CompoundButton checkBox, boolean value) {
						onChangeMapSelect((CheckBox) checkBox, value);
					}
				});
		((CheckBox) findViewById(R.id.mapSelectOffCheckBox)).
				setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton checkBox, boolean value) {
						onChangeMapSelect((CheckBox) checkBox, value);
					}
				});

		// Write to BLutooth Button
		Button button = findViewById(R.id.saveEnigmaSettingButton);
		button.setText(getString(R.string.action_write_enigma,
				"FICON"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Does not write directly: it validates, stops polling and asks for a connection
				// with the write target, and the write starts only when that connection is
				// reported.
				prepareWritingParameters();
			}
		});

		((TextView) findViewById(R.id.enigmaSettingAlertView)).setText(getString(
				R.string.message_alert_enigma_setting_not_loading,
				"FICON"));
		// 未初期化状態にする
		showAlertNotLoading(false);

		((TextView) findViewById(R.id.mapSelectAlertView)).setText(getString(
				R.string.message_caution_map_select_pro,
				"EXPERT"));

		((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).check(0);
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Title
		setBarTitle(getString(R.string.title_enigma_setting,
				"FICON"));
		// The button is offered whenever a connection object exists; showConnectionStatus later
		// narrows this to an opened one. The next statement checks OFF when nothing is loaded or
		// map select is off, and its listener then clears ON.
		findViewById(R.id.saveEnigmaSettingButton)
				.setVisibility((getBluetoothConnection() != null) ? View.VISIBLE : View.INVISIBLE);
		((CheckBox) findViewById(R.id.mapSelectOffCheckBox)).setChecked(getDeviceParameters() == null || !getDeviceParameters().isMapSelect());
		// Null parameters mean nothing is loaded (first start, or cleared by an error), so the
		// form is reset and a read is started; otherwise the cached values stay and only polling
		// resumes.
		if (getDeviceParameters() == null) {
			// 未初期化状態にする
			updateToDiscounetedStatus();

			// デバイスを読み込み
			Logger.v(LOG_TAG, "connect to device");
			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				// With the link already open no RequestConnection is sent; executeDeviceCmd
				// dispatches target 5 straight to readParameters.
				cmdTargetBlutooth = 5;
				executeDeviceCmd();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// connectDevice also sets target 5, so the read starts once the new connection
				// completes.
				connectDevice();
			}

		} else {
			// 初期化状態にする
			showAlertNotLoading(false);
			// onPause stopped the status polling
			scheduleToReadDeviceStatus(false);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onPause()
	 */
	@Override
	public void onPause() {
		// Marks the activity paused first so completions arriving later do not re-arm polling,
		// then stops the pending status read.
		setPaused(true);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Get Checked data
		if (getDeviceParameters() != null) {
			// Copies the on-screen choices into the cached parameters; onResume reads isMapSelect
			// back for the OFF box. radio_1by2 maps to option switch true, any other selection to
			// false.
			getDeviceParameters().setMapSelect(((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).
					isChecked());
			if (((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).
					getCheckedRadioButtonId() != R.id.radio_1by2) {
				getDeviceParameters().setOptionSwitch(false);
			} else {
				getDeviceParameters().setOptionSwitch(true);
			}
		}

		super.onPause();
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#addSettingMenuItem(android.view.SubMenu)
	 */
	@Override
	protected void addSettingMenuItem(SubMenu submenu) {
		super.addSettingMenuItem(submenu);
		for (int i = 0; i < submenu.size(); i++) {
			final MenuItem item = submenu.getItem(i);
			// Greys out the menu entry that would open this same screen.
			if (item.getItemId() == R.id.action_enigma_setting) {
				item.setEnabled(false);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#showDeviceList()
	 */
	@Override
	protected void showDeviceList() {
		// Drops the current link and device before reconnecting with target 5, so the newly
		// connected device has its parameters read.
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);

		cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#connectDevice()
	 */
	@Override
	protected void connectDevice() {
		// The old link is closed first, which also clears keep-screen-on, and target 5 makes the
		// completed connection trigger a parameter read.
		disconnectDevice();
		cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#addOptionMenuItem(android.view.SubMenu)
	 */
	@Override
	protected void addOptionMenuItem(SubMenu submenu) {
		super.addOptionMenuItem(submenu);
		// Adds connect and disconnect entries in group 1 with orders 13 and 14; the loop below
		// gives them display titles and makes every entry in the submenu show as an action.
		submenu.add(1, R.id.action_connect_device, 13, "device_list");
		submenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		for (int i = 0; i < submenu.size(); i++) {
			final MenuItem item = submenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int itemId = item.getItemId();
			if (itemId == R.id.action_connect_device) {
				item.setTitle(getString(R.string.action_connect_enigma,
						"FICON"));
				item.setEnabled(true);
			} else if (itemId == R.id.action_disconnect_device) {
				item.setTitle(getString(R.string.action_disconnect_enigma,
						"FICON"));
				item.setEnabled(true);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#showConnectionStatus()
	 */
	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();
		findViewById(R.id.saveEnigmaSettingButton).setVisibility(View.VISIBLE);
		// Button and not-loaded alert both follow whether the link is actually opened: open shows
		// the button and hides the alert, otherwise the reverse.
		findViewById(R.id.saveEnigmaSettingButton).
				setVisibility((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened()) ? View.VISIBLE : View.INVISIBLE);
		showAlertNotLoading((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened()) ? false : true);
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onConnected(boolean)
	 */
	@Override
	public void onConnected(boolean connected) {
		super.onConnected(connected);
		// Keeps the screen on while connected; disconnectDevice and onErrored clear the flag
		// again.
		if (connected)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.device.DeviceTransmitListener#onCompleted(com.obtevia.enigma.device.AbstractDeviceTransmit)
	 */
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		// プログレスを消す
		super.onCompleted(transmit);

		// A connection runs the pending command, a status read re-arms polling, a parameter read
		// fills the form, a write chains into verification and a verify reports success.
		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");

			// 接続完了時
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			// A status reply with no cached parameters means the form is still empty, so a full
			// read is started instead and onStatusRead is skipped.
			if (getDeviceParameters() == null) {
				readParameters();
				return;
			}

			// ステータスリード完了時
			onStatusRead((StatusReader) transmit);
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");

			// パラメータリード完了時
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);

			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else if (transmit instanceof ParameterWriter) {
			// 書き込み完了時
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);
			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else if (transmit instanceof ParameterVerifyer) {
			// ベリファイ完了時
			unfixScreenOrientation();
			// true makes onParameterVerify build the success notice from the verified values.
			onParameterVerify((ParameterVerifyer) transmit, true);
			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else {
			// カスタムコマンド完了時
			super.onCompleted(transmit);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.device.DeviceTransmitListener#onInCompleted(com.obtevia.enigma.device.AbstractDeviceTransmit)
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// Same dispatch as onCompleted, except that a ParameterVerifyer arriving here is treated
		// as a failed verification.
		Logger.v(LOG_TAG, "onComplete!!");
		// プログレスを消す
		super.onCompleted(transmit);

		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");

			// 接続完了時
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) {
				readParameters();
				return;
			}

			// ステータスリード完了時
			onStatusRead((StatusReader) transmit);
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");

			// パラメータリード完了時
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);

			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else if (transmit instanceof ParameterWriter) {
			// 書き込み完了時
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);
			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else if (transmit instanceof ParameterVerifyer) {
			// ベリファイ完了時
			unfixScreenOrientation();
			// false selects the verify-error notice in onParameterVerify.
			onParameterVerify((ParameterVerifyer) transmit, false);
			if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
				isPaused();
			}
		} else {
			// カスタムコマンド完了時
			super.onCompleted(transmit);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.device.DeviceTransmitListener#onErrored(com.obtevia.enigma.device.AbstractDeviceTransmit, com.obtevia.enigma.device.DeviceTransmitError)
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		// Any transmit error drops the cached parameters and disables the form, so the next resume
		// or status reply re-reads from the device.
		super.onErrored(transmit, error);

		// エラーが発生した場合
		updateToDiscounetedStatus();

		// updateToDiscounetedStatus ends in showConnectionStatus, which hides the alert when the
		// link is still open; a failed parameter read forces it visible again because nothing is
		// loaded.
		if (transmit instanceof ParameterReader) {
			// エラーが発生した場合
			showAlertNotLoading(true);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.device.DeviceTransmitListener#onStatus(com.obtevia.enigma.device.AbstractDeviceTransmit, int)
	 */
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int value) {
		// Forwards each progress value reported by the running transmit to valueProgress.
		valueProgress(value);
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onFailedToOpenConnection()
	 */
	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		// Clears the cache and disables the form before the superclass handles the failure.
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#executeDeviceCmd()
	 */
	@Override
	protected void executeDeviceCmd() {
		// Acts only on an open link: it runs the pending target, then resets it to 0 so a later
		// dispatch matches no branch.
		if ((getBluetoothConnection() != null) && (getBluetoothConnection().isOpened())) {
			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#disconnectDevice()
	 */
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * リクエスト接続が完了した時
	 */
	private void onRequestConnectionRecieved() {
		// Target codes: 5 reads, 4 writes, 9 verifies; any other value, including the 0 left by
		// executeDeviceCmd, does nothing.
		if (cmdTargetBlutooth == 5) {
			readParameters();
		} else if (cmdTargetBlutooth == 4) {
			writeParameters();
		} else if (cmdTargetBlutooth == 9) {
			verifyParameters();
		}
	}

	/**
	 * ステータスを読み込んだ時
	 * 
	 * @param reader ステータス読み込みプログラム
	 */
	private void onStatusRead(StatusReader reader) {
		Logger.v(LOG_TAG, "onStatusRead");
		// A successful status reply shows the link works, so the form is enabled and button and
		// alert are refreshed.
		showAlertNotLoading(false);
		showConnectionStatus();

		if (!isPaused()) {
			// Re-arms only while a timer exists: readParameters, prepareWritingParameters,
			// verifyParameters and onPause null it, so polling stays stopped until their
			// completion path schedules it again.
			if (timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		}
	}

	/**
	 * 読み込んだパラメータをActivityへ設定する
	 * 
	 * @param reader パラメータ読み取りプログラム
	 */
	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		// The reader's object becomes the cached state: option switch true selects radio_1by2,
		// false radio_1by1, and map select sets ON, whose listener sets OFF to the opposite.
		DeviceParameters parameters = reader.getParameters();
		((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).setChecked(parameters.isMapSelect());
		int radioId = parameters.isOptionSwitch() ? R.id.radio_1by2 : R.id.radio_1by1;
		((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).check(radioId);

		// デバイスパラメータとして設定
		setDeviceParameters(parameters);
		// The form is enabled only after the cache is set, so the write path has parameters to
		// update.
		showAlertNotLoading(false);
		showConnectionStatus();

		unfixScreenOrientation();

		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * パラメータをBluetoothへ書き込み完了した時
	 */
	private void onParameterWrite(ParameterWriter writer) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		showAlertNotLoading(false);

		// A completed write always continues with a verify of the same cached object, so the
		// values checked are the ones just sent.
		verifyParameters();
	}

	/**
	 * ベリファイ完了時
	 * 
	 * @param verifyer パラメータベリファイプログラム
	 * @param isSucceed 成功の場合はtrue／失敗の場合はfalse
	 */
	private void onParameterVerify(ParameterVerifyer verifyer, boolean isSucceed) {
		hideProgress();
		showAlertNotLoading(false);
		showConnectionStatus();

		if (isSucceed) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			DeviceParameters param = verifyer.getParameters();
			// Built from the verified values; e.g. map select on with option switch on gives the
			// map-select-on text, a newline, then the 1by2 text.
			String message = param.isMapSelect() ? getString(R.string.message_notice_write_map_select_on_completed)
					: getString(R.string.message_notice_write_map_select_off_completed);
			if (param.isOptionSwitch()) {
				message += "\n" + getString(R.string.message_notice_write_frequency_1by2_completed);
			} else {
				message += "\n" + getString(R.string.message_notice_write_frequency_1by1_completed);
			}
			// Orientation is unlocked only when the user dismisses the notice.
			notice(message, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma,
					"FICON"), new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}

		// Polling resumes whether verification passed or failed.
		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * Blutooth機器へ設定パラメータの読み込み
	 */
	private void readParameters() {
		// Stops polling so no status read runs on the link during the parameter read.
		if (timer != null) {
			// 周期タイマーを一旦停止する
			timer.cancel();
			timer = null;
		}

		// 読み込み
		showHorizontalProgress(getString(R.string.message_progress_read_from_enigma,
				"FICON"));
		SocketStringTransmit ds = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader reader = new ParameterReader(ds, this, getConnectionSocketNo());
		// The reader fills a fresh empty object; the cached one is replaced only in
		// onParametersRead.
		reader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		reader.start();
	}

	/**
	 * パラメータ書き込み処理の準備
	 */
	private void prepareWritingParameters() {
		// 入力値精査
		String message = validate();
		// A non-null result is an error message and aborts before polling is touched.
		if (message != null) {
			// 入力エラーの場合
			alert(message);
			return;
		}

		if (timer != null) {
			// 周期タイマーを一旦停止する
			timer.cancel();
			timer = null;
		}

		// Target 4 makes the completed connection call writeParameters.
		cmdTargetBlutooth = 4;
		startConnectingToDevice();
	}

	/**
	 * 設定パラメータの書き込み
	 */
	private void writeParameters() {
		SocketStringTransmit ds = new SocketStringTransmit(getBluetoothConnection());
		ParameterWriter writer = new ParameterWriter(ds, this, getConnectionSocketNo());

		// Copies the form into the cached parameters, which a prior read must have set, using the
		// same radio mapping as onPause.
		getDeviceParameters().setMapSelect(((CheckBox) findViewById(R.id.mapSelectOnCheckBox)).isChecked());
		if (((RadioGroup) findViewById(R.id.optionOutputRadioGroup)).getCheckedRadioButtonId() != R.id.radio_1by2) {
			getDeviceParameters().setOptionSwitch(false);
		} else {
			getDeviceParameters().setOptionSwitch(true);
		}

		// 書き込み
		showHorizontalProgress(
				getString(R.string.message_progress_write_to_enigma,
						"FICON"));
		writer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");

		// Orientation stays locked through the write; the completion handlers unlock it.
		fixScreenOrientation();
		writer.start();
	}

	/**
	 * 書き込んだパラメータをベリファイする
	 */
	private void verifyParameters() {
		if (timer != null) {
			// 周期タイマーを一旦停止する
			timer.cancel();
			timer = null;
		}

		// ベリファイ
		showHorizontalProgress(
				getString(R.string.message_progress_verify_with_enigma,
						"FICON"));
		SocketStringTransmit ds = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer verifyer = new ParameterVerifyer(ds, this, getConnectionSocketNo());
		verifyer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		verifyer.start();
	}

	/**
	 * マップセレクトのON／OFFチェックボックスを排他にする
	 */
	private void onChangeMapSelect(CheckBox target, boolean value) {
		CheckBox onCheckBox = findViewById(R.id.mapSelectOnCheckBox);
		CheckBox offCheckBox = findViewById(R.id.mapSelectOffCheckBox);
		// Mirrors the change onto the other box: checking ON while OFF is checked unchecks OFF,
		// and unchecking ON while OFF is unchecked checks OFF. The nested change fires the other
		// listener, which finds the boxes already opposite and stops.
		if (target == onCheckBox) {
			if (offCheckBox.isChecked() == value) {
				offCheckBox.setChecked(value ? false : true);
			}
		} else {
			if (onCheckBox.isChecked() == value) {
				onCheckBox.setChecked(value ? false : true);
			}
		}
	}

	/**
	 * デバイスのステータスを取得する
	 * 
	 * @param isImmediate 即時取得の場合はtrue
	 */
	private void scheduleToReadDeviceStatus(boolean isImmediate) {
		// ステータス読み込みのタイマを起動
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Cancelling first leaves at most one pending status read; each run schedules one read
		// after TIMER_PERIOD (5000 ms), or at once when isImmediate is true, and onStatusRead
		// schedules the next.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the main thread that mHandler is bound to.
				readStatusFromDevice();
			}
		},
				isImmediate ? 0 : TIMER_PERIOD);
	}

	/**
	 * 未読み込み状態の表示を切り替える
	 * 
	 * @param notLoading 未読み込みの場合はtrue
	 */
	private void showAlertNotLoading(boolean notLoading) {
		// Inputs are disabled while nothing is loaded so values that were never read cannot be
		// edited.
		findViewById(R.id.mapSelectOnCheckBox).setEnabled(!notLoading);
		findViewById(R.id.mapSelectOffCheckBox).setEnabled(!notLoading);
		findViewById(R.id.radio_1by1).setEnabled(!notLoading);
		findViewById(R.id.radio_1by2).setEnabled(!notLoading);
		findViewById(R.id.enigmaSettingAlertView).setVisibility(notLoading ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the message and, on OK, reconnects with target 5, which re-reads the parameters.
	 */
	protected void alertAndReload(String message) {
		// アラート表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info).
				setTitle(R.string.title_alert).
				setMessage(message).
				setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								connectDevice();
							}
						}).
				show();
	}

	/**
	 * 未初期化状態
	 */
	private void updateToDiscounetedStatus() {
		showAlertNotLoading(true);
		// Null is the not-loaded marker that onResume and status completion check to start a fresh
		// read.
		setDeviceParameters(null);
		showConnectionStatus();
	}

	/**
	 * 入力パラメータの検証
	 */
	private String validate() {
		// A null result lets prepareWritingParameters go on to the write.
		return null;
	}
}
