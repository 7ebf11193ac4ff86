/*
 * Edits one acceleration-enrichment data set (a pump quantity table, a pump percent table, a pump
 * on/off switch, a pump time and an enrichment table with its own on/off switch), shows each table
 * as an editable grid and as a line chart, and sends it to or reads it from a device over
 * Bluetooth. Grid edits come back through the adapters' value-changed callbacks and update the
 * matching chart model on the main thread. The checkboxes and the spinner write straight into the
 * shared AccelEnrichmentData model, which the device reader, writer and verifier are also given. A
 * device command first reads the device parameters and may ask which of two maps to use; it then
 * runs a DeviceWriter (followed by a verify), a DeviceReader or a DeviceVerifyer, and their
 * results return through onCompleted or onInCompleted. Between commands a single Timer field
 * schedules a status read, and grid and chart sizes are applied on the first window focus after
 * each resume, once views have been measured.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.AccelEnrichmentModel;
import com.obtevia.enigma.model.PumpPercentModel;
import com.obtevia.enigma.model.PumpQuantityModel;
import com.obtevia.enigma.widget.AccelEnrichmentAdapter;
import com.obtevia.enigma.widget.PumpAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The five interfaces make this activity the listener for scroll events, for value edits in the
 * three grid adapters, and for progress, completion and errors of every device transmit it creates
 * with itself as callback.
 */
