/*
 * Shows an engine-temperature fuel-adjust table as an editable grid beside a line chart, and
 * reads, writes and verifies that table on a device over a Bluetooth socket. One model object
 * backs the grid, the chart, the saved header fields and every device transfer, so an edit in the
 * grid is the same data that a later write sends. A device command begins when a connection
 * request completes: the device parameters are read, the user may pick map 0 or map 1, and
 * onPrepared starts the reader, writer or verifier chosen by the pending command code. Each write
 * is followed at once by a verify. A single Timer field schedules one-shot status reads, and every
 * transfer start and onPause cancels it first.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.widget.EngineTempFuelAdjustAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the scroll listener for the correction scroll view, as the value-change listener for
 * each grid adapter it builds, and as the callback for every device transfer it starts, routing
 * each finished transfer by its concrete type.
 */
public class EngineTempFuelAdjustActivity extends AbstractActivity
implements ObservableScrollView.ScrollViewListener, EngineTempFuelAdjustAdapter.OnValueChanged, DeviceTransmitCallback 
{
    private static final String LOG_TAG = "EngineTempFuelAdjustActivity";
    public static final String SRC_ACTIVITY = "SrcActivity";
    /**
     * Chart height is width times this ratio in portrait, so a 400 px wide chart gets 300 px of
     * height.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 3.0f/4.0f;
    /**
     * Landscape ratio: a 1000 px wide chart gets 500 px of height.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 1.0f/2.0f;
    /**
     * Compared against the chart width after conversion to dp, and converted back to px when the
     * width is capped.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 500;
    
    /**
     * Delay in milliseconds before a scheduled status read runs when it is not requested
     * immediately.
     */
    private static final int TIMER_PERIOD = 5000;
    /**
     * The horizontal and vertical margins are in dp and are applied on both sides of each grid
     * cell, so each cell takes twice the converted margin in each direction.
     */
    private static final int SETTING_EDIT_HOR_MARGIN = 5;
    private static final int SETTING_EDIT_VER_MARGIN = 5;

    /**
     * Holds the table; it is also returned as the InOutData, handed to the chart, and given to the
     * reader, writer and verifier, so all of them share one copy.
     */
    private EngineTempFuelAdjustModel model;
    private LineChartView chartView;

    /**
     * The status-poll timer; null when nothing is scheduled, and cancelled and cleared before any
     * transfer begins.
     */
    Timer timer;
    /**
     * Bound to the main looper so that work from non-UI threads can touch views.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to true by onWrite just before the verify that follows a write, and to false when verify
     * is picked from the menu; the verifier receives it, and onVerify uses it to pick the
     * completion notice.
     */
    private boolean writeAfterVerifyFlg = false;
    /**
     * Cleared on each resume so that the grid and chart are sized again on the next gain of window
     * focus.
     */
    private boolean isLayouted = false;
    
    /**
     * Runs after the base load and fills in the header fields of the model, since getInOutData
     * returns it.
     */
    @Override
    protected void loadData() {
        super.loadData();
        
        DataFile dataFile = getDataManager().getCurrentDataFile();

        InOutData inOutData = getInOutData();
        inOutData.setApplicationName(getApplicationName());
        String ver = inOutData.getVersion();
        String modelName = inOutData.getModelName();
        // Only null or empty fields are replaced, so a file that already has a version keeps it,
        // while one with "" gets the current data version.
        if (ver == null || ver.equals("")) {
            inOutData.setVersion(getDataVersion());
        }
        if (modelName == null || modelName.equals("")) {
            inOutData.setModelName(getDataModelName());
        }

        // The bar title is the file's display name when it has one, otherwise the fixed screen
        // title.
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            setBarTitle(dataFile.getDisplayName());
        } else {
            setBarTitle(getString(R.string.title_engine_temp_fuel_adjust));
        }
    }

    /**
     * All correction items, including any added by the base class, are shown as actions; only the
     * item with the engine-temp fuel-adjust map id is disabled, and the rest keep whatever enabled
     * state the base class gave them.
     */
    @Override
    protected void addCorrectionMenuItem(SubMenu subMenu) {
        super.addCorrectionMenuItem(subMenu);

        int correctionMenuNum = subMenu.size();

        // 補正メニューに対するの設定
        for (int i = 0; i < correctionMenuNum; i++) {
            MenuItem menuItem = subMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // 補正メニューのアイテムをグレーアウト
            if (menuItem.getItemId() == R.id.action_engine_temp_fuel_adjust_map) {
                menuItem.setEnabled(false);
            }
        }
    }
    
    @Override
    protected void addOptionMenuItem(SubMenu subMenu) {
        super.addOptionMenuItem(subMenu);

        // All items go into group 1, and the third argument is the order value, so the four data
        // items take orders 1 to 4.
        subMenu.add(1, R.id.action_detail, 1, "detail");
        subMenu.add(1, R.id.action_datalist, 2, "datalist");
        subMenu.add(1, R.id.action_save_data, 3, "savedata");
        subMenu.add(1, R.id.action_init_data, 4, "initdata");
        
        // デバイス連携系メニューの表示順設定
        subMenu.add(1, R.id.action_connect_device, 13, "device_list");
        // Added in a different sequence from their orders; the order values read 10, write 11,
        // verify 12, connect 13 and disconnect 14 decide how they sort.
        subMenu.add(1, R.id.action_write, 11, "write");
        subMenu.add(1, R.id.action_read, 10, "read");
        subMenu.add(1, R.id.action_verify, 12, "verify");
        subMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
        
        // The loop covers every item in the submenu, including any the base class added; those
        // fall to the default case and only have their show-as-action flag changed.
        int num = subMenu.size();
        for (int i = 0; i < num; i++) {
            MenuItem menuItem = subMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (menuItem.getItemId()) {
            case R.id.action_detail:
                menuItem.setTitle(R.string.action_detail);
                menuItem.setEnabled(true);
                break;
            case R.id.action_datalist:
                menuItem.setTitle(R.string.action_datalist_engine_temp_fuel_adjust);
                menuItem.setEnabled(true);
                break;
            case R.id.action_save_data:
                menuItem.setTitle(getString(R.string.action_save_data_engine_temp_fuel_adjust));
                menuItem.setEnabled(true);
                break;
            case R.id.action_init_data: {
                    // The title matches the branch initData will take: template selection when
                    // templates exist, plain reset otherwise.
                    int titleId = hasTemplate() ?
                            R.string.action_template_data_engine_temp_fuel_adjust :
                            R.string.action_init_data_engine_temp_fuel_adjust;
                    menuItem.setTitle(titleId);
                    menuItem.setEnabled(true);
                }
                break;
            case R.id.action_read:
                // The string resource is a format string; the literal is passed in as its
                // argument.
                menuItem.setTitle(getString(R.string.action_read_engine_temp_fuel_adjust, "FICON"));
                menuItem.setEnabled(true);
                break;
            case R.id.action_write:
                menuItem.setTitle(getString(R.string.action_write_engine_temp_fuel_adjust, "FICON"));
                menuItem.setEnabled(true);
                break;
            case R.id.action_verify:
                menuItem.setTitle(getString(R.string.action_verify_engine_temp_fuel_adjust, "FICON"));
                menuItem.setEnabled(true);
                break;
            case R.id.action_connect_device:
                menuItem.setTitle(getString(R.string.action_connect_enigma, "FICON"));
                menuItem.setEnabled(true);
                break;
            case R.id.action_disconnect_device:
                menuItem.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
                menuItem.setEnabled(true);
                break;
            default:
                break;
            }
        }

    }

    /**
     * With templates, a picker lists the names from the "template" extract and loads the chosen
     * one through doInitTemplateData; without them, the reset runs only after OK, and Cancel does
     * nothing.
     */
    @Override
    protected void initData() {
        BaseApplication app = (BaseApplication)getApplication();
        if(app.hasTemplate()) {
            DialogFragment templateSelectDialog = selectTemplateDialogFragment.newInstance(getDataManager().extractList("template"));
            templateSelectDialog.show(getSupportFragmentManager(), "templateSelect");
        }
        else {
            String message = getString(R.string.message_confirm_init_data);
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_confirm_delete)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.action_ok),
                    new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doInitData();
                }
            })
            .setNegativeButton(getString(R.string.action_cancel), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
        }
    }
    

    @Override
    protected DataManager getDataManager() {
        // A new manager is built on each call, so callers hold no shared manager state between
        // calls.
        return new EngineTempFuelAdjustDataManager(this, (BaseApplication)getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        // The model itself is the InOutData, so title, comment and saved time set here are part of
        // the data sent to the device and saved.
        return model;
    }

    /**
     * Called when a connection request completes. It returns with no action unless the connection
     * is open.
     */
    @Override
    protected void executeDeviceCmd() {
    
        if(getBluetoothConnection()==null || !getBluetoothConnection().isOpened()){
            return;
        }
        
        // The codes are the write (2), read (3) and verify (8) values returned by the
        // getDevice…CMD methods; these start a parameter read, while any other code falls back to
        // status polling after the timer delay.
        if( cmdTargetBlutooth == 2
         || cmdTargetBlutooth == 3
         || cmdTargetBlutooth == 8)
        {
            onRequestConnectionRecieved();
        } else {
            setReadingStatus(true);
            scheduleToReadDeviceStatus(false);
        }
    }
    
    
    /**
     * The write begins only from the Continue button; Cancel leaves the device and timer
     * untouched.
     */
    @Override
    protected void beforeStartToWriteDataToDevice()
    {
        String message = getString(R.string.message_confirm_write_data, "FICON");
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_write)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
                new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startToWriteDataToDevice();
            }
        })
        .setNegativeButton(getString(R.string.action_cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
    }

    
    @Override
    protected void startToWriteDataToDevice() 
    {
        // The status timer is stopped before the transfer so that a pending status read cannot run
        // during it.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        super.startToWriteDataToDevice();
    }

    
    /**
     * Same confirm-then-start pattern as the write, for reading the table from the device.
     */
    @Override
    protected void beforeStartToReadDataFromDevice()
    {
        String message = getString(R.string.message_confirm_read_adjust, "FICON");
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_read)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
                new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startToReadDataFromDevice();
            }
        })
        .setNegativeButton(getString(R.string.action_cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
    }

    
    
    @Override
    protected void startToReadDataFromDevice() {
        // Cancels any pending status read before the base class starts the read.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        super.startToReadDataFromDevice();
    }


    @Override
    protected void startToVerifyDataFromDevice() {
        // Same cancellation before verifying, so polling and the verify do not overlap.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        super.startToVerifyDataFromDevice();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must exist before onResume, because loadData and the adapter both use it
        // through getInOutData and getCollections.
        model = new EngineTempFuelAdjustModel(getApplicationContext(), (BaseApplication)getApplication());
        setContentView(R.layout.correction);

        getSupportActionBar().setTitle(R.string.title_engine_temp_fuel_adjust);

        ObservableScrollView scrollView = findViewById(R.id.correctionScrollView);
        scrollView.setOnScrollViewListener(this);

        chartView = findViewById(R.id.correctionChartView);
        chartView.setModel(model);
        // The chart's font and axis-note sizes are 16 dp converted to pixels for this display.
        chartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        chartView.setXAxisNote(getString(R.string.note_chart_engine_temp));
        chartView.setYAxisNote(getString(R.string.note_chart_fuel_adjust));
        chartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

        TextView textView = findViewById(R.id.correctionQuantityTitle);
        textView.setText(R.string.name_engine_temp_fuel_adjust);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces onWindowFocusChanged to size the grid and chart again, since the adapter is
        // replaced below.
        isLayouted = false;

        // With an open connection, device status is read straight away on resume.
        if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()){
            readStatusFromDevice();
        }

        // Loading comes before the adapter is built, so the grid is bound to the collections of
        // the data just loaded.
        loadData();

        GridView gridView = findViewById(R.id.correctionGridView);
        EngineTempFuelAdjustAdapter adapter = new EngineTempFuelAdjustAdapter(this,
                                        R.layout.edit_dwell, model.getCollections());
        adapter.setOnValueChanged(this);
        gridView.setAdapter(adapter);

    }

    @Override
    public void onPause() {
        // Saves first, then stops polling and clears the pending command to 0; a later
        // executeDeviceCmd or onPrepared then takes the status-polling path instead of starting a
        // transfer.
        saveData();
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        cmdTargetBlutooth = 0;
        hideProgress();
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The model-selection result code triggers a data reset whatever the request code was;
        // every other result goes to the base class.
        if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
            doInitData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override   
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getWidth and getHeight are 0 until a view has been laid out, so sizing waits for focus
        // and runs only once per resume.
        if(hasFocus && !isLayouted){
            GridView gridView = findViewById(R.id.correctionGridView);
            EngineTempFuelAdjustAdapter adapter = (EngineTempFuelAdjustAdapter)gridView.getAdapter();
            layoutGridView(gridView, adapter);
            layoutSurfaceView(chartView);
            isLayouted = true;
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView sv, int l, int t, int oldl, int oldt) {

        // Only logs the chart position and scroll offset; scrolling changes nothing else.
        Logger.v(LOG_TAG, "chartView top/bottom = " + chartView.getTop() + "/" + chartView.getBottom());

        Logger.v(LOG_TAG, "scroll to  = " + t);

    }


    /**
     * targetMap is 0 or 1 from the map dialog, or 0 when the device has no map selection. It is
     * stored before dispatching because each transfer start reads it to pick its progress message.
     */
    private void onPrepared(int targetMap) {

        model.setTargetMap(targetMap);

        if (cmdTargetBlutooth == 2) {
             onPreparedWriting();
            
            // Clearing the code after starting means a later connection completion does not repeat
            // the same transfer.
            cmdTargetBlutooth = 0;
            
        } else if (cmdTargetBlutooth == 3){
            
            onPreparedReading();
            
            cmdTargetBlutooth = 0;
            
        } else if (cmdTargetBlutooth == 8){
            
            writeAfterVerifyFlg = false; // from verify item menu , do only verify.
            onPreparedVerifying();
            
            cmdTargetBlutooth = 0;
            
        } else {
            // No pending command: fall back to status polling after the timer delay.
            setReadingStatus(true);
            scheduleToReadDeviceStatus(false);
        }
    }


    /**
     * Sizes the grid to hold every cell without inner scrolling. Example: scroll width 1080 px,
     * item width 300 px and a 15 px margin give 1080 / 330 = 3 columns; 13 items then need 5 rows.
     */
    private void layoutGridView(GridView gridView, EngineTempFuelAdjustAdapter adapter) {
        ScrollView scrollView = findViewById(R.id.correctionScrollView);

        int scHeight = scrollView.getHeight();
        int scWidth = scrollView.getWidth();
        Logger.v(LOG_TAG, "scrollView height/width = " + scHeight + "/" + scWidth);

        int itemWidth = adapter.getWidth();
        // 12 px are added to the adapter's item height before the row height is computed.
        int itemHeight = adapter.getHeight() + 4*3;

        int hmargin = DeviceUtils.dpiToPx(SETTING_EDIT_HOR_MARGIN, this);
        int vmargin = DeviceUtils.dpiToPx(SETTING_EDIT_VER_MARGIN, this);

        // Math.max keeps at least one column when the view is narrower than one cell, which also
        // keeps the row division below from dividing by zero.
        int numCols = Math.max(1, scWidth / (itemWidth + hmargin * 2));
        int totalCount = adapter.getCount();

        // ここでカラム数を算出する。
        gridView.setNumColumns(numCols);

        // スクロール領域の高さを算出する。
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)gridView.getLayoutParams();
        // Ceiling division: 13 items in 3 columns give 4 + 1 = 5 rows, and 12 items give exactly
        // 4.
        int numRows = totalCount/numCols + (totalCount%numCols > 0 ? 1 : 0);
        // With item height 100 + 12 and a 15 px margin, 5 rows give 5 × (112 + 30) + 10 = 720 px.
        lParams.height = numRows * (itemHeight + vmargin * 2) + 10;
        gridView.setLayoutParams(lParams);
    }

    private void layoutSurfaceView(View chartView) {
        int height = chartView.getHeight();
        int width = chartView.getWidth();
        Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);
        // Treated as landscape when wider than tall, which picks the 1/2 ratio; otherwise the 3/4
        // ratio is used.
        boolean layoutToWidth = (width > height);

        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)chartView.getLayoutParams();
        if (layoutToWidth) {
            int dWidth = DeviceUtils.pxTpDpi(width, this);
            // Example: 1800 px at a density that gives 600 dp exceeds 500 dp, so the width is set
            // back to the px value of 500 dp and the height is half of that.
            if (dWidth > MAX_CHART_VIEW_WIDTH) {
                lParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                lParams.height = (int)(lParams.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            } else {
                // column scroll view width さいずでやる
                lParams.height = (int)(width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
        } else {
            // Below the cap only the height changes: a 900 px wide portrait chart gets 675 px.
            if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
                lParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                lParams.height = (int)(lParams.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            } else {
                lParams.height = (int)(width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
        }
        chartView.setLayoutParams(lParams);
    }

    @Override
    public void valueChanged(final Integer value, final int position) {
        // ここで呼ばれるスレッドが UIスレッドじゃないので、handler で メインへひきあげてます。
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cleared field arrives as null and is stored as 0.
                model.setYWithX(value == null ? 0 : value, position);
                chartView.invalidate();
            }
        });
    }


    /**
     * Routes a finished transfer: a connection request starts the pending command, a writer goes
     * on to verify, a verifier reports success, and a parameter reader leads to map choice; every
     * branch ends with the connection status refreshed.
     */
    @Override
    public void onCompleted(AbstractDeviceTransmit deviceTransmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(deviceTransmit);

        if (deviceTransmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if (deviceTransmit instanceof DeviceReader) {
            onRead((DeviceReader)deviceTransmit);
        } else if (deviceTransmit instanceof DeviceWriter) {
            onWrite((DeviceWriter)deviceTransmit);
        } else if (deviceTransmit instanceof DeviceVerifyer) {
            onVerify((DeviceVerifyer)deviceTransmit, true);
        } else if (deviceTransmit instanceof ParameterReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();
            onParametersRead((ParameterReader)deviceTransmit);
            if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()){
                isPaused();
            }
            
        } else {
            super.onCompleted(deviceTransmit);
        }

        showConnectionStatus();
    }


    /**
     * Same routing for a transfer that ended incomplete, except that the verifier branch reports a
     * failed verify and there is no parameter-reader branch.
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit deviceTransmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(deviceTransmit);

        if (deviceTransmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if (deviceTransmit instanceof DeviceReader) {
            onRead((DeviceReader)deviceTransmit);
        } else if (deviceTransmit instanceof DeviceWriter) {
            onWrite((DeviceWriter)deviceTransmit);
        } else if (deviceTransmit instanceof DeviceVerifyer) {
            onVerify((DeviceVerifyer)deviceTransmit, false);
        }else {
            super.onCompleted(deviceTransmit);
        }

        showConnectionStatus();
    }

    @Override
    public void onErrored(AbstractDeviceTransmit deviceTransmit, DeviceTransmitError error) {
        super.onErrored(deviceTransmit, error);

        // A failed status read drops the connection and the current device. The timer is cancelled
        // and cleared, so no new poll is chained from it.
        if (deviceTransmit instanceof StatusReader) {
             
            if(getBluetoothConnection()!=null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }
            
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            setCurrentDevice(null);
        }
        // Read, write, verify and parameter reads all set the keep-screen-on flag when they start,
        // so it is cleared for any failed transfer.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    

    @Override
    public void onStatus(AbstractDeviceTransmit deviceTransmit, int status) {
        // Transfer progress values go straight to the progress display.
        valueProgress(status);
    }


    /**
     * A completed connection request for a transfer command always begins with reading the device
     * parameters.
     */
    private void onRequestConnectionRecieved(){
        readParameters();
    }

    /**
     * Ends the parameter read. A device that reports map selection gets the map 0/map 1 dialog,
     * whose choice index is passed to onPrepared; otherwise map 0 is used directly.
     */
    private void onParametersRead(ParameterReader parameterReader){

        hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

        Boolean m0m1mapFlag =  parameterReader.getParameters().isMapSelect();
        showConnectionStatus();
        unfixScreenOrientation();
        if(m0m1mapFlag){
            DialogFragment choiseTargetDialog = new choiseTargetDialogFragment();
            choiseTargetDialog.show(getSupportFragmentManager(), "choiseTarget");
        }  else {
            onPrepared(0);
        }
    }


    /**
     * Stops polling, shows progress and keeps the screen on while the parameters are read into a
     * fresh DeviceParameters; the result comes back through onCompleted.
     */
    private void readParameters() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        showHorizontalProgress(getString(R.string.message_progress_confirm_enigma, "FICON"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        ParameterReader parameterReader = new ParameterReader(transmit, this, getConnectionSocketNo());
        parameterReader.setParameters(new DeviceParameters());
        Logger.v(LOG_TAG, "onComplete - ParameterReader start");
        parameterReader.start();
    }
    
    /**
     * Copies the data file's display name into the model title before the writer is handed the
     * model, so the title is part of what gets written. Completion goes to onWrite.
     */
    private void onPreparedWriting(){
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }

        DataFile currentDataFile = getDataManager().getCurrentDataFile();
        getInOutData().setTitle(currentDataFile.getDisplayName());

        // The progress text names map 0 when the target is 0 and map 1 otherwise.
        showHorizontalProgress(getString(
            (model.getTargetMap() == 0) ? R.string.message_progress_write_to_map0 : R.string.message_progress_write_to_map1,
            "FICON"
        ));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        DeviceWriter deviceWriter = new DeviceWriter(transmit, this, getConnectionSocketNo());
        deviceWriter.setDeviceData(model);
        deviceWriter.start();
    }

    /**
     * The reader fills the model in place; completion arrives through onRead and ends in
     * onReadingCompleted.
     */
    private void onPreparedReading(){
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        showHorizontalProgress(getString(
                (model.getTargetMap() == 0) ? R.string.message_progress_read_from_map0 : R.string.message_progress_read_from_map1,
                "FICON"
        ));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceReader deviceReader = new DeviceReader(transmit, this, getConnectionSocketNo());
        deviceReader.setDeviceData(model);
        Logger.v(LOG_TAG, "onPreparedReading");
        deviceReader.start();
    }

    /**
     * Used both for menu verifies and after each write; the flag tells the verifier which case it
     * is.
     */
    private void onPreparedVerifying() {
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        showHorizontalProgress(getString(model.getTargetMap() == 0 ? R.string.message_progress_verify_with_map0
                        : R.string.message_progress_verify_with_map1, "FICON"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceVerifyer deviceVerifyer = new DeviceVerifyer(transmit, this, getConnectionSocketNo());
        deviceVerifyer.setDeviceData(model, writeAfterVerifyFlg);
        Logger.v(LOG_TAG, "onPreparedVerifying");
        deviceVerifyer.start();
    }



    private void onRead(DeviceReader deviceReader) {
        onReadingCompleted();
    }

    /**
     * Stores the device's saved time in the data, then starts a verify at once; the write's final
     * notice comes from onVerify, not from here.
     */
    private void onWrite(DeviceWriter deviceWriter){

        hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getInOutData().setSavedTime(deviceWriter.getDaticeData().getDeviceSavedTime());

        writeAfterVerifyFlg = true;
        onPreparedVerifying();
    }


    /**
     * After a read, polling is rescheduled, the current data is renamed to the title read from the
     * device, saved, reloaded, and shown again in a new grid and chart.
     */
    private void onReadingCompleted()
    {
        Logger.v(LOG_TAG, "onReadingCompleted");

        hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleToReadDeviceStatus(false);

        DataManager dataManager = getDataManager();
        // Naming the current data after the title read from the device may fail. The user is told,
        // and the data is still saved under the current name and shown.
        try {
            dataManager.setCurrentDataName(getInOutData().getTitle());
        } catch (IOException e) {
            error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
        }
        saveData();

        DataFile dataFile = dataManager.getCurrentDataFile();
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_injection_delay));
        } else {
            setBarTitle(getString(R.string.title_injection_delay));
        }

        loadData();

        // Built from the reloaded model collections, but attached on the main thread inside the
        // posted task.
        final EngineTempFuelAdjustAdapter adapter = new EngineTempFuelAdjustAdapter(this, R.layout.edit_dwell, model.getCollections());
        // Kept for the Runnable, where this would mean the Runnable and not the activity.
        final EngineTempFuelAdjustActivity activity = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                chartView.setModel(model);
                chartView.invalidate();
                ((GridView)(findViewById(R.id.correctionGridView))).setAdapter(adapter);
                adapter.setOnValueChanged(activity);
            }
        });

        notice(getString(R.string.message_notice_read_completed), new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Orientation is released only when the user dismisses the notice.
                unfixScreenOrientation();
            }
        });

    }


    /**
     * completed is true from onCompleted and false from onInCompleted. Each of the three notices
     * releases the screen orientation when dismissed, and polling is rescheduled in every case.
     */
    private void onVerify(DeviceVerifyer deviceVerifyer, boolean completed){
        hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleToReadDeviceStatus(false);
        if(completed) {
            Logger.v(LOG_TAG, "onCompleted verifying from device.");
            if(writeAfterVerifyFlg) {
                notice(getString(R.string.message_notice_write_completed), new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            }else{
                String messageNotice = getString(R.string.message_notice_verify_completed_enigma, "FICON");
                notice(messageNotice, new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            }
        } else {
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");
            String message = getString(R.string.message_error_verify_enigma, "FICON");
            notice(message, new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    unfixScreenOrientation();
                }
            });
        }
    }


    /**
     * Every caller in this class passes false, so the read runs after TIMER_PERIOD. The task runs
     * on the Timer's own thread, not the main thread.
     */
    private void scheduleToReadDeviceStatus(boolean immediately)
    {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // This is a one-shot, non-daemon Timer that reads the status once, after 0 ms or
        // TIMER_PERIOD (5000 ms). The old timer is cancelled before the field is overwritten. Every
        // transfer start cancels the current timer first, so a status read does not interleave
        // with a transfer.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, immediately ? 0 : TIMER_PERIOD);
    }


    /**
     * The name list is stored in the fragment arguments, so it is still there if the fragment is
     * recreated. The host activity must be this class because of the cast in the click handler.
     */
    public static class selectTemplateDialogFragment extends DialogFragment{
        
        public static selectTemplateDialogFragment newInstance(String[] templateList){
            selectTemplateDialogFragment fragment = new selectTemplateDialogFragment();
            Bundle args = new Bundle();
            args.putStringArray("list", templateList);
            fragment.setArguments(args);
            return fragment;
        }
        

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] templateList = getArguments().getStringArray("list");

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_template_selection)
            .setItems( templateList, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Does nothing for a null list or entry, but the dialog is dismissed either
                    // way.
                    if(templateList != null && templateList[which] != null )((EngineTempFuelAdjustActivity)getActivity()).doInitTemplateData(templateList[which]);
                    selectTemplateDialogFragment.this.dismiss();
                }
            });

            return dialog.create();
        }
    }
    

    /**
     * Item index 0 is map 0 and index 1 is map 1, matching the targetMap values that onPrepared
     * expects.
     */
    public static class choiseTargetDialogFragment extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] targetList = {
                    getString(R.string.action_map0),
                    getString(R.string.action_map1)
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.action_choice)
            .setItems(targetList, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EngineTempFuelAdjustActivity)getActivity()).onPrepared(which);
                    choiseTargetDialogFragment.this.dismiss();
                }
            });

            return dialog.create();
        }


        /**
         * Cancelling the map choice starts no transfer, but status polling is resumed.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((EngineTempFuelAdjustActivity)getActivity()).scheduleToReadDeviceStatus(false);
        }
        
        
    }
    
    
    protected void doInitTemplateData(String templateName){
        DataManager dataManager = getDataManager();

        try {

            // Any exception from the copy is caught here, not only IOException.
            dataManager.copyDataFromExtract("template", templateName);

        } catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
            error(getString(R.string.message_error_read));
            return;
        }

        // The template copy is loaded through the normal init path. The comment is set afterwards
        // because doInitData resets it to empty. If the copy throws, the user is told, and the init
        // does not run.
        doInitData();
        
        InOutData ioData = getInOutData();
        
        // Example: template "A" leaves the comment "Original from A".
        ioData.setComment("Original from " + templateName);
    }

    
    
    /**
     * Switches to the data named "default", reloads it, resets the header fields to current values
     * with an empty saved time and comment, and rebinds the grid. If the switch fails, an error is
     * shown and nothing else changes.
     */
    protected void doInitData(){

        DataManager dataManager = getDataManager();
        try {
            dataManager.setCurrentDataName("default");

        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }

        loadData();
        
        InOutData ioData = getInOutData();
        ioData.setApplicationName(getApplicationName());
        ioData.setVersion(getDataVersion());
        // An empty saved time marks data that has not yet been written to a device.
        ioData.setSavedTime("");
        ioData.setModelName(getDataModelName());
        ioData.setTitle(getString(R.string.new_map_title));
        ioData.setComment("");

        GridView gridView = findViewById(R.id.correctionGridView);
        EngineTempFuelAdjustAdapter adapter = new EngineTempFuelAdjustAdapter(this,
                                    R.layout.edit_dwell, model.getCollections());
        adapter.setOnValueChanged(this);
        gridView.setAdapter(adapter);
    }

    
    @Override
    protected int getDeviceReadCMD() {
        // Read command code; executeDeviceCmd and onPrepared test for 3 to start a read.
        return 3;
    }
    
    @Override
    protected int getDeviceVerifyCMD() {
        // Verify command code, tested as 8 in executeDeviceCmd and onPrepared.
        return 8;
    }
    
    @Override
    protected int getDeviceWriteCMD() {
        // Write command code, tested as 2; a write always leads on to a verify through onWrite.
        return 2;
    }
    
}
