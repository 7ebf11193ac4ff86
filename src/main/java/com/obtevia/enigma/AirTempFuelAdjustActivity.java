/*
 * Shows an air-temperature fuel-adjust table as a line chart above an editable grid, and moves
 * that table to and from a connected device. One model object serves as the chart's data, the
 * source of the grid adapter's collections, and the InOutData that the base class loads and saves.
 * Device work runs as a chain. When a connection completes, executeDeviceCmd picks read, write or
 * verify from cmdTargetBlutooth, and the transmit callbacks route each result to onRead, onWrite
 * or onVerify. A finished write always starts a verify. Between transfers a one-shot timer
 * schedules status reads, and every transfer cancels that timer before it starts.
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
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.widget.AirTempFuelAdjustAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for three kinds of events: scroll changes from the scroll view, value edits from grid
 * cells, and progress, completion and errors from device transmits.
 */
public class AirTempFuelAdjustActivity extends AbstractActivity
implements ObservableScrollView.ScrollViewListener, AirTempFuelAdjustAdapter.OnValueChanged, DeviceTransmitCallback {

    /** For logging **/
    private static final String LOG_TAG = "AirTempFuelAdjustActivity";

    /**
     * Chart height as a fraction of its width. It is half the width when the view is wider than
     * tall, and three quarters otherwise.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
    /**
     * Cap on chart width in dp. A wider view is shrunk to this width before the aspect ratio sets
     * its height.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 500; // dpi
    /**
     * Per-side cell margins in dp. layoutGridView converts them to px and uses them in both the
     * column count and the row height.
     */
    private static final int SETTING_EDIT_HOR_MARGIN = 5; // dpi
    private static final int SETTING_EDIT_VER_MARGIN = 5; // dpi

    /**
     * Delay in ms before a scheduled status read when it is not requested at once.
     */
    private static final int TIMER_PERIOD = 5 * 1000;

    public static final String SRC_ACTIVITY = "SrcActivity";

    private LineChartView chartView;
    private AirTempFuelAdjustModel model;

    /**
     * One-shot status-read timer, or null when no read is pending. Transfer starts, onPause and
     * status-read errors cancel it.
     */
    Timer timer;
    /**
     * Bound to the main looper, so runnables posted from transmit callbacks change views on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the running verify follows a write, so that onVerify reports a finished write
     * rather than a plain verify. onWrite sets it, and a user-requested verify clears it.
     */
    private boolean writeAfterVerifyFlg = false;

    /**
     * Cleared on each resume, so the first window focus afterwards sizes the grid and chart once
     * their real sizes are known.
     */
    private boolean isLayouted = false;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // This single instance backs the chart, the grid adapter and getInOutData, so an edit in
        // one place is seen by the others.
        model = new AirTempFuelAdjustModel(getApplicationContext(), (BaseApplication)getApplication());

        setContentView(R.layout.correction);

        getSupportActionBar().setTitle(R.string.title_air_temp_fuel_adjust);

        ObservableScrollView scrollView = findViewById(R.id.correctionScrollView);
        scrollView.setOnScrollViewListener(AirTempFuelAdjustActivity.this);

        // initialize chart
        chartView = findViewById(R.id.correctionChartView);
        // Because the chart reads from the same model the grid edits, valueChanged only needs to
        // redraw the chart.
        chartView.setModel(model);
        chartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        chartView.setXAxisNote(getString(R.string.note_chart_air_temp));
        chartView.setYAxisNote(getString(R.string.note_chart_fuel_adjust));
        chartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

        TextView typeTitle = findViewById(R.id.correctionQuantityTitle);
        typeTitle.setText(R.string.name_air_temp_fuel_adjust);
    }

    @Override
    public void onResume() {
        super.onResume();

        //行列のレイアウト
        isLayouted = false;

        // A status read is issued at resume only when a connection is already open.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            readStatusFromDevice();
        }

        // Data is loaded before the adapter is built, so the grid shows the current file's values.
        loadData();

        // 編集欄にグリッドビューを使う
        GridView gridView = findViewById(R.id.correctionGridView);
        // A fresh adapter is built on every resume. Its cell size and count are read by
        // layoutGridView at the next focus.
        AirTempFuelAdjustAdapter adapter = new AirTempFuelAdjustAdapter(this, R.layout.edit_dwell, model.getCollections());
        adapter.setOnValueChanged(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        // Edits are saved before the timer and progress are torn down.
        saveData();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Resetting the pending command means a connection that completes later only starts status
        // polling, not a transfer the user chose before the pause.
        cmdTargetBlutooth = 0;

        hideProgress();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent intent) {
        // Choosing a model in ModelListActivity resets the data to the defaults. Any other result
        // is handed to the base class.
        if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
            doInitData();
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // View sizes are only meaningful after layout, so sizing waits for focus. isLayouted
        // limits it to once per resume.
        if(hasFocus && !isLayouted){
            GridView gridView = findViewById(R.id.correctionGridView);
            AirTempFuelAdjustAdapter adapter = (AirTempFuelAdjustAdapter)gridView.getAdapter();
            layoutGridView(gridView, adapter);
            layoutSurfaceView(chartView);
            isLayouted = true;
        }
    }

    /**
     * Keep the model data into this instance.
     */
    @Override
    protected void loadData() {
        super.loadData();

        // getDataManager builds a new manager on each call, so this file comes from a fresh
        // instance.
        DataFile dataFile = getDataManager().getCurrentDataFile();

        // Input datas to model of ModelData
        getInOutData().setApplicationName(getApplicationName());
        String version = getInOutData().getVersion();
        String modelName = getInOutData().getModelName();
        // An empty version or model name is filled from the application, while stored values are
        // kept. doInitData, by contrast, overwrites them.
        if(version == null || version.equals("")){
            getInOutData().setVersion(getDataVersion());
        }
        if(modelName == null || modelName.equals("")){
            getInOutData().setModelName(getDataModelName());
        }

        // Display name to title of action bar
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            // The file's display name becomes the title when it has one. Otherwise the screen's
            // own title is shown.
            setBarTitle(dataFile.getDisplayName());
        }
        else {
            setBarTitle(getString(R.string.title_air_temp_fuel_adjust));
        }
    }

    /**
     * Adjust the correction menu items.
     *
     * @param menu SubMenu object
     */
    @Override
    protected void addCorrectionMenuItem(SubMenu menu) {

        super.addCorrectionMenuItem(menu);

        // Every correction item is shown as an action. Only the entry for this screen is disabled.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (menuItem.getItemId()) {
                case R.id.action_air_temp_fuel_adjust_map:
                    menuItem.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * Add menu items for method operation.
     *
     * @param menu SubMenu Object
     */
    @Override
    protected void addOptionMenuItem(SubMenu menu) {

        super.addOptionMenuItem(menu);

        // add menu items
        menu.add(Menu.FIRST, R.id.action_detail, 1, "detail");
        menu.add(Menu.FIRST, R.id.action_datalist, 2, "datalist");
        menu.add(Menu.FIRST, R.id.action_save_data, 3, "savedata");
        menu.add(Menu.FIRST, R.id.action_init_data, 4, "initdata");
        menu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        menu.add(Menu.FIRST, R.id.action_write, 11, "write");
        menu.add(Menu.FIRST, R.id.action_read, 10, "read");
        menu.add(Menu.FIRST, R.id.action_verify, 12, "verify");
        menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

        // All items in the submenu are forced to show as actions. Only the ids listed here get a
        // new title and are enabled; items added by the base class keep their own.
        for (int i = 0; i < menu.size(); i ++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (menuItem.getItemId()) {
                case R.id.action_connect_device:
                    menuItem.setTitle(getString(R.string.action_connect_enigma, "FICON"));
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_datalist:
                    menuItem.setTitle(R.string.action_datalist_air_temp_fuel_adjust);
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
                    // When templates exist, the same item opens template selection, matching the
                    // branch taken in initData.
                    menuItem.setTitle(hasTemplate() ? R.string.action_template_data_air_temp_fuel_adjust : R.string.action_init_data_air_temp_fuel_adjust);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_read:
                    menuItem.setTitle(getString(R.string.action_read_air_temp_fuel_adjust, "FICON"));
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_save_data:
                    menuItem.setTitle(getString(R.string.action_save_data_air_temp_fuel_adjust));
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_verify:
                    menuItem.setTitle(getString(R.string.action_verify_air_temp_fuel_adjust, "FICON"));
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_write:
                    menuItem.setTitle(getString(R.string.action_write_air_temp_fuel_adjust, "FICON"));
                    menuItem.setEnabled(true);
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Initialize data.
     */
    @Override
    protected void initData() {
        // With templates, the user picks one to copy. Without them, a confirmation dialog guards
        // the reset to defaults, and Cancel leaves the data untouched.
        if (((BaseApplication)getApplication()).hasTemplate()) {
            selectTemplateDialogFragment.newInstance(getDataManager().extractList("template")).show(getSupportFragmentManager(), "templateSelect");
        } else {
            String message = getString(R.string.message_confirm_init_data);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doInitData();
                        }
                    })
                    .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
        }
    }

    /**
     * Switches to the "default" data set and rebuilds the editor. On an IOException the user is
     * told and nothing else changes. It is reached from the confirm dialog, from a model selection
     * and from doInitTemplateData.
     */
    protected void doInitData(){
        DataManager dataMgr = getDataManager();
        try {
            dataMgr.setCurrentDataName("default");
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }
        loadData();

        // The metadata is overwritten unconditionally, unlike loadData, which only fills empty
        // fields. The saved time and comment are cleared and the title is set to the new-map name.
        getInOutData().setApplicationName(getApplicationName());
        getInOutData().setVersion(getDataVersion());
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle(getString(R.string.new_map_title));
        getInOutData().setComment("");

        // A new adapter is built from the reloaded collections so the grid shows the reset values.
        // The layout is not recomputed here.
        GridView gridView = findViewById(R.id.correctionGridView);
        AirTempFuelAdjustAdapter adapter = new AirTempFuelAdjustAdapter(this, R.layout.edit_dwell, model.getCollections());
        adapter.setOnValueChanged(this);
        gridView.setAdapter(adapter);
    }

    @Override
    protected DataManager getDataManager(){
        // A new manager is built on each call, so callers never share state through one instance.
        return new AirTempFuelAdjustDataManager(this, (BaseApplication)getApplication());
    }

    @Override
    protected InOutData getInOutData(){
        // Always returns the model, which is why the casts to AirTempFuelAdjustModel in the
        // transfer methods hold.
        return model;
    }

    @Override
    protected void executeDeviceCmd() {
        // Runs when a connection completes. A pending command runs once and is then reset to 0.
        // For example, after the user picks read, the field is 3 and onPreparedReading starts.
        // With no command pending, status polling begins instead.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            // The literals 3, 2 and 8 are the values returned by getDeviceReadCMD,
            // getDeviceWriteCMD and getDeviceVerifyCMD.
            if (cmdTargetBlutooth == 3) {
                onPreparedReading();
                cmdTargetBlutooth = 0;
            }
            else if (cmdTargetBlutooth == 2) {
                onPreparedWriting();
                cmdTargetBlutooth = 0;
            }
            else if (cmdTargetBlutooth == 8) {
                // A verify the user asks for is not part of a write, so the flag is cleared and
                // the completion notice is the plain verify message.
                writeAfterVerifyFlg = false;
                onPreparedVerifying();
                cmdTargetBlutooth = 0;
            } else { // read the device status periodically
                setReadingStatus(true);
                scheduleToReadDeviceStatus(false);
            }
        }
    }

    @Override
    protected void beforeStartToWriteDataToDevice() {
        // Asks for confirmation before writing. Only Continue starts the write, and Cancel leaves
        // everything as it is.
        String message = getString(R.string.message_confirm_write_data, "FICON");
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_write)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startToWriteDataToDevice();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    @Override
    protected void startToWriteDataToDevice() {
        // Any pending status read is cancelled before the base class starts the write. The read
        // and verify overrides below do the same.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.startToWriteDataToDevice();
    }

    @Override
    protected void beforeStartToReadDataFromDevice() {
        // Asks for confirmation before a read replaces the data on screen. Only Continue starts
        // it.
        String message = getString(R.string.message_confirm_read_adjust, "FICON");
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_read)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startToReadDataFromDevice();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    @Override
    protected void startToReadDataFromDevice() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.startToReadDataFromDevice();
    }

    @Override
    protected void startToVerifyDataFromDevice() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.startToVerifyDataFromDevice();
    }

    /**
     * These command codes match the literals tested in executeDeviceCmd.
     */
    @Override
    protected int getDeviceReadCMD() {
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

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");

        // super.onCompleted runs here and again in the final else branch, so a transmit type not
        // handled below reaches the base handler twice.
        super.onCompleted(transmit);
        // Routes the finished transmit by type. A completed connection runs the pending command,
        // and reader, writer and verifier results go to their handlers.
        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        }
        else if (transmit instanceof DeviceReader) {
            DeviceReader reader = (DeviceReader) transmit;
            onRead(reader);
        }
        else if (transmit instanceof DeviceWriter){
            DeviceWriter writer = (DeviceWriter) transmit;
            onWrite(writer);
        }
        else if (transmit instanceof DeviceVerifyer) {
            DeviceVerifyer verifyer = (DeviceVerifyer) transmit;
            // A verify that reaches onCompleted is reported as a match. onInCompleted passes false
            // for the same kind of transmit.
            onVerify(verifyer, true);
        }
        else {
            super.onCompleted(transmit);
        }

        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        // Uses the same routing as onCompleted. The difference is that a verifier arriving here is
        // reported as a mismatch.
        Logger.v(LOG_TAG, "onComplete!!");

        super.onCompleted(transmit);
        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        }
        else if (transmit instanceof DeviceReader) {
            DeviceReader reader = (DeviceReader) transmit;
            onRead(reader);
        }
        else if (transmit instanceof DeviceWriter){
            DeviceWriter writer = (DeviceWriter) transmit;
            onWrite(writer);
        }
        else if (transmit instanceof DeviceVerifyer) {
            DeviceVerifyer verifyer = (DeviceVerifyer) transmit;
            onVerify(verifyer, false);
        }
        else {
            super.onCompleted(transmit);
        }

        showConnectionStatus();
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
        super.onErrored(transmit, error);

        // A failed status read drops the connection. The next status read or transfer therefore
        // needs a new connection.
        if (transmit instanceof StatusReader) {
            if (getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }
            // After a status-read failure the timer is cancelled, the connection is closed and the
            // current device is forgotten.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            setCurrentDevice(null);
        }

        // Any error clears the keep-screen-on flag that a transfer set when it started.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int progress) {
        // Progress from any transmit drives the horizontal progress bar shown by the transfer
        // methods.
        valueProgress(progress);
    }

    @Override
    public void valueChanged(final Integer value, final int position) {

        // The model update and redraw are posted to the main thread. A null value is stored as 0
        // at that grid position.
        handler.post(new Runnable() {
            @Override
            public void run() {
                model.setYWithX(value == null ? 0 : value, position);
                chartView.invalidate();
            }
        });
    }

    /**
     * Sends the model to the device. The title is set from the current file's display name first,
     * so the model carries that name when it is handed to the writer.
     */
    private void onPreparedWriting() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        DataFile dataFile = getDataManager().getCurrentDataFile();

        getInOutData().setTitle(dataFile.getDisplayName());

        showHorizontalProgress(getString(R.string.message_progress_write_to_enigma, "FICON"));
        // The screen stays on during the transfer. onWrite, onReadingCompleted, onVerify and
        // onErrored clear the flag again.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SocketStringTransmit appTransmit = new SocketStringTransmit(getBluetoothConnection());
        // Each transfer wraps the current connection in a new string transmit and uses the socket
        // number the base class reports.
        DeviceWriter writer = new DeviceWriter(appTransmit, this, getConnectionSocketNo());
        writer.setDeviceData((AirTempFuelAdjustModel)getInOutData());
        writer.start();
    }

    private void onPreparedReading() {
        // connect to bluetooth
        SocketStringTransmit appTransmit = new SocketStringTransmit(getBluetoothConnection());

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(R.string.message_progress_read_from_enigma, "FICON"));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The reader is given the model itself. onReadingCompleted then saves the model, reloads
        // it and rebuilds the views.
        DeviceReader reader = new DeviceReader(appTransmit, this, getConnectionSocketNo());
        reader.setDeviceData((AirTempFuelAdjustModel) getInOutData());
        Logger.v(LOG_TAG, "onPreparedReading");
        reader.start();
    }

    private void onPreparedVerifying() {
        // connect to bluetooth
        SocketStringTransmit appTransmit = new SocketStringTransmit(getBluetoothConnection());

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(R.string.message_progress_verify_with_enigma, "FICON"));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DeviceVerifyer verifyer = new DeviceVerifyer(appTransmit, this, getConnectionSocketNo());
        // The flag tells the verifier whether this verify checks a write that has just finished.
        verifyer.setDeviceData((AirTempFuelAdjustModel)getInOutData(), writeAfterVerifyFlg);
        Logger.v(LOG_TAG, "onPreparedVerifying");
        verifyer.start();
    }

    private void onRead(DeviceReader reader) {
        onReadingCompleted();
    }

    /**
     * A successful write is not announced here. The device's saved time is stored, the flag is set
     * and a verify starts; onVerify then shows the write-completed notice.
     */
    private void onWrite(DeviceWriter writer) {
        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
        writeAfterVerifyFlg = true;
        onPreparedVerifying();
    }

    /**
     * Handles a finished read. It resumes polling, names the data after the model's title, saves,
     * retitles the bar, reloads and refreshes the chart and grid.
     */
    private void onReadingCompleted() {
        Logger.v(LOG_TAG, "onReadingCompleted");
        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Polling resumes after the usual delay, because the read cancelled the timer.
        scheduleToReadDeviceStatus(false);

        DataManager dataMgr = getDataManager();
        try {
            // When the title cannot name the data, the user is told, and the data is saved under
            // whichever name was current before.
            dataMgr.setCurrentDataName(getInOutData().getTitle());
        } catch (IOException e) {
            error(getString(R.string.message_error_data_name, getInOutData().getTitle()));
        }
        saveData();

        // The bar title joins the file's display name and a fixed suffix with " - ". It shows only
        // the suffix when there is no display name.
        DataFile dataFile = dataMgr.getCurrentDataFile();
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_injection_delay));
        }
        else {
            setBarTitle(getString(R.string.title_injection_delay));
        }

        // The saved data is reloaded, so the views below reflect what was actually stored.
        loadData();

        final AirTempFuelAdjustActivity activity = this;
        // The adapter is built here from the reloaded collections. Only the view changes run
        // inside the posted runnable on the main thread.
        final AirTempFuelAdjustAdapter adapter = new AirTempFuelAdjustAdapter(this, R.layout.edit_dwell, model.getCollections());
        handler.post(new Runnable() {
            @Override
            public void run() {
                chartView.setModel(model);
                chartView.invalidate();

                // 編集欄にグリッドビューを使う
                GridView gridView = findViewById(R.id.correctionGridView);
                gridView.setAdapter(adapter);
                adapter.setOnValueChanged(activity);
            }
        });

        // The screen orientation is released only when the notice is dismissed.
        notice(
                getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        unfixScreenOrientation();
                    }
                }
        );
    }

    /**
     * result is true when called from onCompleted and false from onInCompleted. Polling restarts
     * in both cases, and each notice releases the orientation on dismiss.
     */
    private void onVerify(DeviceVerifyer verifyer, boolean result) {
        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleToReadDeviceStatus(false);

        if (result) {
            Logger.v(LOG_TAG, "onCompleted verifying from device.");

            // After a write, a successful verify is reported as a completed write. Otherwise it is
            // reported as a completed verify.
            if (writeAfterVerifyFlg) {
                notice(getString(R.string.message_notice_write_completed),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                unfixScreenOrientation();
                            }
                        }
                );
            } else {
                notice(getString(R.string.message_notice_verify_completed_enigma, "FICON"),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                unfixScreenOrientation();
                            }
                        }
                );
            }
        }
        else {
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");

            notice(getString(R.string.message_error_verify_enigma, "FICON"),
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
     * グリッドビューの列数と高さを表示に適したものに変更します。
     * @param gridView　グリッドビュー
     * @param adapter　アダプタ
     */
    private void layoutGridView(GridView gridView, AirTempFuelAdjustAdapter adapter) {
        // スクロールビューの幅と高さを取得します
        final ScrollView scrollView = findViewById(R.id.correctionScrollView);
        // These sizes are zero before layout, which is why this runs from onWindowFocusChanged.
        int scrollViewHeight = scrollView.getHeight();
        int scrollViewWidth = scrollView.getWidth();

        Logger.v(LOG_TAG, "scrollView height/width = " + scrollViewHeight + "/" + scrollViewWidth);

        // アダプタが表示して欲しい幅と高さを取得します
        int cellWidth = adapter.getWidth();
        int cellHeight = adapter.getHeight();

        // pxに変換
        int margin_h = DeviceUtils.dpiToPx(SETTING_EDIT_HOR_MARGIN, this);
        int margin_v = DeviceUtils.dpiToPx(SETTING_EDIT_VER_MARGIN, this);

        // グリッドビューの列数を設定します
        int numColumns = Math.max(1, scrollViewWidth / (cellWidth + 2 * margin_h));
        int itemCount = adapter.getCount();
        gridView.setNumColumns(numColumns);

        // グリッドビューの高さを調整します
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // rem adds one partial row whenever the items do not fill the last row exactly.
        int rem = itemCount % numColumns > 0 ? 1 : 0;
        // Worked example: 13 items in 4 columns gives 13/4 = 3 full rows plus 1 partial row, so 4
        // rows. Each row takes cellHeight + 12 + 2*margin_v px, and 10 px is added on top.
        // numColumns is 1 when the scroll view is narrower than one cell plus its margins.
        params.height = 5 + 5 + ((itemCount / numColumns) + rem) * (cellHeight + 6 + 6 + 2 * margin_v);
        gridView.setLayoutParams(params);
    }

    /**
     * LineChartViewの縦横比を向きによって調整します。
     * @param view　LineChartView
     */
    private void layoutSurfaceView(View view) {
        int surfaceHeight = view.getHeight();
        int surfaceWidth = view.getWidth();
        Logger.v(LOG_TAG, "chart view height/width = " + surfaceHeight + "/" + surfaceWidth);

        // The view counts as landscape only when strictly wider than tall. A square view uses the
        // portrait ratio.
        boolean isLandscape = false;
        if (surfaceWidth > surfaceHeight)
            isLandscape = true;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (isLandscape) {
            // For example, an 800 x 600 px view is landscape. If 800 px is at most 500 dp, the
            // height becomes 400 px; otherwise the width is capped at 500 dp and the height is
            // half of that.
            if (DeviceUtils.pxTpDpi(surfaceWidth, this) > MAX_CHART_VIEW_WIDTH) {
                params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                params.height = (int) (params.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
            else {
                params.height = (int) (surfaceWidth * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
        }
        else {
            // Portrait applies the same 500 dp cap, but the height is three quarters of the width.
            if (DeviceUtils.pxTpDpi(surfaceWidth, this) > MAX_CHART_VIEW_WIDTH) {
                params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                params.height = (int) (params.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
            else {
                params.height = (int) (surfaceWidth * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
        }
        view.setLayoutParams(params);
    }

    private void scheduleToReadDeviceStatus(boolean now) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // The timer fires only once, after TIMER_PERIOD ms (5 s) or at once when now is true.
        // Periodic polling keeps going only because later status reads lead back here. The
        // previous timer is cancelled before it is replaced.
        if (timer != null) {
            timer.cancel();
        }
        // A non-daemon Timer. readStatusFromDevice runs on the timer's own thread, not on the main
        // thread.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, now ? 0 : TIMER_PERIOD);
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Only logs the chart bounds and the scroll position; scrolling changes no state.
        Logger.v(LOG_TAG, "chartView top/bottom = " + chartView.getTop() + "/" + chartView.getBottom());
        Logger.v(LOG_TAG, "scroll to  = " + y);
    }

    /**
     * Lists the template names and hands the chosen one to doInitTemplateData. The list travels in
     * the fragment arguments, which the framework restores if the dialog is recreated.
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
                            // A missing list or a null entry skips the copy, but the dialog is
                            // still dismissed.
                            if (templateList != null) {
                                String selected = templateList[which];
                                if (selected != null) {
                                    ((AirTempFuelAdjustActivity) getActivity()).doInitTemplateData(selected);
                                }
                            }
                            dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Copies the named template into place, then performs the same reset as doInitData. Any
     * failure in the copy is caught, and the user sees the read error.
     */
    protected void doInitTemplateData(String source) {
        DataManager dataMgr = getDataManager();
        try {
            // If the copy fails the user is told, and the data stay as they are.
            dataMgr.copyDataFromExtract("template", source);
        } catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
            error(getString(R.string.message_error_read));
            return;
        }
        doInitData();
        // Set after doInitData, which has just cleared the comment, so the template's name is what
        // remains.
        getInOutData().setComment("Original from " + source);
    }
}
