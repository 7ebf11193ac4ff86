/*
 * Screen for editing an injection timing grid and the open and close cam angles, and for moving
 * that data to and from a device over a Bluetooth connection. The model is both the grid's backing
 * collection and the in/out data that is loaded, saved and sent; cam angles are held as integers
 * in tenths and shown with one decimal. Device work runs as a chain of callbacks: a finished
 * connection request reaches executeDeviceCmd, which either reads device parameters for a pending
 * write, read or verify command or schedules a delayed status read. The parameters lead to an
 * optional map choice, and then onPrepared starts the matching transmit object. A finished write
 * always continues into a verify flagged as post-write, and one Timer field holds the pending
 * status read, which is cancelled before each transfer.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceReader;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.InjectionTimingModel;
import com.obtevia.enigma.widget.InjectionTimingAdapter;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as scroll listener, as the grid's value callback and as receiver of every device transmit
 * result; results arrive through onCompleted, onInCompleted, onErrored and onStatus.
 */
public class InjectionTimingActivity extends AbstractActivity
	implements ObservableScrollView.ScrollViewListener, InjectionTimingAdapter.OnValueChanged, DeviceTransmitCallback {
	
	private static final String LOG_TAG = "InjectionTimingActivity";
	public static final String SRC_ACTIVITY = "SrcActivity";
	/**
	 * Delay in milliseconds before a scheduled status read runs when it is not requested
	 * immediately.
	 */
	private static final int TIMER_PERIOD = 5000;
	/**
	 * Horizontal and vertical margin around each grid cell in dp, converted to pixels in
	 * layoutGridView when the column count and grid height are computed.
	 */
	private static final int SETTING_EDIT_HOR_MARGIN = 5;
	private static final int SETTING_EDIT_VER_MARGIN = 5;
	
	/**
	 * Bound to the main looper so work posted from device or adapter callbacks runs on the UI
	 * thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	private InjectionTimingAdapter adapter;
	/**
	 * Holds the grid values, both cam angles in tenths and the target map; it is also returned as
	 * the in/out data, so loading, saving and device transfers all act on this one object.
	 */
	private InjectionTimingModel model;
	/**
	 * Holds at most one pending status read; each transfer start cancels and nulls it first so a
	 * status read does not run during a write, read or verify.
	 */
	Timer timer;
	private boolean writeAfterVerifyFlg = false;	// 書き込み後のベリファイである場合にtrueとする.
	/**
	 * Reset in onResume so the grid is sized again on the next window focus, when the scroll view
	 * has real dimensions.
	 */
	private boolean isLayouted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Created before the adapter below, which is built on the model's collection.
		model = new InjectionTimingModel(getApplicationContext(), (BaseApplication)getApplication());

		setContentView(R.layout.injection_timing);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle(R.string.title_injection_timing);

		/** スクロールビューリスナー */
		ObservableScrollView sv = this.findViewById(R.id.injectionTimingScrollView);
		sv.setOnScrollViewListener(this);

		/** 設定ボタン */
		Button openCamButton = findViewById(R.id.openCamButton);
		// Both apply buttons start disabled; the text watchers enable them when an edited value
		// differs from the model.
		openCamButton.setEnabled(false);
		Button closeCamButton = findViewById(R.id.closeCamButton);
		closeCamButton.setEnabled(false);
		
		EditText openCamEdit = this.findViewById(R.id.openCamEditText);
		openCamEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					// An empty field is refilled with the model's current value, and that setText
					// fires this watcher again with non-empty text. Example: a model value of 125
					// is written back as 12.5.
					if (s.toString().length() < 1) {
						EditText openCam = InjectionTimingActivity.this.findViewById(R.id.openCamEditText);
						openCam.setText(String.format(Locale.US, "%.1f", (float)model.getOpenCam()/10.0f));
					} else {
						// Text is converted to tenths and truncated, so 12.5 becomes 125; partial
						// text such as a lone minus sign or point throws NumberFormatException,
						// which is ignored so typing can continue.
						int val = (int) (Float.valueOf(s.toString()) * 10.0f);
						// Out-of-range input only raises a toast with the limits formatted as
						// one-decimal values; the model is left unchanged until openCamValueSet
						// runs.
						if (val > InjectionTimingModel.getOpenCamMax() || val < InjectionTimingModel.getOpenCamMin()) {
							Toast toast = Toast.makeText(getApplicationContext(),
								String.format(
									Locale.US,
									InjectionTimingActivity.this.getString(R.string.message_alert_outof_open_cam_angle),
									(float)InjectionTimingModel.getOpenCamMin()/10.0f,
									(float)InjectionTimingModel.getOpenCamMax()/10.0f),
								Toast.LENGTH_SHORT);
							toast.show();
						} else if (val != model.getOpenCam()) {
							Button openCamButton = findViewById(R.id.openCamButton);
							openCamButton.setEnabled(true);
						}
						
					}
				}catch(NumberFormatException e){
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Leaving the field applies the typed value, the same as pressing the apply button.
		openCamEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v,boolean hasFocus){
				if(hasFocus == false){
					openCamValueSet();
				}
			}
		});
		openCamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamValueSet();
			}
		});
		EditText closeCamEdit = this.findViewById(R.id.closeCamEditText);
		closeCamEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					// Empty text is handled as in the open cam watcher, using the close cam model
					// value and limits.
					if (s.toString().length() < 1) {
						EditText closeCam = InjectionTimingActivity.this.findViewById(R.id.closeCamEditText);
						closeCam.setText(String.format(Locale.US, "%.1f", (float)model.getCloseCam()/10.0f));
					} else {
						int val = (int) (Float.valueOf(s.toString()) * 10.0f);
						if (val > InjectionTimingModel.getCloseCamMax() || val < InjectionTimingModel.getCloseCamMin()) {
							Toast toast = Toast.makeText(getApplicationContext(),
								String.format(
									Locale.US,
									InjectionTimingActivity.this.getString(R.string.message_alert_outof_close_cam_angle),
									(float)InjectionTimingModel.getCloseCamMin()/10.0f,
									(float)InjectionTimingModel.getCloseCamMax()/10.0f),
								Toast.LENGTH_SHORT);
							toast.show();
						}
						if (val != model.getCloseCam()) {
							Button closeCamButton = findViewById(R.id.closeCamButton);
							closeCamButton.setEnabled(true);
						}
						
					}
				}catch(NumberFormatException e){
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		closeCamEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v,boolean hasFocus){
				closeCamValueSet();
			}
		});
		closeCamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCamValueSet();
			}
		});
		
		// Labels beside the fields show the allowed ranges, converting the tenths limits to one
		// decimal place.
		TextView tailOpenCam = findViewById(R.id.openCamTailText);
		String strOpenCam = getString(R.string.tail_label_open_cam_timing,
				(float)InjectionTimingModel.getOpenCamMin()/10.0f,
				(float)InjectionTimingModel.getOpenCamMax()/10.0f);
		tailOpenCam.setText(strOpenCam);
		TextView tailCloseCam = findViewById(R.id.closeCamTailText);
		String strCloseCam = getString(R.string.tail_label_close_cam_timing,
				(float)InjectionTimingModel.getCloseCamMin()/10.0f,
				(float)InjectionTimingModel.getCloseCamMax()/10.0f);
		tailCloseCam.setText(strCloseCam);

		
		GridView grid = findViewById(R.id.injectionTimingGridView);
		// The adapter gets the model's collection and reports cell edits back through
		// valueChanged.
		adapter = new InjectionTimingAdapter(this, R.layout.edit_injection_timing, model.getCollections());
		adapter.setOnValueChanged(this);
		grid.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces onWindowFocusChanged to size the grid again after resuming.
		isLayouted = false;
		// With a connection already open, the device status is read at once instead of waiting for
		// the timer.
		if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			readStatusFromDevice();
		}

		// Data must be loaded before the adapter and text fields below are refreshed from the
		// model.
		loadData();

		adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
		adapter.notifyDataSetChanged();

		((EditText) this.findViewById(R.id.openCamEditText))
			.setText(String.format(Locale.US, "%.1f", (float)model.getOpenCam()/10.0f));
		((EditText) this.findViewById(R.id.closeCamEditText))
		.setText(String.format(Locale.US, "%.1f", (float)model.getCloseCam()/10.0f));
		
	}
	
    @Override
    public void onPause() {
		// Data is saved and the status timer stopped before the screen goes to the background.
		saveData();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Clearing the pending command means a later connection completion falls through to status
		// polling instead of starting a write, read or verify.
		cmdTargetBlutooth = 0;
		this.hideProgress();
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picking a model in the model list resets this screen to the default data; other results
		// go to the base class.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		// View sizes are read only once the window has focus after layout; the flag limits this to
		// one sizing per resume.
		if (hasFocus && !isLayouted) {
			GridView grid = findViewById(R.id.injectionTimingGridView);
			layoutGridView(grid, (InjectionTimingAdapter)grid.getAdapter());
			isLayouted = true;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		
		// After the base load, missing header fields are filled: the application name always,
		// version and model name only when empty. The bar is then titled from the current file's
		// display name, or with the screen's default title when that name is null or empty.
		DataFile cDataFile = this.getDataManager().getCurrentDataFile();
		
		this.getInOutData().setApplicationName(this.getApplicationName());
		
		String version = this.getInOutData().getVersion();
		String modelName = this.getInOutData().getModelName();
		if ((version == null) || (version.equals(""))) {
			this.getInOutData().setVersion(this.getDataVersion());
		}
		if ((modelName == null) || (modelName.equals(""))) {
			this.getInOutData().setModelName(this.getDataModelName());
		}
		
		if ((cDataFile.getDisplayName() != null) && (cDataFile.getDisplayName().length() > 0)) {
			setBarTitle(cDataFile.getDisplayName());
		} else {
			this.setBarTitle(this.getString(R.string.title_injection_timing));
		}
	}

	/**
	 * Every correction entry is shown in the action bar, and the entry with id
	 * action_injection_timing_map is disabled on this screen.
	 */
	@Override
	protected void addCorrectionMenuItem(SubMenu correctionMenu) {
		super.addCorrectionMenuItem(correctionMenu);
		for (int i = 0; i < correctionMenu.size(); i ++) {
			final MenuItem item = correctionMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			int id = item.getItemId();
			if (id == R.id.action_injection_timing_map) {
				item.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void addOptionMenuItem(SubMenu optionMenu) {
		super.addOptionMenuItem(optionMenu);

		// Items are added with placeholder titles that the loop below replaces with resources. The
		// order arguments, not the add order, sort them, so read (10), write (11), verify (12),
		// connect (13) and disconnect (14) come after the four data items.
		optionMenu.add(1, R.id.action_detail, 1, "detail");
		optionMenu.add(1, R.id.action_datalist, 2, "datalist");
		optionMenu.add(1, R.id.action_save_data, 3, "savedata");
		optionMenu.add(1, R.id.action_init_data, 4, "initdata");

		optionMenu.add(1, R.id.action_connect_device, 13, "device_list");
		optionMenu.add(1, R.id.action_write, 11, "write");
		optionMenu.add(1, R.id.action_read,  10, "read");
		optionMenu.add(1, R.id.action_verify,  12, "verify");
		optionMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		for (int i = 0; i < optionMenu.size(); i ++) {
			final MenuItem item = optionMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					item.setEnabled(true);
					break;
				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist_injection_timing);
					item.setEnabled(true);
					break;
				case R.id.action_save_data:
					item.setTitle(this.getString(R.string.action_save_data_injection_timing));
					item.setEnabled(true);
					break;
				// The init item's title depends on whether templates exist.
				case R.id.action_init_data:
					String actionTitle;
					if (this.hasTemplate()) {
						actionTitle = this.getString(R.string.action_template_data_injection_timing);
					} else {
						actionTitle = this.getString(R.string.action_init_data_injection_timing);
					}
					item.setTitle(actionTitle);
					item.setEnabled(true);
					break;

				case R.id.action_disconnect_device:
					// 通信を切るアクション
					item.setTitle(this.getString(R.string.action_disconnect_enigma, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_connect_device:
					item.setTitle(this.getString(R.string.action_connect_enigma, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_write:
					item.setTitle(this.getString(R.string.action_write_injection_timing, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_verify:
					item.setTitle(this.getString(R.string.action_verify_injection_timing, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_read:
					item.setTitle(this.getString(R.string.action_read_injection_timing, "FICON"));
					item.setEnabled(true);
					break;
			}
		}
	}


	/**
	 * With templates, the user picks one and doInitTemplateData runs; without, a confirmation
	 * dialog runs doInitData only on OK, and cancel does nothing.
	 */
	@Override
	protected void initData() {
		BaseApplication application = (BaseApplication)this.getApplication();
		if (application.hasTemplate()) {
			selectTemplateDialogFragment.newInstance(this.getDataManager().extractList("template"))
					.show(getSupportFragmentManager(), "templateSelect");
		} else {
			String message = this.getString(R.string.message_confirm_init_data);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.title_confirm_delete)
					.setMessage(message)
					.setPositiveButton(
							getResources().getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									doInitData();
								}
							}
					)
					.setNegativeButton(
							getString(R.string.action_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
					);
			dialog.show();
		}
	}

	protected void doInitData() {

		// Switching to the data named default is what resets the values; if that switch fails an
		// error is shown and nothing else changes.
		String defaultCurrentDataName = "default";

		DataManager dataManager = this.getDataManager();
		try {
			dataManager.setCurrentDataName(defaultCurrentDataName);
		} catch (IOException e) {
			this.error(getString(R.string.message_error_read));
			return;
		}
		// Reload after the switch, then overwrite the header fields so the reset data reads as a
		// new, unsaved map with an empty comment.
		this.loadData();

		this.getInOutData().setApplicationName(this.getApplicationName());
		this.getInOutData().setVersion(this.getDataVersion());
		this.getInOutData().setSavedTime("");
		this.getInOutData().setModelName(this.getDataModelName());

		this.getInOutData().setTitle(this.getString(R.string.new_map_title));
		this.getInOutData().setComment("");

		// Grid and cam text fields are refreshed last so they show the reset model values.
		adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
		adapter.notifyDataSetChanged();

		((EditText) this.findViewById(R.id.openCamEditText))
				.setText(String.format(Locale.US, "%.1f", (float)model.getOpenCam()/10.0f));
		((EditText) this.findViewById(R.id.closeCamEditText))
				.setText(String.format(Locale.US, "%.1f", (float)model.getCloseCam()/10.0f));
	}

	@Override
	protected DataManager getDataManager() {
		// A new manager is built on each call.
		return new InjectionTimingDataManager(this, (BaseApplication)this.getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		// The model itself is the in/out data, so header fields set through this method live on
		// the same object the grid edits.
		return model;
	}

	/**
	 * Scroll events need no action here.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView v, int x, int y, int oldx, int oldy) {
	}

	
	@Override
	protected void executeDeviceCmd() {
		// Runs when a connection request finishes and does nothing without an open connection. A
		// pending write (2), read (3) or verify (8) command, the codes returned by
		// getDeviceWriteCMD, getDeviceReadCMD and getDeviceVerifyCMD, first reads device
		// parameters; any other value starts status polling after TIMER_PERIOD.
		if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			if (cmdTargetBlutooth == 2 ||
				cmdTargetBlutooth == 3 ||
				cmdTargetBlutooth == 8) {
				this.onRequestConnectionRecieved();
			} else {
				setReadingStatus(true);
				scheduleToReadDeviceStatus(false);
			}
		}
	}
	
	/**
	 * 書き込みの確認ダイアログを表示する。
	 */
	@Override
	protected void beforeStartToWriteDataToDevice() {

		// Only the continue button starts the write; cancel leaves the timer and device untouched.
		String message = getString(R.string.message_confirm_write_data, "FICON");
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToWriteDataToDevice();
							}
						}
				)
				.setNegativeButton(
						getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				)
				.show();

	}
	
	/**
	 * タイマーを停止して書き込みを開始する。
	 */
	@Override
	protected void startToWriteDataToDevice() {
		// The pending status read is stopped so it cannot run while the write is under way.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {

		String message = getString(R.string.message_confirm_read_setting, "FICON");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToReadDataFromDevice();
							}
						}
				)
				.setNegativeButton(
						getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				);
		dialog.show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		// Same timer stop as for writing, before the inherited read start.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// Same timer stop before the inherited verify start.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToVerifyDataFromDevice();
	}


	@Override
	public void onCompleted(AbstractDeviceTransmit request) {
		// Dispatches by request type: a connection leads to executeDeviceCmd, reader, writer and
		// verifier to their handlers with the verify reported as completed, and a parameter read
		// to onParametersRead. The connection status display is refreshed at the end in every
		// case.
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(request);
		if (request instanceof RequestConnection) {
			this.executeDeviceCmd();
		} else if (request instanceof DeviceReader) {
			onRead((DeviceReader) request);
		} else if (request instanceof DeviceWriter) {
			onWrite((DeviceWriter) request);
		} else if (request instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer) request, true);
		} else if (request instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader)request);
			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		} else {
			super.onCompleted(request);
		}
		this.showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit request) {
		// Same dispatch as onCompleted, but a verify is reported as not completed and a parameter
		// read gets no special handling.
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(request);
		if (request instanceof RequestConnection) {
			this.executeDeviceCmd();
		}  else if (request instanceof DeviceReader) {
			onRead((DeviceReader) request);
		} else if (request instanceof DeviceWriter) {
			onWrite((DeviceWriter) request);
		} else if (request instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer) request, false);
		} else {
			super.onCompleted(request);
		}
		this.showConnectionStatus();
	}
	
	@Override
	public void onErrored(AbstractDeviceTransmit request, DeviceTransmitError error) {
		super.onErrored(request, error);
		// A failed status read drops the connection, stops polling and clears the current device;
		// errors of any type clear the keep-screen-on flag.
		if (request instanceof StatusReader) {
			if (this.getBluetoothConnection() != null) {
				this.getBluetoothConnection().disconnect();
				this.setBluetoothConneciton(null);
			}
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			this.setCurrentDevice(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit request, int status) {
		// Transmit progress is passed straight to the progress display.
		this.valueProgress(status);
	}

	/** InjectionTimingAdapter用のcallback(グリッドの要素の値が変更された) */
	public void valueChanged(final Integer value, int index) {
		// Posted to the main thread because the model and grid views are touched. A non-null value
		// equal to the stored one ends early, and null is stored as 0. Only the child at that
		// index is rebound through getView, reusing its existing view, instead of refreshing the
		// whole grid.
		handler.post(new Runnable() {
			public void run() {
				if (value != null && model.getValue(index) == value) {
					return;
				}
				model.setValue(value == null ? 0 : value.intValue(), index);
				GridView grid = findViewById(R.id.injectionTimingGridView);
				View view = grid.getChildAt(index);
				grid.getAdapter().getView(index, view, grid);
			}
		});
	}
	
	private void onRequestConnectionRecieved() {
		// A connection with a pending command first reads the device parameters; onParametersRead
		// continues the chain.
		readParameters();
	}

	private void onParametersRead(ParameterReader request) {
		this.hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

		// The parameters decide whether the device offers a map choice: if so the user picks map 0
		// or 1 in a dialog, otherwise map 0 is used.
		DeviceParameters parameters = request.getParameters();
		Boolean isMapSelect = parameters.isMapSelect();
		this.showConnectionStatus();
		unfixScreenOrientation();
		if (isMapSelect) {
			// ユーザーにマップを選択させ、onPrepared(番号)をcallback
			(new choiseTargetDialogFragment())
				.show(getSupportFragmentManager(), "choiseTarget");
		} else {
			// マップ選択なし
			onPrepared(0);
		}
	}

	private void onPrepared(int mapNumber) {
		// The chosen map is stored before any transfer so the progress message and transmitters
		// use it. The pending command is cleared after its transfer starts; a plain verify sets
		// the post-write flag false, and with no pending command status polling resumes.
		model.setTargetMap(mapNumber);
		
		if (cmdTargetBlutooth == 2) {
			this.onPreparedWriting();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 3) {
			this.onPreparedReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 8) {
			writeAfterVerifyFlg = false;
			this.onPreparedVerifying();
			cmdTargetBlutooth = 0;
		} else {
			setReadingStatus(true);
			scheduleToReadDeviceStatus(false);
		}
	}

	private void readParameters() {
		// Polling stops and the screen is kept on while parameters are read; onParametersRead
		// clears the flag again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.showHorizontalProgress(this.getString(R.string.message_progress_confirm_enigma, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SocketStringTransmit transmitter = new SocketStringTransmit(this.getBluetoothConnection());
		ParameterReader parameterReader = new ParameterReader(transmitter, this, getConnectionSocketNo());
		// An empty parameters object is given to the reader to fill; onParametersRead reads it
		// back through getParameters.
		parameterReader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		parameterReader.start();
	}

	private void onPreparedWriting() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// The current file's display name becomes the data title before sending.
		DataFile current = this.getDataManager().getCurrentDataFile();
		this.getInOutData().setTitle(current.getDisplayName());

		// Progress text names the target map: map 0 uses the map0 message, any other number the
		// map1 message.
		this.showHorizontalProgress(getString(
				model.getTargetMap() == 0 ?
					R.string.message_progress_write_to_map0 :
					R.string.message_progress_write_to_map1, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SocketStringTransmit transmitter = new SocketStringTransmit(this.getBluetoothConnection()); 
		DeviceWriter writer = new DeviceWriter(transmitter, this, getConnectionSocketNo());
		// The writer is given the model itself as the data to send.
		writer.setDeviceData(model);
		writer.start();
	}

	private void onPreparedReading() {
		SocketStringTransmit transmitter = new SocketStringTransmit(this.getBluetoothConnection()); 

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.showHorizontalProgress(getString(
				model.getTargetMap() == 0 ?
					R.string.message_progress_read_from_map0 :
					R.string.message_progress_read_from_map1, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DeviceReader reader = new DeviceReader(transmitter, this, getConnectionSocketNo());
		// The reader is given the model to fill, so onReadingCompleted saves and refreshes from
		// it.
		reader.setDeviceData(model);
		Logger.v(LOG_TAG, "onPreparedReading");
		reader.start();
	}

	private void onPreparedVerifying() {
		SocketStringTransmit transmitter = new SocketStringTransmit(this.getBluetoothConnection());

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.showHorizontalProgress(getString(
				model.getTargetMap() == 0 ?
					R.string.message_progress_verify_with_map0 :
					R.string.message_progress_verify_with_map1, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DeviceVerifyer verifyer = new DeviceVerifyer(transmitter, this, getConnectionSocketNo());
		// Tells the verifier whether this check follows a write; the flag was set true in onWrite
		// or false in onPrepared.
		verifyer.setDeviceData(model, writeAfterVerifyFlg);
		Logger.v(LOG_TAG, "onPreparedVerifying");
		verifyer.start();
	}

	private void onRead(DeviceReader request) {
		onReadingCompleted();
	}

	private void onWrite(DeviceWriter request) {
		this.hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The saved time reported through the writer's data is stored in the in/out data before
		// verifying.
		getInOutData().setSavedTime(request.getDaticeData().getDeviceSavedTime());

		/* ベリファイ（画面内で動作）に"書き込み後のベリファイ完了"としてのフラグを立てて開始 */
		writeAfterVerifyFlg = true;
		// On this screen a finished write continues into a verify, reported as a write result in
		// onVerify.
		this.onPreparedVerifying();
	}

	private void onReadingCompleted() {
		Logger.v(LOG_TAG, "onReadingCompleted");
		this.hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Status polling resumes TIMER_PERIOD after the read.
		scheduleToReadDeviceStatus(false);

		DataManager dataManager = this.getDataManager();
		try {
			// Read data is stored under the title it carries; if that name fails an error is
			// shown, but saving still goes ahead.
			dataManager.setCurrentDataName(this.getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		this.saveData();

		DataFile cDataFile = dataManager.getCurrentDataFile();

		if ((cDataFile.getDisplayName() != null) && (cDataFile.getDisplayName().length() > 0)) {
			// Bar title is the file's display name followed by the injection delay title, or that
			// title alone when no name exists.
			setBarTitle(cDataFile.getDisplayName() + " - " + this.getString(R.string.title_injection_delay));
		} else {
			setBarTitle(this.getString(R.string.title_injection_delay));
		}
		
		this.loadData();
		
		// Adapter refresh is posted to the main thread with the cam angles the reload left in the
		// model.
		handler.post(new Runnable() {
			public void run() {
				adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
				adapter.notifyDataSetChanged();
			}
		});
		
		// The screen orientation stays fixed until the completion notice is dismissed.
		notice(
				this.getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				}
		);

		((EditText) this.findViewById(R.id.openCamEditText))
		.setText(String.format(Locale.US, "%.1f", (float)model.getOpenCam()/10.0f));
		((EditText) this.findViewById(R.id.closeCamEditText))
		.setText(String.format(Locale.US, "%.1f", (float)model.getCloseCam()/10.0f));

	}

	private void onVerify(DeviceVerifyer request, boolean flgCompleted) {
		this.hideProgress();
		// Ends the transfer UI and resumes status polling, then shows one of three notices: write
		// completed when the verify followed a write, verify completed for a standalone check, or
		// a verify error when the verify did not complete.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		scheduleToReadDeviceStatus(false);
		
		if (flgCompleted) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			
			if (writeAfterVerifyFlg) {
				notice(
					this.getString(R.string.message_notice_write_completed),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					}
				);
			} else {
				notice(
					this.getString(R.string.message_notice_verify_completed_enigma, "FICON"),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					}
				);
			}
		} else {

			Logger.v(LOG_TAG, "onInCompleted verifying from device.");

			notice(
					this.getString(R.string.message_error_verify_enigma, "FICON"),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					}
			);
		}
	}
	
	/**
	 * グリッドビューの大きさを設定する。
	 */
	private void layoutGridView(GridView v,InjectionTimingAdapter adapter){
		//レイアウトを設定する
		ScrollView sv = this.findViewById(R.id.injectionTimingScrollView);
		
		// Scroll view size is read here, which is why this runs from onWindowFocusChanged after
		// layout.
		int svHeight = sv.getHeight();
		int svWidth  = sv.getWidth();
		Logger.v(LOG_TAG, "scrollView height/width = "+svHeight + "/" + svWidth);
		
		int width  = adapter.getWidth();
		int height = adapter.getHeight();
		
		int ehmargin = DeviceUtils.dpiToPx(SETTING_EDIT_HOR_MARGIN, this);
		int evmargin = DeviceUtils.dpiToPx(SETTING_EDIT_VER_MARGIN, this);
		// Cell size plus a margin on each side; the height also adds 12 pixels.
		int dWidth   = width + (ehmargin *2);
		int dHeight  = height + 12 + (evmargin *2);
	    
		// Columns that fit the scroll view width, at least one. Example: width 1080 with cell
		// width 200 and margin 10 gives dWidth 220 and 4 columns.
		int col = Math.max(1, svWidth/dWidth);
		int count = adapter.getCount();
		
		v.setNumColumns(col);
		
		LinearLayout.LayoutParams gvParame = (LinearLayout.LayoutParams) v.getLayoutParams();
		// Rows are the cell count divided by columns, rounded up, times the cell height, plus 10.
		// Example: 10 cells in 4 columns give 2 full rows plus 1 partial, so 3 rows; with dHeight
		// 132 the grid is set to 406 pixels.
		gvParame.height = ((count/col) + (count%col >0 ? 1 : 0))* dHeight + 10;
		
		v.setLayoutParams(gvParame);
	}
	
	/**
	 * デバイスからの情報を、決められたスケジュールに従って取得する。</br>
	 * Timerをstart時にセットする。</br>
	 * statusFirstがtrueの場合は即時に取得する。
	 * @param statusFirst
	 */
	private void scheduleToReadDeviceStatus(boolean statusFirst) {
		// Replaces any pending timer with a new non-daemon Timer that runs readStatusFromDevice
		// once, on the timer's thread, after 0 ms or TIMER_PERIOD.
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			public void run () {
				InjectionTimingActivity.this.readStatusFromDevice();
			}
		}, statusFirst ? 0 : TIMER_PERIOD);
	}
	
	private void openCamValueSet(){
		int val;
		try {
			// Out-of-range or unparseable text falls back to the model's value, so the field is
			// reset rather than stored. Example: text 7 becomes 70 and is written back as 7.0.
			val = (int) (Float.valueOf(((EditText) findViewById(R.id.openCamEditText)).getText().toString()) * 10.0f);
			if (val > InjectionTimingModel.getOpenCamMax() || val < InjectionTimingModel.getOpenCamMin()) {
				val = model.getOpenCam();
			}
		} catch (NumberFormatException e) {
			val = model.getOpenCam();
		}
		((EditText) findViewById(R.id.openCamEditText)).setText(String.format(Locale.US, "%.1f", (float)val/10.0f));
		// Both angles go to the adapter because it takes them as a pair.
		model.setOpenCam(val);
		adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
		adapter.notifyDataSetChanged();
		Button openCamButton = findViewById(R.id.openCamButton);
		// Disabling comes after setText because the text watcher may have enabled the button while
		// the model still held the old value.
		openCamButton.setEnabled(false);

	}

	private void closeCamValueSet() {
		int val;
		try {
			// Same parsing and fallback as openCamValueSet, with the close cam limits and value.
			val = (int) (Float.valueOf(((EditText) findViewById(R.id.closeCamEditText)).getText().toString()) * 10.0f);
			if (val > InjectionTimingModel.getCloseCamMax() || val < InjectionTimingModel.getCloseCamMin()) {
				val = model.getCloseCam();
			}
		} catch (NumberFormatException e) {
			val = model.getCloseCam();
		}
		((EditText) findViewById(R.id.closeCamEditText)).setText(String.format(Locale.US, "%.1f", (float)val/10.0f));
		model.setCloseCam(val);
		adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
		adapter.notifyDataSetChanged();
		Button closeCamButton = findViewById(R.id.closeCamButton);
		closeCamButton.setEnabled(false);
	}


	public static class selectTemplateDialogFragment extends DialogFragment {

		/**
		 * The list travels in the fragment arguments so it is still there if the dialog is
		 * recreated.
		 */
		public static selectTemplateDialogFragment newInstance(String[] templateList) {
			selectTemplateDialogFragment f = new selectTemplateDialogFragment();
			Bundle args = new Bundle();
			args.putStringArray("list", templateList);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String[] templateList = getArguments().getStringArray("list");

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_template_selection)
					.setItems(templateList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							// Picking a non-null template initializes from it; the dialog is
							// dismissed either way.
							if (templateList != null && templateList[i] != null) {
								((InjectionTimingActivity) getActivity()).doInitTemplateData(templateList[i]);
							}
							selectTemplateDialogFragment.this.dismiss();
						}
					})
					.create();
		}
	}

	protected void doInitTemplateData(String templateFileName) {
		DataManager dataManager = this.getDataManager();
		try {
			// The chosen template is copied in as data, then doInitData resets from it. A failed
			// copy is logged and shown, and the reset is skipped.
			dataManager.copyDataFromExtract("template", templateFileName);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		doInitData();
		// Set after doInitData because that method clears the comment.
		this.getInOutData().setComment("Original from " + templateFileName);
	}

	public static class choiseTargetDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// An item's position is the map number passed to onPrepared: 0 or 1.
			final String[] targetList = { getString(R.string.action_map0), getString(R.string.action_map1) };

			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.action_choice)
				.setItems(targetList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						((InjectionTimingActivity)getActivity()).onPrepared(i);
						choiseTargetDialogFragment.this.dismiss();
					}
				})
				.create();
		}

		/**
		 * Dismissing without a choice starts no transfer and schedules status polling after
		 * TIMER_PERIOD.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			((InjectionTimingActivity) getActivity()).scheduleToReadDeviceStatus(false);
		}
	}


	@Override
	protected int getDeviceReadCMD() {
		// Read, write and verify codes; executeDeviceCmd and onPrepared compare the pending
		// command against these same values.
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

}