public class AccelEnrichmentSettingActivity extends AbstractActivity
		implements ObservableScrollView.ScrollViewListener, PumpQuantityAdapter.OnValueChanged,
		PumpPercentAdapter.OnValueChanged, AccelEnrichmentAdapter.OnValueChanged, DeviceTransmitCallback {
    private static final String LOG_TAG = AccelEnrichmentSettingActivity.class.getSimpleName();
	/**
	 * Delay in milliseconds before a scheduled status read that is not requested immediately.
	 */
	private static final int TIMER_PERIOD = 5000;
    /**
     * Holds at most one pending status-read timer. onPause and the methods that start a transfer
     * cancel it and set it to null first, so a scheduled status read does not fire during the
     * exchange that follows.
     */
    Timer timer;

    /**
     * The one data object behind all grids, switches, the spinner and every device transfer;
     * adapters and chart models are built over its lists.
     */
    private AccelEnrichmentData model;
    private LineChartView pumpQuantityChartView;
    private LineChartView pumpPercentChartView; 
    private LineChartView accelEnrichmentChartView;
    private PumpQuantityModel pumpQuantityModel;
    private PumpPercentModel pumpPercentModel;
    private AccelEnrichmentModel accelEnrichmentModel;

    /**
     * Main-thread handler; value-change callbacks and the refresh after a device read go through
     * it before touching chart and grid views.
     */
    Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Upper chart width in dp, compared against the view width converted from pixels; a wider
	 * chart is clamped to this width and its height recomputed from the aspect ratio.
	 */
	private static final int MAX_CHART_VIEW_WIDTH = 500;
	/**
	 * Height-to-width ratios: a landscape chart is half as tall as it is wide, and a portrait
	 * chart is three quarters as tall.
	 */
	private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
	private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
	/**
	 * Margins on each side of a grid cell in dp, converted to pixels when the column count and the
	 * grid height are computed.
	 */
	private static final int PUMP_SETTING_EDIT_HOR_MARGIN = 5; // 5dp
	private static final int PUMP_SETTING_EDIT_VER_MARGIN = 5; // 5dp

	/**
	 * True when the next verification follows a write, so its success notice reports a completed
	 * write; onPumpWrite sets it and a verify-only command clears it.
	 */
	private boolean writeAfterVerifyFlg = false;

	/**
	 * Set once the grids and charts are sized. onResume clears it, so sizes are recomputed after
	 * the next focus gain.
	 */
	private boolean isLayouted = false;

	/** 引数として呼び元のActivity指定。SrcActivity属性名称。
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model is created before any view is bound, because the chart models built below take
        // its lists.
        model = new AccelEnrichmentData((BaseApplication)getApplication());
        setContentView(R.layout.accelenrichment_setting);

		getSupportActionBar().setTitle(R.string.title_accel_enrichment);

		// add listener
		Spinner time = findViewById(R.id.pumpTimeSpinner);
        // Selecting a spinner item stores its value, converted to milliseconds by getPumpTime, in
        // the model.
        time.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
                Spinner spinner = findViewById(R.id.pumpTimeSpinner);
                onSelectPumpTime(spinner);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setChecked(true);
        ((CheckBox)findViewById(R.id.pumpOnCheckBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                onChangePumpSwitch((CheckBox)btn, isChecked);
            }
        });
        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                onChangePumpSwitch((CheckBox)btn, isChecked);
            }
        });

        // スクロールビューにリスナーを設定。
        ObservableScrollView scrollView = findViewById(R.id.pumpSettingScrollView);
        // Scroll events only reach onScrollChanged, which logs positions.
        scrollView.setOnScrollViewListener(AccelEnrichmentSettingActivity.this);
        
        pumpQuantityChartView = findViewById(R.id.pumpQuantityChartView);
        pumpPercentChartView = findViewById(R.id.pumpPercentChartView);

        // matrix
		pumpQuantityModel = new PumpQuantityModel(model.getQuantities(), (BaseApplication)getApplication());
		pumpPercentModel = new PumpPercentModel(model.getPercentDatas(), (BaseApplication)getApplication());

        this.pumpQuantityChartView.setModel(this.pumpQuantityModel);
        // Chart text and axis notes use 16 dp converted to pixels for this display.
        this.pumpQuantityChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        this.pumpPercentChartView.setModel(this.pumpPercentModel);
        this.pumpPercentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        
        this.pumpQuantityChartView.setXAxisNote(getString(R.string.note_chart_throttle));
        this.pumpQuantityChartView.setYAxisNote(getString(R.string.note_chart_quantity));
        this.pumpPercentChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
        this.pumpPercentChartView.setYAxisNote(getString(R.string.note_chart_percent));

        this.pumpPercentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
        this.pumpQuantityChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

        // for enrichment
        accelEnrichmentChartView = findViewById(R.id.accelEnrichmentChartView);

        accelEnrichmentModel = new AccelEnrichmentModel(model.getEnrichments(), (BaseApplication)getApplication());
        accelEnrichmentChartView.setModel(accelEnrichmentModel);
        accelEnrichmentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        accelEnrichmentChartView.setXAxisNote(getString(R.string.note_chart_throttle));
        accelEnrichmentChartView.setYAxisNote(getString(R.string.note_chart_enrich));

        accelEnrichmentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

        // switch
        ((CheckBox)findViewById(R.id.enrichOffCheckBox)).setChecked(true);
        ((CheckBox)findViewById(R.id.enrichOnCheckBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                onChangeEnrichSwitch((CheckBox)btn, isChecked);
            }
        });
        ((CheckBox)findViewById(R.id.enrichOffCheckBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                onChangeEnrichSwitch((CheckBox)btn, isChecked);
            }
        });

        // init data
        initPumpTime();
	}	// End Method

	 
   @Override
	public void onResume() {
		super.onResume();
		isLayouted = false;
		// Returning to the screen with an open connection starts a status read right away instead
		// of waiting for the timer.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            readStatusFromDevice();
        }

		if (((BaseApplication)getApplication()).isMultiModel()) {
		    setBarTitle(getString(R.string.title_accel_enrichment));
		}
		// Data is loaded before the adapters and controls are filled, so they show the loaded
		// values.
		loadData();

		// pump quantity
		GridView pqgv = findViewById(R.id.pumpQuantityGridView);
		// New adapters are built on every resume and register this activity for value changes;
		// their sizes are set later, in onWindowFocusChanged.
		PumpQuantityAdapter pqadapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
		pqadapter.setOnValueChanged(this);
		pqgv.setAdapter(pqadapter);

		// pump percent
		GridView ppgv = findViewById(R.id.pumpPercnetGridView);
		PumpPercentAdapter ppadapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
		ppadapter.setOnValueChanged(this);
		ppgv.setAdapter(ppadapter);

		// switch
		setSwitchOn(model.isSwitchOn());

		// time
		setPumpTime(model.getTime());

        // enrichment
        GridView egv = findViewById(R.id.accelEnrichmentGridView);
        AccelEnrichmentAdapter eadapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
        eadapter.setOnValueChanged(this);
        egv.setAdapter(eadapter);

        // enrichment switch
        setEnrichOn(model.isEnrichOn());
	}

	
	@Override
	public void onPause() {
	    // Data is saved before the timer is stopped and the pending command is cleared.
	    saveData();
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }

        // Zero means no pending write, read or verify, so a connection request that completes
        // later only schedules status reads.
        cmdTargetBlutooth = 0;
		hideProgress();
		super.onPause();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the model list with a selected model resets the screen to the default
        // data set; any other result goes to the base class.
        if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
            doInitData();
        } else {
		    super.onActivityResult(requestCode, resultCode, data);
        }
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			/* リソースがロード後に行う必要のある高さ・幅指定を、ここで実装。*/
			/* resume()後に呼び出される */

			if (!isLayouted) {
				// pump quantity
				GridView pqgv = findViewById(R.id.pumpQuantityGridView);
				// Each grid uses its adapter's cell size and the scroll view's measured width; the
				// cast matches the adapter type set in onResume.
				layoutGridView(pqgv, (PumpQuantityAdapter) pqgv.getAdapter());

				// pump percent
				GridView ppgv = findViewById(R.id.pumpPercnetGridView);
				layoutGridView(ppgv, (PumpPercentAdapter) ppgv.getAdapter());

				// Each chart takes its own current width to choose a height.
				layoutSurfaceView(pumpPercentChartView);
				layoutSurfaceView(pumpQuantityChartView);

                // enrichment
                GridView egv = findViewById(R.id.accelEnrichmentGridView);
                layoutGridView(egv, (AccelEnrichmentAdapter)egv.getAdapter());
                layoutSurfaceView(accelEnrichmentChartView);

				// Sizing runs once per resume, and later focus changes leave the sizes alone.
				isLayouted = true;
			}
		}
	}	// End Method


    @Override
    protected void loadData() {
		// The base class loads first. This override then fills in version and model name only when
		// they are null or empty, and leaves values that are already set.
		super.loadData();

		DataManager dm = getDataManager();
		DataFile currentFile = dm.getCurrentDataFile();

		String version = getInOutData().getVersion();
		String modelName = getInOutData().getModelName();
		if (version == null || version.equals("")) {
			getInOutData().setVersion(getDataVersion());
		}
		if (modelName == null || modelName.equals("")) {
			getInOutData().setModelName(getDataModelName());
		}

		// bar title
		if (currentFile.getDisplayName() != null && currentFile.getDisplayName().length() > 0) {
			setBarTitle(currentFile.getDisplayName());
		} else {
			setBarTitle(getString(R.string.title_accel_enrichment));
		}
	}   // End Method


    @Override
	protected void addCorrectionMenuItem(SubMenu groupMenu) {
        super.addCorrectionMenuItem(groupMenu);

		// Every correction item is shown as an action; only the item that opens this same screen
		// is disabled.
		for (int i = 0; i < groupMenu.size(); i++) {
			MenuItem item = groupMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
                case R.id.action_accelenrichment_map:
                    item.setEnabled(false);
                    break;
				default:
					break;
			}
		}
	}   // End Method


	@Override
	protected void addOptionMenuItem(SubMenu groupMenu) {
        super.addOptionMenuItem(groupMenu);

		// Items go into group 1 with order values that set their position: detail 1, data list 2,
		// save 3, init 4, then read 10, write 11, verify 12, connect 13 and disconnect 14.
		groupMenu.add(1, R.id.action_detail, 1, "detail");
		groupMenu.add(1, R.id.action_datalist, 2, "datalist");
		groupMenu.add(1, R.id.action_save_data, 3, "savedata");
		groupMenu.add(1, R.id.action_init_data, 4, "initdata");

        groupMenu.add(1, R.id.action_connect_device, 13, "device_list");
        groupMenu.add(1, R.id.action_write, 11, "write");
        groupMenu.add(1, R.id.action_read, 10, "read");
        groupMenu.add(1, R.id.action_verify, 12, "verify");
        groupMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		// The loop also covers items that the base class added; those fall to default and keep
		// their titles, but they are shown as actions too.
		for (int i = 0; i < groupMenu.size(); i++) {
			MenuItem item = groupMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					item.setEnabled(true);
					break;
				case R.id.action_save_data:
					item.setTitle(R.string.action_save_data_accelenrichment);
					item.setEnabled(true);
					break;
				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist_accelenrichment);
					item.setEnabled(true);
					break;
				case R.id.action_init_data:
					// When templates exist, the init item is titled for loading a template, which
					// matches the branch that initData takes.
					item.setTitle((hasTemplate()) ? R.string.action_template_data_accelenrichment :
							R.string.action_init_data_accelenrichment);
					item.setEnabled(true);
					break;
                case R.id.action_connect_device:
                    item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_write:
                    item.setTitle(getString(R.string.action_write_accelenrichment, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_read:
                    item.setTitle(getString(R.string.action_read_accelenrichment, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_verify:
                    item.setTitle(getString(R.string.action_verify_accelenrichment, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_disconnect_device:
                    item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
                    item.setEnabled(true);
                    break;
				default:
					break;
			}
		}
	}   // End Method


    @Override
	protected void initData() {
		// When templates exist, the user picks one from the extracted template list and the choice
		// goes to doInitTemplateData. Otherwise a confirmation dialog calls doInitData on OK and
		// does nothing on cancel.
		if (((BaseApplication) getApplication()).hasTemplate()) {
			selectTemplateDialogFragment dialog = selectTemplateDialogFragment.
					newInstance(getDataManager().extractList("template"));
			dialog.show(getSupportFragmentManager(), "templateSelect");
		} else {
            String msg = getString(R.string.message_confirm_init_pump_data);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage(msg)
                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doInitData();
                        }
                    })
                    .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){
                            ;
                        }
                    })
                    .show();
		}
	}   // End Method

	/**
	 * Resets the screen to the default data set. It selects the file named default, reloads it,
	 * resets version, saved time, model name, title and comment, and rebuilds the three grids,
	 * both switches and the pump time from the model.
	 */
	protected void doInitData() {
		BaseApplication app = (BaseApplication)getApplication();
		DataManager dm = getDataManager();
		try {
			// If the default file cannot be selected, an error is shown and nothing else changes.
			dm.setCurrentDataName("default");
            /* ModelListActivityから呼ばれるf場合を想定 */
		} catch (IOException e) {
			error(getString(R.string.message_error_read));
			return;
		}
		loadData();

        // Metadata is reset after loadData, so these values replace whatever the default file
        // held.
        getInOutData().setVersion(app.getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle(getString(R.string.new_pump_title));
		getInOutData().setComment("");

		// quantity
		GridView qv = findViewById(R.id.pumpQuantityGridView);
        PumpQuantityAdapter qadapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
        qadapter.setOnValueChanged(this);
        qv.setAdapter(qadapter);

		// percent
		GridView pv = findViewById(R.id.pumpPercnetGridView);
        PumpPercentAdapter padapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
        padapter.setOnValueChanged(this);
        pv.setAdapter(padapter);

		// switch
        setSwitchOn(model.isSwitchOn()); // スイッチあり

		// time
		setPumpTime(model.getTime());

        // enrichment
        GridView iv = findViewById(R.id.accelEnrichmentGridView);
        AccelEnrichmentAdapter iadapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
        iadapter.setOnValueChanged(this);
        iv.setAdapter(iadapter);

        // enrichment switch
        setEnrichOn(model.isEnrichOn());

		// bar title
		if (app.isMultiModel()) {
			setBarTitle(getString(R.string.title_accel_enrichment));
		}
	}   // End Method


	@Override
	protected DataManager getDataManager() {
		// A new data manager is created on every call, bound to this activity and the application.
		return new AccelEnrichmentDataManager(this, (BaseApplication)getApplication());
	}   // End Method


	@Override
	protected InOutData getInOutData() {
		// The screen's model is the InOutData that the base class loads and saves.
		return model;
	}


    /* 通信要求に関するメソッド */
    @Override
    protected void executeDeviceCmd() {
        // Without an open connection nothing happens. Codes 2, 3 and 8 are the write, read and
        // verify codes returned by getDeviceWriteCMD, getDeviceReadCMD and getDeviceVerifyCMD;
        // they start the parameter read at once, and any other value schedules a status read after
        // the timer delay.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            if (cmdTargetBlutooth == 2 ||
                    cmdTargetBlutooth == 3 ||
                    cmdTargetBlutooth == 8) {
                // 即時実行：接続要求の発行
                onRequestConnectionRecieved();
            } else {
                // ステータス確認からはじめる--タイマー起動
                setReadingStatus(true);
                scheduleToReadDeviceStatus(false);
            }
        }
    }	// End Method




