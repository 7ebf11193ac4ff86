/*
 * Edits an ignition sub-adjustment table in a TableView, keeps it on storage through a
 * DataManager, and exchanges it with a device over an open Bluetooth connection. A write, read or
 * verify starts with a connection request. Its completion calls executeDeviceCmd, which for
 * pending commands 2, 3 and 8 reads the device parameters, lets the user pick map 0 or 1 when the
 * device reports map selection, and then starts a DeviceWriter, DeviceReader or DeviceVerifyer on
 * the shared model. Each transfer ends in onCompleted, onInCompleted or onErrored, which update
 * the table and messages; a finished write goes straight on to a verify. Running status is polled
 * by single-shot Timer tasks that the completion handlers reschedule. The pending command code,
 * the timer and the write and shutdown flags are the state these steps share.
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
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.opengl.AfrChartRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IgnitionSubActivity extends AbstractActivity {

	private static final String LOG_TAG = "IgnitionSubActivity";
	public static final String SRC_ACTIVITY = "SrcActivity";
	/**
	 * Delay in milliseconds before the next status poll when scheduleToReadDeviceStatus(false)
	 * reschedules after a transfer completes.
	 */
	private static final int TIMER_PERIOD = 100;

	TableView tableView = null;
	/**
	 * Holds the pending status-poll task. It is cancelled and set to null on pause, at the start
	 * of a write, read or verify, and when a status read fails. The StatusReader completion
	 * handler reschedules only while this is non-null, so nulling it ends the polling chain.
	 */
	Timer timer;
	private GLSurfaceView afrChartView;
	private AfrChartRenderer afrChartRenderer;
	/**
	 * True when a verify directly follows this screen's own write. It is passed to DeviceVerifyer
	 * and decides which notice onVerify shows. It is cleared when verify is started as its own
	 * command (8).
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Last value reported through onShutdown. After a successful write-then-verify, true selects
	 * the shutdown notice instead of the write-completed notice.
	 */
	private boolean shutdownFlg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("IgnitionSubonCreate!!!");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		tableView = findViewById(R.id.jetTableView);
		TableView.LayoutParams lay = this.getTableLayoutParams();
		tableView.setLayoutParams(lay);

		// The model is created before the adapter because one object acts as the table's data
		// source, its value filter and its validator.
		ignitionSubDataModel = new IgnitionSubDataModel(this.getApplicationContext(), (BaseApplication)this.getApplication());
		ignitionSubDataModel.setModel(this.getModel());

		// Scale, selection and step size come from application-wide fields written in onPause, so
		// they survive leaving and returning to this screen.
		tableView.setScaleFactor(this.getScaleFactor());
		tableView.setSelectedSet(this.getSelectedSet());
		tableView.setIncOrDec(this.getIncOrDec());
		tableView.valueFilter = ignitionSubDataModel;
		TableAdapter adapter = new TableAdapter(this, ignitionSubDataModel, lay.getTextSize());
		adapter.addValidator(ignitionSubDataModel);
		tableView.setAdapter(adapter);

	}

    @Override
    protected void onResume() {
        super.onResume();

        // A new Timer is needed on every resume: onPause cancels the old one, and a cancelled
        // java.util.Timer cannot schedule further tasks.
        timer = new Timer();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            extras.getSerializable(IgnitionSubActivity.SRC_ACTIVITY);
        }

        this.loadData();

        Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");

        if (getCurrentDevice() != null) {
            if (getBluetoothConnection() != null &&
                    getBluetoothConnection().isOpened() ) {
                Logger.v(LOG_TAG, "start readStatusFromDevice()");
                // The first status poll runs 500 ms after resume while the connection is open.
                // Later polls are scheduled by the completion handlers.
                cmdTargetBlutooth = 11;
                this.scheduleToReadDeviceStatus(500);
                if(this.prevActivityClass().equals(this.getClass())) {
                }
            }
            // The screen stays on while a device is selected. disconnectDevice and onErrored clear
            // the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
    	System.out.println("onPause!!!");
    	// Stopping the timer first keeps any status read from starting while the screen is being
    	// left.
    	if (timer != null) {
            timer.cancel();
            timer = null;
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the table's window token, because cell editing may have
        // opened it.
        imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);
        // Table contents and view state are saved before pausing, and the selection is cleared
        // afterwards so the saved set is the one restored on resume.
        saveData();
        saveScaleFactor(tableView.getScaleFactor());
        saveSelectedSet(tableView.getSelectedSet());
        saveIncOrDec(tableView.getIncOrDec());
        tableView.clearSelection();
    	dispOffAFR();
        // Resetting the pending command to 0 means a late connection or parameter completion
        // matches none of the 2, 3 or 8 branches and starts no transfer.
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
        case R.id.action_dwelladjust:
            return showScreen(DwellActivity.class);
        case R.id.action_graphIgnitionSub:
            return showScreen(GraphActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 	戻るキーを押したときの処理
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	// When a selection exists, clearSelection returns true and back only clears it.
        	// Returning without calling super.onKeyDown skips the default back handling, so the
        	// screen stays open.
        	if (tableView.clearSelection()) {
        		//no action.
        		return false;
        	}
    	}
        return super.onKeyDown(keyCode, event);
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This result comes from ModelListActivity, which initData starts in multi-model apps.
    	// Choosing a model resets the data to defaults for that model.
    	if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
    		doInitData();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		TableView tableView = findViewById(R.id.jetTableView);
		tableView.addContextMenuItem(menu);
	}
	
	@Override
	protected void loadData() {
		super.loadData(); 
		DataManager dataMngr = this.getDataManager();
		BaseApplication app = (BaseApplication)this.getApplication();
		String version = getInOutData().getVersion();
		String modelName = getInOutData().getModelName();
		// An empty or missing version or model name is filled with the current values, so saved
		// data always carries both.
		if (version == null || version.equals("")) {
			this.getInOutData().setVersion(this.getDataVersion());
		}
		if (modelName == null || modelName.equals("")) {
			this.getInOutData().setModelName(this.getDataModelName());
		}
		// In a multi-model app, loaded data for a different model drops the device connection made
		// for the old model and switches the application to the data's model.
		if (app.isMultiModel() && (!app.getModel().equals(ignitionSubDataModel.getModel()))) {
			disconnectDevice();
			app.setModel(ignitionSubDataModel.getModel());
		}
		
		DataFile dataFile = dataMngr.getCurrentDataFile(); 
		// The title shows the file's display name before the screen name when it is non-empty, for
		// example "myfile - <screen title>".
		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_idle_spark_adjust));
		} else {
			setBarTitle(getString(R.string.title_idle_spark_adjust));
		}
		tableView.invalidate();
	}
	
	@Override
	protected void addMapMenuItem(SubMenu menu) {
		super.addMapMenuItem(menu);
		// All map entries are shown as actions, but the entry for this same screen is disabled.
		for (int i = 0; i < menu.size() ; i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(item.getItemId() == R.id.action_idle_spark_map) {
			item.setEnabled(false);
			}
		}
	}
	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);

		// The third argument sets menu order, for example chart 0, detail 1, list 2. The text
		// titles are placeholders that the loop below replaces with string resources.
		menu.add(1, R.id.action_graphIgnitionSub, 0, "chart");
		menu.add(1, R.id.action_datalist, 2, "list");
		menu.add(1, R.id.action_detail, 1, "detail");

		menu.add(1, R.id.action_save_data, 3, "savedata");
		menu.add(1, R.id.action_init_data, 4, "initdata");
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		menu.add(1, R.id.action_write, 11, "write");
		menu.add(1, R.id.action_read, 10, "read");
		menu.add(1, R.id.action_verify, 12, "verify");
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		menu.add(1, R.id.action_dwelladjust, 15, "dwell");



		for (int i = 0; i < menu.size() ; i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
				case R.id.action_graphIgnitionSub:
					item.setTitle(R.string.action_graph);
					item.setEnabled(true);
					break;
				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist_spark_adjust);
					item.setEnabled(true);
					break;
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					item.setEnabled(true);
					break;
				case R.id.action_save_data:
					item.setTitle(this.getString(R.string.action_save_data_spark_adjust));
					item.setEnabled(true);
					break;
				case R.id.action_init_data:
					// The init entry's title is replaced only when a template is available;
					// otherwise it keeps its placeholder text.
					if (this.hasTemplate()) {
						item.setTitle(this.hasTemplate() ? R.string.action_template_data_spark_adjust : R.string.action_init_data_spark_adjust);
					}
					item.setEnabled(true);
					break;
				case R.id.action_connect_device:
					item.setTitle(this.getString(R.string.action_connect_enigma, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_disconnect_device:
					item.setTitle(this.getString(R.string.action_disconnect_enigma, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_read:
					item.setTitle(this.getString(R.string.action_read_spark_adjust, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_write:
					item.setTitle(this.getString(R.string.action_write_spark_adjust, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_verify:
					item.setTitle(this.getString(R.string.action_verify_spark_adjust, "FICON"));
					item.setEnabled(true);
					break;
				case R.id.action_dwelladjust:
					item.setTitle(R.string.action_to_dwellSub);
					item.setEnabled(true);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		// Each call builds a new manager bound to this activity and the application, so callers do
		// not share a manager instance.
		return new IgnitionSubDataManager(this, (BaseApplication)this.getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		// The table model is the data that load, save and init operate on.
		return ignitionSubDataModel;
	}

	@Override
	protected void beforeStartToWriteDataToDevice() {
		// Only the positive button starts the write; cancel leaves the device and the data
		// untouched.
		String message = this.getString(R.string.message_confirm_write_data, "FICON");
		new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setTitle(R.string.title_confirm_write)
		    .setMessage(message)
		    .setPositiveButton(this.getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	IgnitionSubActivity.this.startToWriteDataToDevice();
		        }
		    })
		    .setNegativeButton(this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	//nothing to do.
		        }
		    }).show();
	}
	
	@Override
	protected void startToWriteDataToDevice() {
        // Polling stops and the running marker is cleared before the transfer, so no status read
        // starts during it. Reader and verifier completions start polling again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}
	
	@Override
	protected void beforeStartToReadDataFromDevice() {
		String message = this.getString(R.string.message_confirm_read_data, "FICON");
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(R.string.title_confirm_read)
	    .setMessage(message)
	    .setPositiveButton(this.getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	IgnitionSubActivity.this.startToReadDataFromDevice();
	        }
	    })
	    .setNegativeButton(this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	//nothing to do.
	        }
	    }).show();
	}
	
	@Override
	protected void startToReadDataFromDevice() {
        // Same pattern as the write: polling stops before the read and is restarted by the
        // completion handling.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}
	@Override
	protected void startToVerifyDataFromDevice() {
        // Same pattern again, this time for a verify started on its own.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}
	
	@Override
	protected void showDeviceList() {
		// Drops the link and forgets the selected device before connecting again with command 11.
		this.disconnectDevice();
		this.setCurrentDevice(null);
		cmdTargetBlutooth = 11;
		this.startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		// Orientation stays fixed while connecting. The completion handlers unfix it once a
		// transfer ends.
		this.fixScreenOrientation();
		this.disconnectDevice();
		cmdTargetBlutooth = 11;
		this.startConnectingToDevice();
	}
	
	@Override
	protected void  disconnectDevice() {
		super.disconnectDevice();
        // After disconnecting, the running-position marker and the AFR display are cleared, and
        // the keep-screen-on flag is released.
        ignitionSubDataModel.clearRunning();
        this.dispOffAFR();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void executeDeviceCmd() {
        // Nothing runs without an open connection. For write (2), read (3) and verify (8), the
        // answered connection request leads on to readParameters, which then chooses the map and
        // the transfer.
        if (getBluetoothConnection() != null &&
            getBluetoothConnection().isOpened() ) {
			super.executeDeviceCmd();
			hideProgress();
			
			if (cmdTargetBlutooth == 2 ||
			        cmdTargetBlutooth == 3 ||
			        cmdTargetBlutooth == 8 ) {
			    this.onRequestConnectionRecieved();
			}
        }
	}
	
	@Override
	protected void sendRequestConnectionCmd() {
		if(getBluetoothConnection() != null &&
		        getBluetoothConnection().isOpened()) {
	    	// The request names only the current model. canChangeModel is set only for a read (3)
	    	// in a multi-model app, which lets the device's model replace the app's.
	    	SocketStringTransmit connection = new SocketStringTransmit(getBluetoothConnection());
	    	String[] models = {
	    			this.getModel()
	    		};
			RequestConnection req = new RequestConnection(connection, this, this.getConnectionSocketNo(), models, this.getMaxAvailableVersion());
			BaseApplication app = (BaseApplication)getApplication();
		    if (app.isMultiModel() && cmdTargetBlutooth == 3) {
		    	req.canChangeModel = true;
		    }
			req.start();
        }
	}
	
	@Override
	public void onConnected(boolean isConnected) {
		super.onConnected(isConnected);
		if (isConnected)
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof RequestConnection) {
			hideProgress();
			RequestConnection con = (RequestConnection)transmit;
			BaseApplication app = (BaseApplication)getApplication();
			// If the device switched the model, the app and the table take the new model, and the
			// pending command resumes only when the notice is dismissed. The return skips
			// showConnectionStatus for this path.
			if (con.modelChanged) {
				fixScreenOrientation();
				notice(getString(R.string.message_alert_model_changed, app.getModelName(), app.modelToModelName(con.model)),
						new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						fixScreenOrientation();
						executeDeviceCmd();
					}
				});
				app.setModel(con.model);
				ignitionSubDataModel.setModel(con.model);
				this.setBarTitle(this.getString(R.string.title_ignitionSub));
				return;
			} else {
				executeDeviceCmd();
			}
		} else if (transmit instanceof DeviceWriter) {
			unfixScreenOrientation();
			this.onWriten((DeviceWriter)transmit);
			writeAfterVerifyFlg = true;
			this.onPrepareVerifying();
		} else if (transmit instanceof DeviceReader) {
			unfixScreenOrientation();
			this.onRead((DeviceReader)transmit);
            // Polling restarts 100 ms after a read, but only while the screen is not paused.
            if(!isPaused()){
            	this.scheduleToReadDeviceStatus(false);
            }
		} else if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			this.onVerify((DeviceVerifyer)transmit, true);
            if(!isPaused()){
            	this.scheduleToReadDeviceStatus(false);
            }
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			this.onStatusRead((StatusReader)transmit);
            // Polling is rescheduled only while the timer is non-null, so one cancelled elsewhere
            // stays stopped.
            if (!isPaused()) {
				if (this.timer != null)
					this.scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			this.onParametersRead((ParameterReader)transmit);
            // Parameter completion starts no polling here; the map choice and the next transfer go
            // through onParametersRead.
            if( getBluetoothConnection() != null &&
            		getBluetoothConnection().isOpened() ) {
                if(!isPaused()){
                }
            }
		} else {
			// Transmit types not handled above are passed to the superclass handler again.
			super.onCompleted(transmit);
		}

		this.showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// Called when a verify finishes but the data does not match. The verify is reported with
		// isOK false; other transmit types are handled as normal completions through onCompleted.
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof DeviceVerifyer) {
			unfixScreenOrientation();
			this.onVerify((DeviceVerifyer)transmit, false);
            if(!isPaused()){
            	this.scheduleToReadDeviceStatus(false);
            }
			this.showConnectionStatus();
		} else {
			this.onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		Logger.v(LOG_TAG, "onErrored!!");
		// Only a failed status read stops polling, clears the marker and forgets the device. Other
		// transfer errors keep the device selected. Keep-screen-on is released in both cases.
		if (transmit instanceof StatusReader) {
	        if (timer != null) {
	            timer.cancel();
	            timer = null;
	        }
	        ignitionSubDataModel.clearRunning();
	        this.dispOffAFR();
	        this.setCurrentDevice(null);
		} else {
			//nothing to do;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// Transfer progress values go straight to the progress bar that the onPrepare methods
		// showed.
		super.valueProgress(status);
	}
	
	@Override
	public void onShutdown(AbstractDeviceTransmit transmit, boolean isShutdown) {
		// Stored for onVerify, which runs after the verify that follows a write.
		shutdownFlg = isShutdown;
	}


	private void onRequestConnectionRecieved() {
		readParameters();
	}

	private void onParametersRead(ParameterReader transmit) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - " + "onCompleted reading to device.");
		DeviceParameters params = transmit.getParameters();
		// When true, a dialog lets the user pick map 0 or 1, and its index goes to onPrepared.
		// Otherwise map 0 is used without asking.
		Boolean mapSelect = params.isMapSelect();

		showConnectionStatus();
		unfixScreenOrientation();
		if (mapSelect == true) {
	    	new choiseTargetDialogFragment().show(getSupportFragmentManager(),"choiseTarget");
		} else {
	    	this.onPrepared(0);
		}
    }

	private void onPrepared(int map) {
		// The target map is set before any transfer reads the model. Each branch resets the
		// command to 0 so a repeated call starts nothing. Verify (8) clears writeAfterVerifyFlg
		// because it is not following a write.
		ignitionSubDataModel.setTargetMap(map);
		if (cmdTargetBlutooth == 2) {
			this.onPrepareWriting();
            cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 3) {
			this.onPrepareReading();
            cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 8) {
			writeAfterVerifyFlg = false;
			this.onPrepareVerifying();
            cmdTargetBlutooth = 0;
		}
	}

	private void readParameters() {
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader read = new ParameterReader(transmit, this, this.getConnectionSocketNo());
		// A fresh DeviceParameters is given to the reader for it to fill, and onParametersRead
		// reads the map-selection flag from it.
		read.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - " + "ParameterReader start");
		read.start();
		this.showHorizontalProgress(this.getString(R.string.message_progress_confirm_enigma, "FICON"));
	}

	private void onPrepareWriting() {
        DataManager dataMngr = this.getDataManager();
        DataFile dataFile = dataMngr.getCurrentDataFile();
        // The current file's display name becomes the data title before the model is handed to
        // DeviceWriter.
        this.getInOutData().setTitle(dataFile.getDisplayName());
        String message = "";
        // Map 0 gets its own message, and any other map value uses the map 1 message; the read and
        // verify methods choose the same way.
        if(ignitionSubDataModel.getTargetMap() == 0){
        	message = this.getString(R.string.message_progress_write_to_map0, "FICON");
        }else{
        	message = this.getString(R.string.message_progress_write_to_map1, "FICON");
        }
		this.showHorizontalProgress(message);
    	// The bar starts at 0, and onStatus moves it forward as the writer reports progress.
    	valueProgress(0);
    	SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        DeviceWriter write = new DeviceWriter(transmit, this, this.getConnectionSocketNo());
    	Logger.v(LOG_TAG, "DeviceWriter start");
        write.setDeviceData(ignitionSubDataModel);
        write.start();
	}
	
	private void onPrepareReading() {
        String message = "";
        if(ignitionSubDataModel.getTargetMap() == 0){
        	message = this.getString(R.string.message_progress_read_from_map0, "FICON");
        }else{
        	message = this.getString(R.string.message_progress_read_from_map1, "FICON");
        }
		this.showHorizontalProgress(message);
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceReader reader = new DeviceReader(transmit, this, this.getConnectionSocketNo());
    	Logger.v(LOG_TAG, "DeviceReader start");
        reader.setDeviceData(ignitionSubDataModel);
        reader.start();
	}

	private void onPrepareVerifying() {
        String message = "";
        if(ignitionSubDataModel.getTargetMap() == 0){
        	message = this.getString(R.string.message_progress_verify_with_map0, "FICON");
        }else{
        	message = this.getString(R.string.message_progress_verify_with_map1, "FICON");
        }
		this.showHorizontalProgress(message);
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceVerifyer verify = new DeviceVerifyer(transmit, this, this.getConnectionSocketNo());
    	Logger.v(LOG_TAG, "DeviceVerifyer start");
        verify.setDeviceData(ignitionSubDataModel, writeAfterVerifyFlg);
        verify.start();
	}
	
	private void onWriten(DeviceWriter transmit) {
    	hideProgress();
    	Logger.v(LOG_TAG, "onCompleted writing to device.");
		// After a write, the saved time recorded in the device data is copied into this screen's
		// data.
		getInOutData().setSavedTime(transmit.getDaticeData().getDeviceSavedTime());
	}

	private void onRead(DeviceReader transmit) {
    	hideProgress();
        // Drawing is re-enabled and the table redrawn, so the values just read from the device
        // show.
        tableView.setWillNotDraw(false);
        tableView.invalidate();
        
		DataManager dataMngr = this.getDataManager();
        // If the name cannot be set, the user is told and the read data is still saved under the
        // current data file.
        try {
			// The read data's title becomes the name of the current data file before saving.
			dataMngr.setCurrentDataName(this.getInOutData().getTitle());
		} catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		
    	// Saved before the title is built, so the title shows the file the data was just stored
    	// under.
    	this.saveData(); 
		DataFile dataFile = dataMngr.getCurrentDataFile(); 
		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_ignitionSub));
		} else {
			setBarTitle(getString(R.string.title_ignitionSub));
		}
		Logger.v(LOG_TAG, "onCompleted reading from device.");
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
		// A status read starts right away. Because onCompleted also schedules one after 100 ms
		// when not paused, both can follow a read.
		this.readStatusFromDevice();
	}

	private void onVerify(DeviceVerifyer transmit, boolean isOK) {
    	hideProgress();
        tableView.setWillNotDraw(false);
        tableView.invalidate();
		if(isOK){
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			// A successful verify gives one of three notices: shutdown or write-completed after a
			// write, chosen by shutdownFlg, or verify-completed for a standalone verify.
			if (writeAfterVerifyFlg == true) {
				if (shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
				} else {
					notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
				}
			} else {
				notice(getString(R.string.message_notice_verify_completed_enigma, "FICON"), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
			}
		}else{
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
		this.readStatusFromDevice();
	}
	private void onStatusRead(StatusReader transmit) {
    	RunningStatusAttribute statusAttr = transmit.getRunningStatusAttribute();
		// The scaled throttle position and engine speed set the running position that the table
		// marks.
		ignitionSubDataModel.setRunningAt(statusAttr.getScaledThrottlePosition(), statusAttr.getScaledEngineSpeed());
	}

	private TableView.LayoutParams getTableLayoutParams() {
		// Sizes are given in density units, so cells keep the same physical size across screens;
		// the same text size is passed to the adapter.
		TableView.LayoutParams lay = new TableView.LayoutParams(this);
		lay.setCellHeightByDpi(30);
		lay.setCellWidthByDpi(65);
		lay.setColumnHeaderWidthByDp(70);
		lay.setTextSizeByDpi(20);
		return lay;
	}
	
	/**
	 * true starts at once and false waits TIMER_PERIOD, which is 100 ms. Each call cancels the old
	 * timer and replaces the field, and each task runs a single time, so polling goes on only
	 * because completion handlers schedule again.
	 */
	private void scheduleToReadDeviceStatus(boolean fast) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		int delay;
		if (fast) {
			delay = 0;
		} else {
			delay = TIMER_PERIOD;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
        timer.schedule(new TimerTask() {
	        public void run() {
	        	readStatusFromDevice();
	        }
        }, delay);        
	}
	/**
	 * Takes an explicit delay in milliseconds; onResume uses it for the first 500 ms poll.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(false);
        timer.schedule(new TimerTask() {
	        public void run() {
	        	readStatusFromDevice();
	        }
        }, delay);
	}

    /**
     * The factors must stay in ascending order, because showTimesDialog uses a binary search for
     * 1f (index 5) as the default choice.
     */
    private Float[] times = new Float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f ,1.2f , 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2f};

	private void showTimesDialog() {
    	final Spinner spinner = new Spinner(this);

		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, times);
		spinner.setAdapter(adapter);
		spinner.setSelection(Arrays.binarySearch(times, 1f));

		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(R.string.title_times)
	    .setView(spinner)
	    .setPositiveButton(this.getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Object value = spinner.getSelectedItem();
	            // Each selected cell becomes the integer of its value times the factor, truncated.
	            // For example 25 × 1.3 gives about 32.5, stored as 32. A value that is not an
	            // integer gives 0.
	            tableView.setValue(value, new CellValueConverter(){
					@Override
					public Object convert(Object currentValue, Object factorValueObj) {
						try {
							return (int)(Integer.valueOf(currentValue.toString()) * Float.valueOf(factorValueObj.toString()));
						} catch(Exception e) {
							return 0;
						}
					}
				});
	            IgnitionSubActivity.this.closeContextMenu();
	        }
	    })
	    .setNegativeButton(this.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	IgnitionSubActivity.this.closeContextMenu();
	        }
	    })
	    .show();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String actionName;
		switch (event.getAction()) {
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
		default:
			actionName = "";
			break;
		}
		Logger.v("activity - MotionEvent", "action = " + actionName + ", x = " + String.valueOf(event.getX()) + ", y = " + String.valueOf(event.getY()));
		return false;
	}

	/**
	 * These accessors keep view state in application fields, so it survives the activity being
	 * recreated.
	 */
	public void saveScaleFactor(float value) {
		BaseApplication app = (BaseApplication)getApplication();
		app.scaleFactorOfSheet = value;
	}
	
	public float getScaleFactor() {
		BaseApplication app = (BaseApplication)getApplication();
		return app.scaleFactorOfSheet;
	}
	
	public void saveSelectedSet(Set<TableView.Selected> value) {
		BaseApplication app = (BaseApplication)getApplication();
		app.selectedSetOnSheet = value;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication app = (BaseApplication)getApplication();
		if (app.selectedSetOnSheet != null) {
			return app.selectedSetOnSheet;
		}
		// With nothing stored yet, an empty set is returned; it is not written back to the
		// application.
		return new HashSet<TableView.Selected>();
	}
	
	public void saveIncOrDec(Integer value) {
		BaseApplication app = (BaseApplication)getApplication();
		app.applicationStatus.incOrDecValue = value;
	}

	public Integer getIncOrDec() {
		BaseApplication app = (BaseApplication)getApplication();
		return app.applicationStatus.incOrDecValue;
	}
	
	/**
	 * Three paths: pick a template when one exists, otherwise choose a model in multi-model apps,
	 * otherwise confirm and reset to defaults.
	 */
	@Override
	protected void initData() {
		BaseApplication app = (BaseApplication)getApplication();
		if(app.hasTemplate()){
			// The template names listed under "template" become the choices in the selection
			// dialog.
			String[] list = this.getDataManager().extractList("template"); 
			selectTemplateDialogFragment fragm = selectTemplateDialogFragment.newInstance(list);
	    	fragm.show(getSupportFragmentManager(),"templateSelect");
	    }else{
	    	if (app.isMultiModel()) {
	    		disconnectDevice();
	    		Intent intent = new Intent(this, ModelListActivity.class);
	    		this.startActivityForResult(intent, 0);
	    	} else {
				String message = this.getString(R.string.message_confirm_init_data);
				new AlertDialog.Builder(this)
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(R.string.title_confirm_delete)
				    .setMessage(message)
				    .setPositiveButton(this.getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	IgnitionSubActivity.this.doInitData();
				        }
				    })
				    .setNegativeButton(this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	//nothing to do.
				        }
				    }).show();
	    	}
		}
	}
	/**
	 * The current data name is reset to "default"; an IOException is ignored and loading goes on.
	 * The model is read before super.loadData and set again afterwards, so the reset data stays on
	 * the app's current model.
	 */
	protected void doInitData() {
		DataManager dataMngr = this.getDataManager();
		BaseApplication app = (BaseApplication)this.getApplication(); 
		try {
			dataMngr.setCurrentDataName("default");
		} catch (IOException e) {}
		String model = app.getModel();
		super.loadData();
		ignitionSubDataModel.setModel(model);
		app.setModel(model);
        this.getInOutData().setVersion(this.getDataVersion());
        this.getInOutData().setSavedTime("");
		this.getInOutData().setModelName(this.getDataModelName());
		this.getInOutData().setTitle("");
		this.getInOutData().setComment("");
		if (app.isMultiModel()) {
			this.setBarTitle(getString(R.string.title_idle_spark_adjust));
		}
		tableView.requestDraw();
	}
	/**
	 * If copying the template fails, the user is told and the data is not reset.
	 */
	protected void doInitTemplateData(String template) {
    	DataManager dataMngr = this.getDataManager();
    	try {
			dataMngr.copyDataFromExtract("template", template);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
		this.doInitData();
        // Set after doInitData because doInitData clears the comment to an empty string.
        this.getInOutData().setComment("Original from " + template);
	}

	/**
	 * Empty on this screen, but called on pause, disconnect and status errors.
	 */
	protected void dispOffAFR() {
	}
	
	/**
	 * These codes are the values that cmdTargetBlutooth is compared with in executeDeviceCmd and
	 * onPrepared: write 2, read 3, verify 8.
	 */
	@Override
	protected int getDeviceReadCMD() {
		return 3;
	}
	@Override
	protected int getDeviceVerifyCMD() {
		return 8;
	}
	@Override
	protected int getDeviceWriteCMD() {
		return 2;
	}
	
	/**
	 * The template list goes into the arguments bundle, so it is still there when the fragment is
	 * recreated.
	 */
	public static class selectTemplateDialogFragment extends DialogFragment {
		public static selectTemplateDialogFragment newInstance(String[] list) {
			selectTemplateDialogFragment frag = new selectTemplateDialogFragment();
			Bundle args = new Bundle();
			args.putStringArray("list", list);
			frag.setArguments(args);
	        return frag;
	    }
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] items = getArguments().getStringArray("list");
			return new AlertDialog.Builder(getActivity())
	               .setTitle(R.string.title_template_selection)
	               .setItems(items, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                	   // A template is applied only when the list and the chosen entry are
	                	   // non-null. The dialog is dismissed either way.
	                	   if(items != null){
		                	   String itemData = items[whichButton];
		                	   if (itemData != null) {
		                		   ((IgnitionSubActivity)selectTemplateDialogFragment.this.getActivity()).doInitTemplateData(itemData);
		                	   }
	                	   }
	                	   selectTemplateDialogFragment.this.dismiss();
	                   }
	               })
	               .create();
	    }
	}

	/**
	 * Lets the user choose the target map; the item index, 0 or 1, is the map number passed to
	 * onPrepared.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] items = {
					getString(R.string.action_map0),
					getString(R.string.action_map1)
				};
			return new AlertDialog.Builder(getActivity())
	               .setTitle(R.string.action_choice)
	               .setItems(items, new DialogInterface.OnClickListener() {
	                   // onPrepared starts the pending write, read or verify on the chosen map.
	                   public void onClick(DialogInterface dialog, int whichButton) {
		                	((IgnitionSubActivity)choiseTargetDialogFragment.this.getActivity()).onPrepared(whichButton);
		                	choiseTargetDialogFragment.this.dismiss();
	                   }
	               })
	               .create();
	    }

	    /**
	     * Cancelling starts no transfer, so status polling resumes after 100 ms. The pending
	     * command code is left as it was.
	     */
	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	((IgnitionSubActivity)getActivity()).scheduleToReadDeviceStatus(false);
	    }
	}
}
