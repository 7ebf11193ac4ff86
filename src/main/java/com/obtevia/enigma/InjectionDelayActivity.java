/*
 * Drives a screen for editing an injection delay table, shown both as a line chart and as an
 * editable grid, and for moving that table to and from a Bluetooth-connected device. The screen
 * keeps one InjectionDelayModel, which getInOutData returns, so the chart, the grid adapter, the
 * data manager and every reader, writer and verifier share that same object. Device work is chosen
 * in executeDeviceCmd from the inherited cmdTargetBlutooth code, and results come back through the
 * DeviceTransmitCallback methods, which dispatch on the transmit type. A single Timer field paces
 * status polling. Each transfer cancels the Timer first, and read and verify completion schedule a
 * new poll. A write always chains into a verify, and writeAfterVerifyFlg decides which notice the
 * verify result shows.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceReader;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.widget.InjectionDelayAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that listens to the scroll view, to edits in the grid cells and to device transfer
 * results, all reported back into the shared model.
 */
public class InjectionDelayActivity extends AbstractActivity
		implements ObservableScrollView.ScrollViewListener,
				InjectionDelayAdapter.OnValueChanged,
				DeviceTransmitCallback {
	private static final String LOG_TAG = "InjectionDelayActivity";

	public static final String SRC_ACTIVITY = "SrcActivity";

	private LineChartView chartView;

	private InjectionDelayModel model;

	/**
	 * Chart height as a fraction of its width in portrait, used by layoutSurfaceView.
	 */
	private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
	/**
	 * Chart height as a fraction of its width in landscape.
	 */
	private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
	/**
	 * Upper limit on chart width, compared against the pxTpDpi result and turned back into pixels
	 * with dpiToPx.
	 */
	private static final int MAX_CHART_VIEW_WIDTH = 500;
	private static final int SETTING_EDIT_HOR_MARGIN = 5;
	private static final int SETTING_EDIT_VER_MARGIN = 5;

	/**
	 * Used as the single delay of each schedule call in scheduleToReadDeviceStatus, not as a
	 * repeating period.
	 */
	private static final int TIMER_PERIOD = 5000; // once in a 5 seconds
	/**
	 * The only pending status poll. It is cancelled and cleared before any transfer starts so a
	 * poll cannot run during one, and it is cancelled in onPause and on a status read error.
	 */
	Timer timer;
	/**
	 * Bound to the main looper so model, chart and grid updates from callbacks run on the UI
	 * thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * True while the verify that follows a write is running, so onVerify reports a completed
	 * write. A verify started from executeDeviceCmd sets it to false.
	 */
	private boolean writeAfterVerifyFlg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The model is built once per activity instance and passed to the chart, adapters and
		// transmitters.
		model = new InjectionDelayModel(getApplicationContext(), (BaseApplication)getApplication());

		setContentView(R.layout.correction);
		this.getSupportActionBar().setTitle(R.string.title_injection_delay);

		ObservableScrollView scrollView = this.findViewById(R.id.correctionScrollView);
		scrollView.setOnScrollViewListener(this);

		this.chartView = this.findViewById(R.id.correctionChartView);
		chartView.setModel(model);
		// Font and axis label sizes are given as 16 and converted with dpiToPx, so text keeps the
		// same size across screen densities.
		chartView.setFontSize(DeviceUtils.dpiToPx(16, this));
		chartView.setXAxisNote(getString(R.string.note_chart_volt));
		chartView.setYAxisNote(getString(R.string.note_chart_delay));
		chartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

		TextView title = this.findViewById(R.id.correctionQuantityTitle);
		title.setText(R.string.name_injection_delay);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared so that the grid and chart are laid out again on the next window focus, once
		// views have their measured sizes.
		isLayouted = false;

		// Status is read at once only when a connection already exists and is open; otherwise no
		// device traffic starts here.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			this.readStatusFromDevice();
		}

		// Data is loaded before the adapter is built, so the grid shows the current collections of
		// the model.
		this.loadData();

		GridView gridView = this.findViewById(R.id.correctionGridView);
		InjectionDelayAdapter adapter = new InjectionDelayAdapter(this, R.layout.edit_dwell, model.getCollections());
		adapter.setOnValueChanged(this);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		// Data is saved before the timer is stopped, and cmdTargetBlutooth is set to 0 so that a
		// pending command does not run after the screen returns.
		this.saveData();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		cmdTargetBlutooth = 0;
		hideProgress();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Selecting a model in ModelListActivity resets the table to defaults; every other result
		// goes to the base class.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			this.doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Guards onWindowFocusChanged so the grid and chart sizes are worked out only once per resume.
	 */
	private boolean isLayouted = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sizes are read here rather than in onResume because views have no width or height until
		// the window has been laid out and focused.
		if (hasFocus && !isLayouted) {
			GridView gridView = this.findViewById(R.id.correctionGridView);
			InjectionDelayAdapter adapter = (InjectionDelayAdapter)gridView.getAdapter();
			layoutGridView(gridView, adapter);

			layoutSurfaceView(chartView);

			isLayouted = true;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		DataManager dataManager = this.getDataManager();
		DataFile dataFile = dataManager.getCurrentDataFile();
		getInOutData().setApplicationName(this.getApplicationName());
		String version = getInOutData().getVersion();
		String modelName = getInOutData().getModelName();
		// Missing or empty version and model name are filled with the app defaults, and values
		// already present are kept.
		if (version == null || version.equals("")) {
			getInOutData().setVersion(this.getDataVersion());
		}
		if (modelName == null || modelName.equals("")) {
			getInOutData().setModelName(this.getDataModelName());
		}
		// The bar shows the data file display name when it has one, otherwise the screen title.
		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			this.setBarTitle(dataFile.getDisplayName());
		} else {
			this.setBarTitle(this.getString(R.string.title_injection_delay));
		}
	}

	@Override
	protected void addCorrectionMenuItem(SubMenu menu) {
		super.addCorrectionMenuItem(menu);
		// Every correction item is shown in the action bar, and the item for this same injection
		// delay map is disabled.
		for(int i=0; i<menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item.getItemId() == R.id.action_injection_delay_map) {
				item.setEnabled(false);
			}
		}
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);

		// The third argument is the order, so items sort as detail, datalist, savedata, initdata,
		// read, write, verify, device_list, disconnect_device whatever the order of these add
		// calls.
		menu.add(Menu.FIRST, R.id.action_detail,          1, "detail");
		menu.add(Menu.FIRST, R.id.action_datalist,        2, "datalist");
		menu.add(Menu.FIRST, R.id.action_save_data,       3, "savedata");
		menu.add(Menu.FIRST, R.id.action_init_data,       4, "initdata");
		menu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
		menu.add(Menu.FIRST, R.id.action_write,          11, "write");
		menu.add(Menu.FIRST, R.id.action_read,           10, "read");
		menu.add(Menu.FIRST, R.id.action_verify,         12, "verify");
		menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

		for(int i=0; i<menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Only the items listed here get a localized title and are enabled; any other item,
			// such as one added by the base class, reaches the default branch and is left as it
			// is.
			switch (item.getItemId()) {
				case R.id.action_init_data:
					// With a template the item offers template data, otherwise it offers a plain
					// reset.
					item.setTitle(
							this.hasTemplate() ?
									R.string.action_template_data_injection_delay:
									R.string.action_init_data_injection_delay);
					break;
				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist_injection_delay);
					break;
				case R.id.action_save_data:
					item.setTitle(this.getString(R.string.action_save_data_injection_delay));
					break;
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					break;
				case R.id.action_read:
					item.setTitle(this.getString(R.string.action_read_injection_delay, "FICON"));
					break;
				case R.id.action_write:
					item.setTitle(this.getString(R.string.action_write_injection_delay, "FICON"));
					break;
				case R.id.action_verify:
					item.setTitle(this.getString(R.string.action_verify_injection_delay, "FICON"));
					break;
				case R.id.action_connect_device:
					item.setTitle(this.getString(R.string.action_connect_enigma, "FICON"));
					break;
				case R.id.action_disconnect_device:
					item.setTitle(this.getString(R.string.action_disconnect_enigma, "FICON"));
					break;
				default:
					continue;
			}
			item.setEnabled(true);
		}
	}

	@Override
	// 初期化依頼を受けたときの処理。
	protected void initData() {
		// With templates, the user picks one from the template list and doInitTemplateData runs;
		// without them, a confirmation dialog guards the reset. Cancel does nothing.
		if (((BaseApplication)this.getApplication()).hasTemplate()) {
			String[] templateList = this.getDataManager().extractList("template");
			DialogFragment dlg =  selectTemplateDialogFragment.newInstance(templateList);
			dlg.show(this.getSupportFragmentManager(), "templateSelect");
		} else {
			final String message = this.getString(R.string.message_confirm_init_data);
			new AlertDialog.Builder(InjectionDelayActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.title_confirm_delete)
					.setMessage(message)
					.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doInitData();
						}
					}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}
	}

	/**
	 * Switches the current data set to "default", reloads it into the model, resets title,
	 * comment, saved time, version and model name, and rebuilds the grid adapter. If switching
	 * fails, an error is shown and nothing else changes.
	 */
	protected void doInitData() {
		DataManager dataManager = this.getDataManager();

		try {
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
			this.error(getString(R.string.message_error_read));
			return;
		}
		// Reloading comes before the metadata is set, because loadData would otherwise replace the
		// new values.
		this.loadData(); // reload;
		getInOutData().setApplicationName(this.getApplicationName());
		getInOutData().setVersion(this.getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(this.getDataModelName());
		getInOutData().setTitle(getString(R.string.new_map_title));
		getInOutData().setComment("");

		// A new adapter is built so the grid shows the reloaded collections.
		GridView gridView = this.findViewById(R.id.correctionGridView);
		InjectionDelayAdapter adapter = new InjectionDelayAdapter(this, R.layout.edit_dwell, model.getCollections());
		adapter.setOnValueChanged(this);
		gridView.setAdapter(adapter);
	}

	/**
	 * Code 2 matches the write branch of executeDeviceCmd.
	 */
	protected int getDeviceWriteCMD() {
		return 2;
	}

	/**
	 * Code 3 matches the read branch of executeDeviceCmd.
	 */
	protected int getDeviceReadCMD() {
		return 3;
	}

	/**
	 * Code 8 matches the verify branch of executeDeviceCmd.
	 */
	protected int getDeviceVerifyCMD() {
		return 8;
	}

	@Override
	protected DataManager getDataManager() {
		// A new InjectionDelayDataManager is created on each call, so no manager state is kept
		// between calls in this class.
		return new InjectionDelayDataManager(this, ((BaseApplication)this.getApplication()));
	}

	@Override
	protected InOutData getInOutData() {
		// Returning the model makes every InOutData change in this class act on the data that the
		// chart, grid and transmitters use.
		return model;
	}


	@Override
	protected void executeDeviceCmd() {
		// Nothing happens without an open connection. Each command code is reset to 0 after it
		// runs, so it runs once; with no command pending, status polling starts after
		// TIMER_PERIOD.
		if (this.getBluetoothConnection()!= null && this.getBluetoothConnection().isOpened()) {
			if (cmdTargetBlutooth == 3) {
				this.onPreparedReading();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == 2) {
				this.onPreparedWriting();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == 8) {
				// A verify started directly is not a post-write verify, so the flag is cleared
				// before the verifier reads it.
				this.writeAfterVerifyFlg = false;
				this.onPreparedVerifying();
				cmdTargetBlutooth = 0;
			} else {
				this.setReadingStatus(true);
				this.scheduleToReadDeviceStatus(false);
			}
		}
	}

	@Override
	protected void beforeStartToWriteDataToDevice() {
		// Asks for confirmation before writing. Continue starts the write and Cancel does nothing.
		final String message = this.getString(R.string.message_confirm_write_data, "FICON");
		new AlertDialog.Builder(InjectionDelayActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startToWriteDataToDevice();
					}
				}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
			.show();
	}

	@Override
	protected void startToWriteDataToDevice() {
		// The pending status poll is cancelled so it cannot take the connection while the base
		// class starts the write.
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}
		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		// Asks for confirmation before reading, in the same way as the write prompt.
		final String message = this.getString(R.string.message_confirm_read_setting, "FICON");
		new AlertDialog.Builder(InjectionDelayActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startToReadDataFromDevice();
					}
				}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
			.show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		// Cancels the status poll before the base class starts the read.
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// Cancels the status poll before the base class starts the verify.
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}
		super.startToVerifyDataFromDevice();
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(InjectionDelayActivity.LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);

		// A finished connection request runs the pending command, and finished readers, writers
		// and verifiers go to their own handlers. The connection status is refreshed afterwards in
		// every case.
		if (transmit instanceof RequestConnection) {
			executeDeviceCmd();
		} else if (transmit instanceof DeviceReader) {
			DeviceReader reader = (DeviceReader) transmit;
			onRead(reader);
		} else if (transmit instanceof DeviceWriter) {
			DeviceWriter writer = (DeviceWriter) transmit;
			onWrite(writer);
		} else if (transmit instanceof DeviceVerifyer) {
			DeviceVerifyer verifyer = (DeviceVerifyer) transmit;
			// A verify that completes normally is reported as a match.
			onVerify(verifyer, true);
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(InjectionDelayActivity.LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);

		if (transmit instanceof RequestConnection) {
			executeDeviceCmd();
		} else if (transmit instanceof DeviceReader) {
			DeviceReader reader = (DeviceReader) transmit;
			onRead(reader);
		} else if (transmit instanceof DeviceWriter) {
			DeviceWriter writer = (DeviceWriter) transmit;
			onWrite(writer);
		} else if (transmit instanceof DeviceVerifyer) {
			DeviceVerifyer verifyer = (DeviceVerifyer) transmit;
			onVerify(verifyer, false);
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		// A failed status poll drops the Bluetooth connection and current device, so the next
		// access has to reconnect. The timer is cancelled and cleared.
		if (transmit instanceof StatusReader) {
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
		// The keep-screen-on flag set for a transfer is cleared for every error, not only for
		// status reads.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int progress) {
		// Transfer progress goes straight to the horizontal progress bar.
		valueProgress(progress);
	}

	/**
	 * Called by the adapter when a cell changes. A null value is stored as 0 at that position, and
	 * the chart is redrawn on the main thread.
	 */
	public void valueChanged(final Integer value, final int position) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				model.setYWithX((value == null ? 0 : value), position);
				chartView.invalidate();
			}
		});
	}

	private void onPreparedWriting() {
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}
		DataManager dataManager = this.getDataManager();
		DataFile dataFile = dataManager.getCurrentDataFile();
		// The title sent with the data is the current data file display name, so the device
		// receives the name the user sees.
		getInOutData().setTitle(dataFile.getDisplayName());
		this.showHorizontalProgress(getString(R.string.message_progress_write_to_enigma, "FICON"));
		// The screen is kept on during the transfer; onWrite, onVerify, onReadingCompleted and
		// onErrored clear the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		DeviceWriter writer = new DeviceWriter(transmit, this, this.getConnectionSocketNo());
		// The writer reads the values to send from the shared model.
		writer.setDeviceData(model);
		writer.start();
	}


	private void onPreparedReading() {
		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}

		// Start Communicatioin
		this.showHorizontalProgress(getString(R.string.message_progress_read_from_enigma, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DeviceReader reader = new DeviceReader(transmit, this, this.getConnectionSocketNo());
		// The reader fills the shared model, so the chart and grid show device data once
		// onReadingCompleted rebuilds them.
		reader.setDeviceData(model);
		Logger.v(InjectionDelayActivity.LOG_TAG, "onPreparedReading");
		reader.start();

	}

	private void onPreparedVerifying() {
		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		if (timer != null) {
			timer.cancel();
			timer  = null;
		}

		// Start Communicatioin
		this.showHorizontalProgress(getString(R.string.message_progress_verify_with_enigma, "FICON"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this, this.getConnectionSocketNo());
		// The verifier compares the device against the model and is told whether this verify
		// follows a write.
		verifyer.setDeviceData(model, this.writeAfterVerifyFlg);
		Logger.v(InjectionDelayActivity.LOG_TAG, "onPreparedVerifying");
		verifyer.start();

	}

	/**
	 * The reader argument is not used; the read data is already in the model.
	 */
	private void onRead(DeviceReader reader) {
		this.onReadingCompleted();
	}

	private void onWrite(DeviceWriter writer) {
		hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The device save time returned after the write is stored in the model.
		String lastSaveDate = writer.getDaticeData().getDeviceSavedTime();
		getInOutData().setSavedTime(lastSaveDate);
		// The verify starts on the same connection right after the write, so a successful write
		// ends with the write-completed notice from onVerify.
		this.writeAfterVerifyFlg = true;
		this.onPreparedVerifying();
	}


	private void onReadingCompleted() {
		Logger.v(InjectionDelayActivity.LOG_TAG, "onReadingCompleted");
		hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Status polling resumes TIMER_PERIOD ms after a read.
		scheduleToReadDeviceStatus(false);

		DataManager dataManager = this.getDataManager();
		try {
			// The data set is renamed to the title read from the device before saving. If renaming
			// fails, the user is told and the data is still saved under the current name.
			dataManager.setCurrentDataName(this.getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		// The read data is saved whether or not the rename succeeded.
		this.saveData();

		DataFile dataFile = dataManager.getCurrentDataFile();
		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			// Here the bar title joins the data name and the screen title, unlike loadData, which
			// shows only the name.
			this.setBarTitle(dataFile.getDisplayName() + " - " + this.getString(R.string.title_injection_delay));

		} else {
			this.setBarTitle(this.getString(R.string.title_injection_delay));
		}
		// loadData also sets the bar title, so the title set just above is replaced by the plain
		// display name or screen title.
		loadData();

		// The adapter is built here, but it is attached on the main thread together with the chart
		// refresh.
		final InjectionDelayAdapter adapter = new InjectionDelayAdapter(this, R.layout.edit_dwell, model.getCollections());

		final InjectionDelayActivity activity = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				chartView.setModel(model);
				chartView.invalidate();
				GridView gridView = findViewById(R.id.correctionGridView);
				gridView.setAdapter(adapter);
				adapter.setOnValueChanged(activity);
			}
		});

		this.notice(this.getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
	}

	/**
	 * Hides progress, clears keep-screen-on and schedules the next status poll, then shows one of
	 * three notices: write completed, verify completed, or verify error. Each notice unfixes the
	 * screen orientation when it is dismissed.
	 */
	private void onVerify(DeviceVerifyer verifyer, boolean completed) {
		hideProgress();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		scheduleToReadDeviceStatus(false);
		if (completed) {
			Logger.v(InjectionDelayActivity.LOG_TAG, "onCompleted verifying from device.");
			if (this.writeAfterVerifyFlg) {
				notice(getString(R.string.message_notice_write_completed),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								unfixScreenOrientation();
							}
						});
			} else {
				notice(getString(R.string.message_notice_verify_completed_enigma, "FICON"),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								unfixScreenOrientation();
							}
						});
			}
		} else {
			Logger.v(InjectionDelayActivity.LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "FICON"),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
		}

	}

	/**
	 * Sizes the grid to show every item without its own scrolling. Its height comes from the row
	 * count, the item height plus 12, and the vertical margins.
	 */
	private void layoutGridView(GridView gridView, InjectionDelayAdapter adapter) {
		ScrollView scrollView = this.findViewById(R.id.correctionScrollView);
		int scrollHeight = scrollView.getHeight();
		int scrollWidth  = scrollView.getWidth();
		Logger.v(InjectionDelayActivity.LOG_TAG, "scrollView height/width = " + scrollHeight + "/" + scrollWidth);

		int item_width = adapter.getWidth();
		int item_height = adapter.getHeight() + 12;

		int marginHor = DeviceUtils.dpiToPx(SETTING_EDIT_HOR_MARGIN, this);
		int marginVer = DeviceUtils.dpiToPx(SETTING_EDIT_VER_MARGIN, this);

		// Column count is the scroll view width divided by one item's width plus a horizontal
		// margin on each side, and at least one column when the layout is narrower than one item.
		int physicalColumns = Math.max(1, scrollWidth / (item_width  + marginHor * 2));
		// Rows round up. For example, with a 720 px scroll width, items 100 px wide and a 10 px
		// margin there are 720 / 120 = 6 columns, and 14 items give 14 / 6 = 2 full rows plus one
		// partial row, so 3 rows.
		int physicalRows    = adapter.getCount() / physicalColumns + (adapter.getCount() % physicalColumns > 0 ? 1 : 0);

		gridView.setNumColumns(physicalColumns);

		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)gridView.getLayoutParams();
		// Continuing the example with an adapter height of 60 and marginVer of 10, the height is
		// 72 * 3 + 10 * 2 * 3 + 10 = 286 px.
		layout.height = item_height * physicalRows + marginVer * 2 * physicalRows + 10; // 10は調整値
		gridView.setLayoutParams(layout);
	}

	/**
	 * Sets the chart height from its width, 0.75 in portrait and 0.5 in landscape. When pxTpDpi of
	 * the width exceeds 500, the width is first capped at dpiToPx(500). For example, if that cap
	 * is 1000 px, a landscape chart becomes 1000 by 500.
	 */
	private void layoutSurfaceView(View surfaceView) {
		int surfaceHeight = surfaceView.getHeight();
		int surfaceWidth  = surfaceView.getWidth();

		Logger.v(InjectionDelayActivity.LOG_TAG, "chart view height/width = " + surfaceHeight + "/" + surfaceWidth);

		// Orientation is taken from the chart view's own shape, not from the device configuration;
		// a square view counts as portrait.
		boolean landscape = (surfaceWidth > surfaceHeight);
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)surfaceView.getLayoutParams();
		if (landscape) {
			if (DeviceUtils.pxTpDpi(surfaceWidth, this) > MAX_CHART_VIEW_WIDTH) {
				layout.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				layout.height = (int)(layout.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			} else {
				// Below the cap only the height changes, and the width stays as laid out. A
				// portrait view 1080 px wide gets a height of 810.
				layout.height = (int)(surfaceWidth * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			}
		} else {
			if (DeviceUtils.pxTpDpi(surfaceWidth, this) > MAX_CHART_VIEW_WIDTH) {
				layout.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				layout.height = (int)(layout.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			} else {
				layout.height = (int)(surfaceWidth * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			}
		}
		surfaceView.setLayoutParams(layout);
	}

	private void scheduleToReadDeviceStatus(boolean readSoon) {
		Logger.v(InjectionDelayActivity.LOG_TAG, "scheduleToReadDeviceStatus");
		// A new one-shot, non-daemon timer is created on each call. It fires once after
		// TIMER_PERIOD ms, or immediately when readSoon is true, and does not repeat by itself.
		// Any earlier timer referenced here is cancelled first.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
		// The task runs on the Timer's background thread, not on the main looper, so
		// readStatusFromDevice is called off the UI thread.
		timer.schedule(new TimerTask() {
			public void run() {
				readStatusFromDevice();
			}
		}, (readSoon ? 0 : TIMER_PERIOD));
	}

	@Override
	public void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt) {
		// Scrolling is only logged; the layout does not change.
		Logger.v(InjectionDelayActivity.LOG_TAG, "chartView top/bottom = " + this.chartView.getTop() + "/" + this.chartView.getBottom());
		Logger.v(InjectionDelayActivity.LOG_TAG, "scroll to  = " + t);
	}

	protected void doInitTemplateData(String templateName) {
		DataManager dataManager = this.getDataManager();
		try {
			// The named template is copied from the "template" extract into the current data. Any
			// exception shows a read error and skips the reset.
			dataManager.copyDataFromExtract("template", templateName);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		// doInitData runs once the template is copied. The comment naming the template is set
		// afterwards, because doInitData clears the comment.
		this.doInitData();
		this.getInOutData().setComment("Original from " + templateName);
	}


	/**
	 * Dialog listing template names. Choosing one calls doInitTemplateData on the host activity,
	 * which must be an InjectionDelayActivity for the cast to hold.
	 */
	public static class selectTemplateDialogFragment extends DialogFragment {

		public static selectTemplateDialogFragment newInstance(String[] list) {
			selectTemplateDialogFragment frag = new selectTemplateDialogFragment();
			Bundle args = new Bundle();
			// The list travels in the argument Bundle so that it survives when the system
			// recreates the fragment.
			args.putStringArray("list", list);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final String[] list = getArguments().getStringArray("list");

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_template_selection)
					.setItems(list, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Null list entries are ignored, and the dialog is dismissed after any
							// choice.
							if (list != null) {
								String referenceData = list[whichButton];
								if (referenceData != null) {
									((InjectionDelayActivity) getActivity()).doInitTemplateData(referenceData);
								}
							}
							selectTemplateDialogFragment.this.dismiss();
						}
					})
					.create();
		}
	}

}