/*
 *
 * Activity Event Handler
 *
 */
	@Override
	protected void beforeStartToWriteDataToDevice() {
        // Writing starts only after the user confirms; cancel leaves everything unchanged.
        String msg = this.getString(R.string.message_confirm_write_data, "FICON");
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_confirm_write)
            .setMessage(msg)
            .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startToWriteDataToDevice();
                }
            })
            .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ; // nop
                }})
            .show();
	}
	@Override
	protected void startToWriteDataToDevice() {
	    // The pending status timer is stopped before the base class begins the write.
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
		super.startToWriteDataToDevice();
	}

	@Override
	protected void startToReadDataFromDevice() {
	    // As with writing, the status timer is stopped before the read starts.
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
		super.startToReadDataFromDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
        String msg = getString(R.string.message_confirm_read_pump, "FICON");
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_confirm_read)
            .setMessage(msg)
            .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startToReadDataFromDevice();
                }
            })
            .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ; // nop
                }})
            .show();

	}

	@Override
	protected void startToVerifyDataFromDevice() {
	    // The status timer is stopped before the base class starts verifying.
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
		super.startToVerifyDataFromDevice();
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
	    // Results are dispatched by transmit type. A granted connection runs the pending command;
	    // the reader, writer and verifier go to their handlers, with the verify reported as
	    // successful; a parameter read leads on to map selection.
	    Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
		    executeDeviceCmd();         // 通信要求に対し成功したので、コマンドを実行
        } else if (transmit instanceof DeviceReader) {
            onPumpRead((DeviceReader)transmit);
        } else if (transmit instanceof DeviceWriter) {
            onPumpWrite((DeviceWriter)transmit);
        } else if (transmit instanceof DeviceVerifyer) {
            onPumpVerify((DeviceVerifyer)transmit, true);
		} else if (transmit instanceof ParameterReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();

            onParametersRead((ParameterReader) transmit);

            if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened())) {
                isPaused();
            }

        } else {
            super.onCompleted(transmit);
        }
		// The connection status display is refreshed after every completion, whatever its type.
		showConnectionStatus();
	}



	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			// 通信要求に対し成功したので、コマンドを実行
			executeDeviceCmd();

		} else if (transmit instanceof DeviceReader) {
			onPumpRead((DeviceReader)transmit);

		} else if (transmit instanceof DeviceWriter) {
			onPumpWrite((DeviceWriter)transmit);

		} else if (transmit instanceof DeviceVerifyer) {
			onPumpVerify((DeviceVerifyer)transmit, false);


		} else {
            super.onCompleted(transmit);
		}
		showConnectionStatus();
	}	// end method



	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError e) {
        // Only a failed status read drops the connection, stops polling and clears the current
        // device. Any error clears the keep-screen-on flag set during transfers.
        super.onErrored(transmit, e);

        if (transmit instanceof StatusReader) {
            if ( getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }

            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            setCurrentDevice(null);
        }

	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープを許可
	}   // End Method




	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int progress) {
		// Progress from any transmit is passed straight to the progress display.
		valueProgress(progress);
	}

/*
 * PumpFragmentとの添線
 */
    @Override
    public void pumpQuentityChanged(final Integer value, final int index) {
        // The chart update is posted to the main-thread handler; a null value is plotted as 0 at
        // the edited index.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pumpQuantityModel.setYWithX((null == value) ? 0 : value, index);
                // 呼び出し無いとpumpQuantityChartViewが更新されない。
                pumpQuantityChartView.invalidate();
            }
        });
	}

    @Override
    public void pumpPercentChanged(final Integer value, final int index) {
        // Posted to the main thread as with quantity, and a null percent is plotted as 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pumpPercentModel.setYWithX((null == value) ? 0 : value, index);
                // 呼び出し無いとpumpChartViewが更新されない。
                pumpPercentChartView.invalidate();
            }
        });
    }

    /* enrichment changed フラグメントからI/Fを実装 */
    @Override
    public void accelEnrichmentChanged(final Integer value, final int index) {
        // Enrichment edits follow the same path: posted to the main thread, with null plotted as
        // 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                accelEnrichmentModel.setYWithX((null == value) ? 0 : value, index);
                // 呼び出し無いとaccelEnrichmentCharViewが更新されない。
                accelEnrichmentChartView.invalidate();
            }
        });
    }


/*
 *
 *
 *
 * private methods--for Device Transmit
 *
 */
	private void onRequestConnectionRecieved() {
	    // A granted connection for a command always begins by reading the device parameters.
	    readParameters();
    }
	
		/**
	 * signal to device for condition reading. 
	 */
	private void readParameters() {
	    // Status polling stops before the parameter exchange; the progress bar and the
	    // keep-screen-on flag stay until onParametersRead.
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma, "FICON"));

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // スリープしない

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader reader = new ParameterReader(transmit, this, getConnectionSocketNo());
		// A fresh DeviceParameters object receives the values, and onParametersRead reads
		// isMapSelect from it.
		reader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");

		reader.start();
	}		/* end method */


	private void  onParametersRead(ParameterReader reader) {
	    hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープを許可
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

		// When the device reports map selection, the user picks map 0 or 1 and the dialog calls
		// onPrepared with that index; otherwise map 0 is used.
		boolean isMap = reader.getParameters().isMapSelect();
        showConnectionStatus();
        unfixScreenOrientation();
		if (isMap) {
			choiseTargetDialogFragment dialog = new choiseTargetDialogFragment();
			dialog.show(getSupportFragmentManager(), "choiseTarget");
		} else {
			onPrepared(0);
		}
	}	// end method

	private void onPrepared(int targetMap) {
		// The chosen map is stored in the model, where the progress messages below read it and the
		// transfer objects receive it with the model.
		model.setTargetMap(targetMap);

		// The pending command is cleared after dispatch, so the next completed connection request
		// only schedules status reads. A verify started on its own clears writeAfterVerifyFlg, so
		// its success is reported as a verification.
		if (cmdTargetBlutooth == 2) {
			onPreparedWriting();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 3) {
			onPreparedReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == 8) {
			writeAfterVerifyFlg = false;
			onPreparedVerifying();
			cmdTargetBlutooth = 0;
		} else {
			// With no pending command, a status read is scheduled after the timer delay.
			setReadingStatus(true);
			scheduleToReadDeviceStatus(false);
		}
	}	// end method
	
	private void onPreparedWriting() {
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
		DataManager dm = getDataManager();
		DataFile currentFile = dm.getCurrentDataFile();
		getInOutData().setTitle(currentFile.getDisplayName()); // Titleはダウンロード時のファイル名をそのまま使う
	    // A nonzero target map selects the map-1 progress message; zero selects the map-0 one.
	    int msgid = R.string.message_progress_write_to_map0;
	    if (model.getTargetMap() != 0) {
	        msgid = R.string.message_progress_write_to_map1;
	    }
		showHorizontalProgress(getString(msgid, "FICON"));

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // スリープしない
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceWriter writer = new DeviceWriter(transmit, this, getConnectionSocketNo());
		writer.setDeviceData(model);
		writer.start();
	}	// end method
	
	private void onPreparedReading() {
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());

	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }

	    int msgid = R.string.message_progress_read_from_map0;
	    if (model.getTargetMap() != 0) {
	        msgid = R.string.message_progress_read_from_map1;
	    }
		showHorizontalProgress(getString(msgid, "FICON"));

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // スリープしない
		DeviceReader reader = new DeviceReader(transmit, this, getConnectionSocketNo());
		// The reader is handed this same model. Once it completes, onReadingCompleted rebuilds the
		// grids and charts from the model's lists.
		reader.setDeviceData(model);
		Logger.v(LOG_TAG, "onPreparedReadingPump");

		reader.start();
	}	// end method

	private void onPreparedVerifying() {
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());

	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
	    int msgid = R.string.message_progress_verify_with_map0;
	    if (model.getTargetMap() != 0) {
	        msgid = R.string.message_progress_verify_with_map1;
	    }
		showHorizontalProgress(getString(msgid, "FICON"));

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // スリープしない
		DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this, getConnectionSocketNo());
		// writeAfterVerifyFlg tells the verifier whether this check follows a write.
		verifyer.setDeviceData(model, writeAfterVerifyFlg);
		Logger.v(LOG_TAG, "onPreparedVerifyingPump");

		verifyer.start();
	}	// end method


	private void onPumpRead(DeviceReader reader)
	{
		// Reading needs no handling specific to the reader; all follow-up is in
		// onReadingCompleted.
		onReadingCompleted();
	}

	private void onPumpWrite(DeviceWriter writer)
	{
		hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープを許可

		// The device's saved time from the write is stored in the data. Verification then starts
		// with writeAfterVerifyFlg set, so a completed write is always followed by a verify.
		getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
		writeAfterVerifyFlg = true;
		onPreparedVerifying();
	}

	private void onReadingCompleted() {
		Logger.v(LOG_TAG, "onReadingCompleted");
		hideProgress();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープを許可
	    // Status polling is rescheduled while the read result is saved and shown.
	    scheduleToReadDeviceStatus(false);

		DataManager dm = getDataManager();
		try {
			// The data is stored under the title read from the device. If that name cannot be set,
			// an error is shown, but saving still goes on.
			dm.setCurrentDataName(getInOutData().getTitle());
		}
		catch (IOException e) {
			error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
		}
		saveData();
		DataFile currentFile = dm.getCurrentDataFile();
		if (currentFile.getDisplayName() != null && currentFile.getDisplayName().length() > 0) {
			// Here the bar title joins the file name and the screen title, unlike loadData, which
			// shows the name alone.
			setBarTitle(currentFile.getDisplayName() + " - " + getString(R.string.title_accel_enrichment));
		} else {
			setBarTitle(getString(R.string.title_accel_enrichment));
		}

		// New adapters and chart models are made from the model's lists, so the views drop their
		// old values. Only attaching them to views is posted to the main thread.
		final PumpQuantityAdapter qadapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
		final PumpPercentAdapter padapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
		final PumpQuantityModel qmodel = new PumpQuantityModel(model.getQuantities(), (BaseApplication)getApplication());
		final PumpPercentModel pmodel = new PumpPercentModel(model.getPercentDatas(), (BaseApplication)getApplication());

        final AccelEnrichmentAdapter iadapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
        final AccelEnrichmentModel imodel = new AccelEnrichmentModel(model.getEnrichments(), (BaseApplication)getApplication());

        // really clear and display
        final AccelEnrichmentSettingActivity activity = this;
        handler.post(new Runnable() {
			@Override
			public void run() {
				pumpQuantityChartView.setModel(qmodel);
				pumpPercentChartView.setModel(pmodel);
				pumpQuantityChartView.invalidate();
				pumpPercentChartView.invalidate();

				GridView qv = findViewById(R.id.pumpQuantityGridView);
				qv.setAdapter(qadapter);
				GridView pv = findViewById(R.id.pumpPercnetGridView);
				pv.setAdapter(padapter);
				padapter.setOnValueChanged(activity);
				qadapter.setOnValueChanged(activity);

				setSwitchOn(model.isSwitchOn());
				setPumpTime(model.getTime());

                accelEnrichmentChartView.setModel(imodel);
                accelEnrichmentChartView.invalidate();

                GridView iv = findViewById(R.id.accelEnrichmentGridView);
                iv.setAdapter(iadapter);
                iadapter.setOnValueChanged(activity);

                setEnrichOn(model.isEnrichOn());

            }
		});

        // Screen orientation is released when the user dismisses the completion notice.
        notice(getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                }
        );
	}

	private void onPumpVerify(DeviceVerifyer verifyer, boolean success)
	{
		// Whatever the outcome, progress ends, sleep is allowed again and a status read is
		// rescheduled. The notice then reports a completed write, a completed verify or a verify
		// error, and dismissing it releases the screen orientation.
		hideProgress();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープを許可
	    scheduleToReadDeviceStatus(false);

		if (success) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {
                String msg = getString(R.string.message_notice_write_completed);
                notice(msg,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                unfixScreenOrientation();
                            }
                        }
                );
			} else {
                String msg = getString(R.string.message_notice_verify_completed_enigma, "FICON");
                notice(msg,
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
            notice(getString(R.string.message_error_verify_enigma, "FICON"),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            unfixScreenOrientation();
                        }
                    }
            );
		}	// end if
	}	// end method



	/**
	 * Sets the grid's column count and a fixed height, so every row is laid out inside the outer
	 * scroll view rather than scrolling on its own.
	 */
	private void layoutGridView(GridView gridView, PumpAdapter adapter) {
        ScrollView scrollView = findViewById(R.id.pumpSettingScrollView);
		int height = scrollView.getHeight();
		int width = scrollView.getWidth();
		Logger.v(LOG_TAG, "scrollView height/width = " + height + "/" + width);

		int itemWidth = adapter.getWidth();
		int itemHeight = adapter.getHeight();
		int hmargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_HOR_MARGIN, this);
		int vmargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_VER_MARGIN, this);

		// Example: a scroll view 1080 px wide with cells 200 px wide and 5 dp margins at 2 px per
		// dp gives 1080 / (200 + 20) = 4 columns.
		int columnCount = Math.max(1, width / (itemWidth + hmargin * 2));
		int itemCount = adapter.getCount();

		gridView.setNumColumns(columnCount);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)gridView.getLayoutParams();

		// Rows are itemCount / columnCount rounded up, each row adds the item height plus both
		// vertical margins, and 40 px extra is added. Example: 10 items, 3 columns -> 4 rows. A
		// scroll view narrower than one item gives one column.
		lp.height = ((itemCount / columnCount) + ((itemCount % columnCount) > 0 ? 1 : 0))
                * (itemHeight + vmargin * 2) + 40;
		gridView.setLayoutParams(lp);
	}	// End Method
	
	
	/**
	 * Gives a chart a height from its current width. The chart counts as landscape only when wider
	 * than tall, so a square counts as portrait, and the width is capped at MAX_CHART_VIEW_WIDTH
	 * dp.
	 */
	private void layoutSurfaceView(View view) {
		int height = view.getHeight();
		int width = view.getWidth();
		Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);
		boolean isLandscape = (width > height) ? true : false;
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
		if (isLandscape) {
			// Example: landscape at 3 px per dp and 2400 px wide is 800 dp, which is over 500, so
			// the width becomes 1500 px and the height 750 px; at or below the cap, the width is
			// left as laid out.
			if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
				lp.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				lp.height = (int)(lp.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			} else {
				lp.height = (int)(width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			}
		} else {
			// Example: portrait at 3 px per dp and 1080 px wide is 360 dp, under the cap, so the
			// width stays and the height becomes 810 px.
			if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
				lp.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				lp.height = (int)(lp.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			} else {
				lp.height = (int)(width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			}
		}
		view.setLayoutParams(lp);
	}	// End Method



    /**
     * Keeps the on and off boxes opposite. Checking on while off is checked unchecks off; that
     * fires this method again for off, which finds on already opposite and stops. In either case
     * the model follows the on box.
     */
    private void onChangePumpSwitch(CheckBox checkBox, boolean isChecked) {
        CheckBox onCheck = findViewById(R.id.pumpOnCheckBox);
        CheckBox offCheck = findViewById(R.id.pumpOffCheckBox);

        if (checkBox == onCheck) {
            if (offCheck.isChecked() == isChecked) {
                offCheck.setChecked(!isChecked);
            }
        } else {
            if (onCheck.isChecked() == isChecked) {
                onCheck.setChecked(!isChecked);
            }
        }
        model.setSwitchOn(isSwitchOn());
    }

    /**
     * Applies the same mutual exclusion as onChangePumpSwitch to the enrichment switch; the
     * model's enrich flag follows the on box.
     */
    private void onChangeEnrichSwitch(CheckBox checkBox, boolean isChecked) {
        CheckBox onCheck = findViewById(R.id.enrichOnCheckBox);
        CheckBox offCheck = findViewById(R.id.enrichOffCheckBox);

        if (checkBox == onCheck) {
            if (offCheck.isChecked() == isChecked) {
                offCheck.setChecked(!isChecked);
            }
        } else {
            if (onCheck.isChecked() == isChecked) {
                onCheck.setChecked(!isChecked);
            }
        }
        model.setEnrichOn(isEnrichOn());
    }

    /**
     * The spinner argument is not read; the value comes from getPumpTime.
     */
    private void onSelectPumpTime(Spinner spinner) {
        model.setTime(getPumpTime());
     }



    /**
     * The switch state is read from the on box alone, with the off box as its mirror.
     */
    private boolean isSwitchOn() {
        return ((CheckBox)findViewById(R.id.pumpOnCheckBox)).isChecked();
    }

    /**
     * When this changes the on box, onChangePumpSwitch fires, sets the off box to match and writes
     * the model.
     */
    private void setSwitchOn(boolean value) {
        ((CheckBox)findViewById(R.id.pumpOnCheckBox)).setChecked(value);
    }

    private boolean isEnrichOn() {
        return ((CheckBox)findViewById(R.id.enrichOnCheckBox)).isChecked();
    }

    /**
     * When this changes the enrichment on box, onChangeEnrichSwitch fires and updates the off box
     * and the model.
     */
    private void setEnrichOn(boolean value) {
        ((CheckBox)findViewById(R.id.enrichOnCheckBox)).setChecked(value);
    }

    /**
     * Each call cancels the previous Timer and replaces the field with a new one. The task runs on
     * the timer thread, not the main thread.
     */
    private void scheduleToReadDeviceStatus(boolean immediately) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

        if (timer != null) {
            timer.cancel();
        }
        // The task runs once on a non-daemon timer thread: after 0 ms when immediately is true,
        // and after TIMER_PERIOD otherwise.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, (immediately) ? 0 : TIMER_PERIOD);
    }


    /**
     * Converts the selected entry from seconds to whole milliseconds with rounding: 1.5 becomes
     * 1500, and a float stored slightly off 0.1 still becomes 100.
     */
    private int getPumpTime() {
		double value = (float)(((Spinner) findViewById(R.id.pumpTimeSpinner)).getSelectedItem());
		return Integer.valueOf((int)Math.round(value * 1000.0));
	}

	/**
	 * Starts at the default entry, then selects the last entry whose milliseconds are not above
	 * value. With entries 100, 200 and 300 ms and value 250, the loop selects index 0, then 1, and
	 * ends at 1; a value below every entry keeps the default.
	 */
	private void setPumpTime(int value) {
		Spinner spinner = findViewById(R.id.pumpTimeSpinner);
		spinner.setSelection(AccelEnrichmentData.getDefaultPumpTimeIndex());
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (value >= (int)((double)(float)spinner.getAdapter().getItem(i) * 1000.0)) {
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * Spinner items are the entries in seconds, each entry divided by 1000, so 1500 becomes 1.5.
	 */
	private void initPumpTime() {
		int[] entries = AccelEnrichmentData.getPumpTimeEntries();
		Float[] items = new Float[entries.length];
		for (int i = 0; i < entries.length; i++) {
			items[i] = (float)((double)(float)entries[i] / 1000.0);
		}
		ArrayAdapter<Float> aa = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, items);
		Spinner spinner = findViewById(R.id.pumpTimeSpinner);
		spinner.setAdapter(aa);
		spinner.setSelection(AccelEnrichmentData.getDefaultPumpTimeIndex());
	}

    @Override
    public void onScrollChanged(ObservableScrollView observableScrollView, int l, int t, int oldl, int oldt) {
        // Only logs the chart positions and the scroll offset; nothing is moved.
        Logger.v(LOG_TAG, "chartView top/bottom = " + pumpQuantityChartView.getTop() + "/" + accelEnrichmentChartView.getBottom());
        Logger.v(LOG_TAG, "scroll to  = " + t);
    }

    /**
     * A failed template copy is told to the user; the data is then not initialised.
     */
    protected void doInitTemplateData(String templateName) {
		DataManager dm = getDataManager();
		try {
			// Any failure while copying the template shows a read error, and the data is left as
			// it was.
			dm.copyDataFromExtract("template", templateName);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return;
		}
        doInitData();
		// The comment is set after doInitData, which clears it, so the template note is kept.
		getInOutData().setComment("Original from " + templateName);
    }



	/* パラメタ部分 エニグマ・FICON対応処理。 FICON/Enigmaによる差分 */

    @Override
    protected int getDeviceReadCMD() {
        // The read, write and verify codes returned here are the values that executeDeviceCmd and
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
	 * Template picker. The list travels in the fragment arguments, so it is available again if the
	 * dialog is recreated.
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
			final String[] templateList = getArguments().getStringArray("list");
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_template_selection)
					.setItems(templateList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (templateList != null) {
								String fileName = templateList[which];
								if (fileName != null) {
									((AccelEnrichmentSettingActivity)getActivity()).doInitTemplateData(fileName);
								}
							}
							// The dialog is dismissed after any tap, even when no template name
							// could be taken.
							selectTemplateDialogFragment.this.dismiss();
						}
					})
					.create();
		}

		/**
		 * Cancelling the picker schedules a status read after the usual delay.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
		    ((AccelEnrichmentSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
		}
		
	}	// inner class
	
	
	/**
	 * Asks which of two maps the pending command targets and passes the tapped index, 0 or 1, to
	 * onPrepared.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String[] targetItems = new String[]{getString(R.string.action_map0), getString(R.string.action_map1)};
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.action_choice)
					.setItems(targetItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								((AccelEnrichmentSettingActivity)getActivity()).onPrepared(which);
							dismiss();
						}
					})
					.create();
		}
		
	}	// inner class


}	// End Class
