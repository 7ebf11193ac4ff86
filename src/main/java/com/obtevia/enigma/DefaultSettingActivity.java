/*
 * Lets the user pick a stored template set and writes it to a connected device one map at a time,
 * verifying each map before moving to the next. On resume the template list is read from a JSON
 * file in app storage, sorted by numeric Id and shown with locale-specific titles. Tapping a row
 * records the nine per-map file names and loads the idle-area template first. The field currentMap
 * is the shared cursor: getDataManager, getInOutData, getDeviceIOData and getMapTitle all switch
 * on it, so it must be set before template data is loaded or written. Device callbacks drive the
 * chain: a connection request or parameter read opens a confirmation dialog, its OK starts a
 * DeviceWriter, write completion starts a DeviceVerifyer, and each successful verify advances
 * currentMap and writes again until injection timing is verified, after which a one-shot Timer
 * resumes status reads.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.modelList;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives list clicks and device transfer callbacks itself, so every writer, verifier and reader
 * it starts reports back into the dispatch in onCompleted, onInCompleted and onErrored.
 */
public class DefaultSettingActivity extends AbstractActivity
  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeviceTransmitCallback {

  private final static String LOG_TAG = "DefaultSettingActivity";

  public static int RESULT_SELECT_MODEL = 1;
  /**
   * Which device map (0 or 1) the write and verify address; it goes into the confirm dialog's
   * arguments and is copied into the DeviceIOData before each transfer.
   */
  private int targetMap = 0;            // Current Target Map


  /**
   * Template index with the header excluded; the list view position is this plus one because the
   * header occupies position 0.
   */
  private int selectedIndex = 0;
  /**
   * Which of the nine map kinds is being loaded, written or verified; set to IDLEAREA on each row
   * click and advanced only by onVerify.
   */
  private int currentMap = 0;

  /**
   * Each map kind is both an index into templateName and a case in the per-map switches below; any
   * value outside 0..8 falls to the injection-timing defaults.
   */
  private final static int IDLEAREA     = 0;
  private final static int FUEL         = 1;
  private final static int SPARKADJUST  = 2;
  private final static int SPARKTIMING  = 3;
  private final static int INJECTIONTIMING  = 4;
  private final static int INJECTIONDELAY   = 5;
  private final static int ACCELENRICHMENT  = 6;
  private final static int ENGINETEMPFUELADJUST = 7;
  private final static int AIRTEMPFUELADJUST    = 8;

  private ListView listView;

  private modelList[] models;

  private IdleAreaDataModel idleAreaDataModel;
  private FuelDataModel fuelDataModel;
  private IgnitionSubDataModel ignitionSubDataModel;
  private IgnitionFullDataModel ignitionFullDataModel;
  private InjectionTimingModel injectionTimingModel;
  private InjectionDelayModel injectionDelayModel;
  private EngineTempFuelAdjustModel engineTempFuelAdjustModel;
  private AirTempFuelAdjustModel airTempFuelAdjustModel;
  private AccelEnrichmentData  accelEnrichmentModel;

  ArrayAdapter<String> adapter;

  /**
   * Delay in milliseconds (5 s) before a non-immediate status read.
   */
  private static final int  TIMER_PERIOD = 5 * 1000;
  /**
   * Pending status-read timer, or null when none; writes, verifies, pause and status errors cancel
   * it so a poll never overlaps a transfer.
   */
  Timer timer;

  /**
   * Display titles backing the adapter; fileNameList rebuilds this same list in place, so the
   * adapter sees the changes after notifyDataSetChanged.
   */
  private ArrayList<String> settingNames;
  /**
   * Template entries in Id order; entry i matches row i of settingNames, and each maps keys such
   * as "Fuel" or "Title" to strings.
   */
  private ArrayList<Map<String, String>> templateLists;
  /**
   * The nine template file names of the last clicked row, indexed by the map constants; null until
   * a row is clicked.
   */
  private String[] templateName;


  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.data_list);


    listView = findViewById(R.id.listview);

    settingNames = new ArrayList<String>();
    adapter = new ArrayAdapter<String>(this, R.layout.row_checked, R.id.row_textview1, settingNames);
    // The header takes position 0, so template rows start at 1 and the initially checked row is
    // selectedIndex + 1.
    listView.addHeaderView(makeHeaderView());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setItemChecked(selectedIndex + 1, true);

    registerForContextMenu(listView);

    // One model per map kind is created once and kept for the activity's life; the switch methods
    // below hand out these same instances, so loaded data stays in them until the next load.
    idleAreaDataModel = new IdleAreaDataModel(getApplicationContext(), (BaseApplication)getApplication());
    fuelDataModel        = new FuelDataModel(getApplicationContext(), (BaseApplication)getApplication());
    ignitionSubDataModel  = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
    ignitionFullDataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
    injectionDelayModel       = new InjectionDelayModel(getApplicationContext(), (BaseApplication)getApplication());
    accelEnrichmentModel        = new AccelEnrichmentData((BaseApplication)getApplication());
    engineTempFuelAdjustModel   = new EngineTempFuelAdjustModel (getApplicationContext(), (BaseApplication)getApplication());
    airTempFuelAdjustModel    = new AirTempFuelAdjustModel(getApplicationContext(), (BaseApplication)getApplication());
    injectionTimingModel      = new InjectionTimingModel(getApplicationContext(), (BaseApplication)getApplication());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {

    super.onResume();
    getSupportActionBar().setTitle(getString(R.string.title_defaultsetting));
    // Runs on every resume, so changes to the template JSON show up after returning to this
    // screen.
    templateList();
    fileNameList();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onPause() {

    // Besides saving and stopping polling, resetting cmdTargetBlutooth keeps a connection that
    // completes later from opening the confirm dialog through executeDeviceCmd.
    saveData();

    if(timer != null){
      timer.cancel();
      timer=null;
    }

    cmdTargetBlutooth = 0;
    hideProgress();
    super.onPause();
  }

  @Override
  protected void addSettingMenuItem(SubMenu settingMenu) {
    super.addSettingMenuItem(settingMenu);

    // This screen is the default-setting entry, so that item is disabled here.
    for(int i=0;i<settingMenu.size();i++){
      MenuItem item = settingMenu.getItem(i);
      if (item.getItemId() == R.id.action_default_setting){
        item.setEnabled(false);
      }
    }
  }

  @Override
  protected void addOptionMenuItem(SubMenu optionMenu) {
    super.addOptionMenuItem(optionMenu);

    // Adds connect and disconnect entries after the inherited ones; the loop then shows every
    // option item with text and fills the two new titles with the device name argument.
    optionMenu.add(Menu.FIRST, R.id.action_connect_device, Menu.FIRST + 12, "device_list");
    optionMenu.add(Menu.FIRST, R.id.action_disconnect_device, Menu.FIRST + 13, "disconnect_device");

    for(int i = 0; i < optionMenu.size(); i++){
      MenuItem item = optionMenu.getItem(i);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      switch(item.getItemId()) {
      case R.id.action_connect_device:

        item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
        item.setEnabled(true);
        break;

      case R.id.action_disconnect_device:
        item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
        item.setEnabled(true);
        break;
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position 0 is the header row, so clicks on it are ignored; other positions are shifted down
    // by one to index templateLists.
    if(position <= 0){
      return;
    }
    --position;

    Logger.d("onItemClick","position: " + String.valueOf(position));

    if(position < 0){
      position = 0;
    }


    final ListView l = (ListView)parent;
    // Keeps position + 1 within the view's row count, which includes the header.
    if(position + 1 > l.getCount()){
      position = l.getCount() - 1;
    }

    // Checks the row in single-choice mode, using the view position, hence the +1.
    l.setItemChecked(position + 1, true);

    // Each template entry names one file per map kind; a missing key leaves null in that slot and
    // the later substring on it throws.
    templateName = new String[9];

    templateName[IDLEAREA] = templateLists.get(position).get("IdleArea");
    templateName[FUEL] = templateLists.get(position).get("Fuel");
    templateName[SPARKADJUST] = templateLists.get(position).get("IdleSpark");
    templateName[SPARKTIMING] = templateLists.get(position).get("SparkSetting");
    templateName[INJECTIONTIMING] = templateLists.get(position).get("InjectionTiming");
    templateName[INJECTIONDELAY] = templateLists.get(position).get("InjectionDelay");
    templateName[ACCELENRICHMENT] = templateLists.get(position).get("AccelEnrichment");
    templateName[ENGINETEMPFUELADJUST] = templateLists.get(position).get("EngineTempFuelAdjust");
    templateName[AIRTEMPFUELADJUST] = templateLists.get(position).get("AirTempFuelAdjust");

    // The sequence always starts with idle area; the extension is cut at the last dot, so
    // "idle01.dat" loads "idle01", and a name with no dot makes substring(0, -1) throw.
    currentMap = IDLEAREA;
    String title = templateName[IDLEAREA];
    doInitTemplateData(title.substring(0, title.lastIndexOf('.')));

    // Stops polling so no status read runs during the transfer the base class starts next.
    if(timer != null){
      timer.cancel();
      timer=null;
    }

    super.startToWriteDataToDevice();

  }

  /**
   * Returning false leaves the long click unconsumed, so the context menu registered on the list
   * can handle it.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch(item.getItemId()) {
      // The home button closes the screen; the item is still passed to the base class.
      case android.R.id.home:
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /*
   *	ヘッダー
   */
  private View makeHeaderView() {
    View headerView = null;

    // Inflated with a null parent because addHeaderView attaches it to the list.
    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    headerView = inflater.inflate(R.layout.list_header, null);
    TextView headerText = headerView.findViewById(R.id.listview_header_text);
    headerText.setText(getString(R.string.message_select_defaultsetting));

    return headerView;
  }


  boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();

    return true;
  }

  /**
   * テンプレートリスト読み込み
   */
  private void templateList() {
    String fileName = getFilesDir() + "/template/templateList.json";
    // Reads the template index from the app's template folder via ZipUtil with "PRO"; a null
    // result is not sorted, and fileNameList then leaves the list empty.
    templateLists = ZipUtil.getTemplateData(fileName, "PRO");
    if (templateLists != null) {
      Collections.sort(templateLists, new Comparator<Map<String, String>>() {
        @Override public int compare(Map<String, String> map1, Map<String, String> map2) {
          int no1 = 0;
          int no2 = 0;
          try {
            // A missing or non-numeric Id counts as 0 (parseInt also throws NumberFormatException
            // on null), so such entries sort before positive Ids; "3" and "10" compare as 3 - 10 =
            // -7, putting 3 first.
            no1 = Integer.parseInt(map1.get("Id"));
          } catch (NumberFormatException e) {
          }
          try {
            no2 = Integer.parseInt(map2.get("Id"));
          } catch (NumberFormatException e) {
          }
          return no1 - no2;
        }
      });
    }
  }

  //
  // データファイルリスト作成
  //
  private void fileNameList() {
    // Clearing first makes a reload replace rows instead of appending to them.
    settingNames.clear();
    // No model file's templates (the free trial) leaves the list empty.
    if (templateLists == null) {
      return;
    }
    for (int i = 0; i < templateLists.size(); i++) {
      String name = templateLists.get(i).get("Title");
      Locale locale = Locale.getDefault();
      String lang = locale.getCountry();
      // "Title" is replaced only when a key for the device locale exists, for example
      // "Title_en-US" built from language "en" and country "US".
      String key = "Title_" + locale.getLanguage() + "-" + lang;
      if (templateLists.get(i).containsKey(key)) {
        name = templateLists.get(i).get(key);
      }
      settingNames.add(name);
    }
  }

  protected void doInitData() {

    // Points the current map's manager at the data named "default" and loads it into the current
    // model; on an IOException it shows a read error and returns before loading or touching
    // metadata.
    DataManager dataManager = getDataManager();
    try {
      dataManager.setCurrentDataName("default");
    } catch (IOException e1) {
      error(getString(R.string.message_error_read));
      return;
    }
    loadData();

    // Stamps application name, version and model name, clears saved time and comment, and sets the
    // new-map title; doInitTemplateData overwrites the comment afterwards.
    getInOutData().setApplicationName(getApplicationName());
    getInOutData().setVersion(getDataVersion());
    getInOutData().setSavedTime("");
    getInOutData().setModelName(getDataModelName());

    getInOutData().setTitle(getString(R.string.new_map_title));
    getInOutData().setComment("");
  }

  protected void doInitTemplateData(String name) {
    DataManager dataManager = getDataManager();
    try {
      // A failed copy is only logged; doInitData still runs for the same map.
      dataManager.copyDataFromExtract("template", name);
    } catch(Exception e) {
      Logger.e("Activity", "failed in reading current data", e);
    }
    doInitData();

    // Records the template name, for example "Original from idle01".
    getInOutData().setComment("Original from " + name);
  }

  @Override
  protected DataManager getDataManager() {
    // Builds a new manager for currentMap on every call instead of caching one; an unknown value
    // falls back to injection timing.
    DataManager dataManager;

    switch(currentMap) {
    case IDLEAREA:
      dataManager = new IdleAreaDataManager(this, (BaseApplication)getApplication());
      break;

    case FUEL:
      dataManager = new FuelDataManager(this, (BaseApplication)getApplication());
      break;

    case SPARKADJUST:
      dataManager = new IgnitionSubDataManager(this, (BaseApplication)getApplication());
      break;

    case SPARKTIMING:
      dataManager = new IgnitionFullDataManager(this, (BaseApplication)getApplication());
      break;

    case INJECTIONTIMING:
      dataManager = new InjectionTimingDataManager(this, (BaseApplication)getApplication());

      break;

    case INJECTIONDELAY:
      dataManager = new  InjectionDelayDataManager(this, (BaseApplication)getApplication());
      break;

    case ACCELENRICHMENT:
      dataManager = new AccelEnrichmentDataManager(this, (BaseApplication)getApplication());
      break;

    case ENGINETEMPFUELADJUST:
      dataManager = new EngineTempFuelAdjustDataManager(this, (BaseApplication)getApplication());
      break;

    case AIRTEMPFUELADJUST:
      dataManager = new  AirTempFuelAdjustDataManager(this, (BaseApplication)getApplication());
      break;

    default:
      dataManager = new InjectionTimingDataManager(this, (BaseApplication)getApplication());
    }
    return dataManager;
  }

  @Override
  protected InOutData getInOutData() {
    // Returns the shared model for currentMap; getDeviceIOData returns the same objects, so data
    // loaded through this view is what the writer sends.
    InOutData dataModel;

    switch(currentMap) {
    case IDLEAREA:
      dataModel = idleAreaDataModel;
      break;

    case FUEL:
      dataModel = fuelDataModel;
      break;

    case SPARKADJUST:
      dataModel = ignitionSubDataModel;
      break;

    case SPARKTIMING:
      dataModel = ignitionFullDataModel;
      break;

    case INJECTIONTIMING:
      dataModel = injectionTimingModel;
      break;

    case INJECTIONDELAY:
      dataModel = injectionDelayModel;
      break;

    case ACCELENRICHMENT:
      dataModel = accelEnrichmentModel;
      break;

    case ENGINETEMPFUELADJUST:
      dataModel = engineTempFuelAdjustModel;
      break;

    case AIRTEMPFUELADJUST:
      dataModel = airTempFuelAdjustModel;
      break;

    default:
      dataModel = injectionTimingModel;
    }
    return dataModel;
  }

  @Override
  public void onCompleted(AbstractDeviceTransmit transmit) {

    // Dispatches on the finished transmit's type: a connection request goes to executeDeviceCmd, a
    // status read to the polling loop, a parameter read to the confirm dialog, a write to
    // verification, and a verify counted as completed to the next map.
    Logger.v(LOG_TAG, "onComplete!!");
    super.onCompleted(transmit);

    if(transmit instanceof RequestConnection) {
      executeDeviceCmd();

    } else if(transmit instanceof StatusReader) {
      Logger.v(LOG_TAG, "onComplete StatusReader !!");
      // Without device parameters the status read is not handled and the method returns early,
      // skipping showConnectionStatus.
      if(getDeviceParameters() == null) {
        return;
      }
      onStatusRead((StatusReader)transmit);

    } else if(transmit instanceof ParameterReader) {
      Logger.v(LOG_TAG, "onComplete 2 !!");
      unfixScreenOrientation();
      onParametersRead((ParameterReader)transmit);

      if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){

        if(!isPaused()){
        }

      }

    } else if (transmit instanceof DeviceWriter) {
      onWrite((DeviceWriter)transmit);

    } else if (transmit instanceof DeviceVerifyer) {
      onVerify((DeviceVerifyer)transmit, true);

    } else {
      super.onCompleted(transmit);
    }

    showConnectionStatus();

  }

  @Override
  public void onInCompleted(AbstractDeviceTransmit transmit) {

    // Same dispatch as onCompleted, except a verify ending here reaches onVerify as not completed,
    // which reports a verify error and resumes polling instead of advancing.
    Logger.v(LOG_TAG, "onComplete!!");
    super.onCompleted(transmit);

    if(transmit instanceof RequestConnection) {

      executeDeviceCmd();


    } else if(transmit instanceof StatusReader) {
      Logger.v(LOG_TAG, "onComplete StatusReader !!");
      if(getDeviceParameters() == null) {
        return;
      }
      onStatusRead((StatusReader)transmit);

    } else if(transmit instanceof ParameterReader) {
      Logger.v(LOG_TAG, "onComplete 2 !!");
      unfixScreenOrientation();
      onParametersRead((ParameterReader)transmit);

      if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){


        if(!isPaused()){
        }

      }

    } else if (transmit instanceof DeviceWriter) {
      onWrite((DeviceWriter)transmit);

    } else if (transmit instanceof DeviceVerifyer) {
      onVerify((DeviceVerifyer)transmit, false);

    } else {
      super.onCompleted(transmit);
    }

    showConnectionStatus();
  }

  @Override
  public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
    // A failed status read drops the connection, stops polling and clears the current device; for
    // every error the keep-screen-on flag set during transfers is cleared.
    super.onErrored(transmit, error);

    if(transmit instanceof StatusReader) {

      if(getBluetoothConnection() != null) {
        getBluetoothConnection().disconnect();
        setBluetoothConneciton(null);
      }

      if(this.timer != null) {
        timer.cancel();
        timer = null;
      }
      setCurrentDevice(null);
    }

    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  }

  @Override
  public void onStatus(AbstractDeviceTransmit transmit, int current) {
    // Progress updates from a running transfer go to the horizontal progress bar.
    valueProgress(current);
  }

  /*************************************
   *	デバイスへのコマンド実行
   ************************************/
  protected void executeDeviceCmd() {

    // Acts only on an open connection: pending command 2 opens the write confirmation, and the
    // pending value is then cleared so it fires at most once.
    if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
      if(cmdTargetBlutooth == 2){
        onRequestConnectionRecieved();
      }
      cmdTargetBlutooth = 0;
    }
  }

  private void onRequestConnectionRecieved() {
    targetMap =	0;
    onPrepared(0);
  }

  /**
   * Polling continues only while a timer exists and the screen is not paused; each read schedules
   * the next one TIMER_PERIOD later, so cancelling and nulling timer ends the loop.
   */
  private void onStatusRead(StatusReader reader){
    Logger.v(LOG_TAG, "onStatusRead");
    showConnectionStatus();
    if(!isPaused() && (timer != null)){

      scheduleToReadDeviceStatus(false);
    }
  }


  private void onParametersRead(ParameterReader reader){
    // Ends the parameter-read progress and then asks, through the confirm dialog, to write the
    // template into map 0.
    hideProgress();
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
    Boolean isMapSelect = reader.getParameters().isMapSelect();

    showConnectionStatus();
    unfixScreenOrientation();

    targetMap = 0;
    onPrepared(0);

  }

  /**
   * Stores the target map and passes it to the confirm dialog, which shows a map-0 or map-1 title
   * and calls onPreparedWriting on OK.
   */
  private void onPrepared(int targetMap) {
    this.targetMap = targetMap;
    DialogFragment confirmFragment = new confirmDialogFragment();	//confirm のダイアログ
    Bundle bdl = new Bundle();
    bdl.putInt("targetMap", this.targetMap);
    confirmFragment.setArguments(bdl);
    confirmFragment.show(getSupportFragmentManager(), "Confirm");


  }

  /**
   * Writes the current map's model: polling stops, the title comes from the current data file, and
   * the target map is copied into the data; keep-screen-on stays set until onWrite or an error
   * clears it.
   */
  private void onPreparedWriting() {
    if(timer != null){
      timer.cancel();
      timer=null;
    }
    DataFile file = getDataManager().getCurrentDataFile();
    getInOutData().setTitle(file.getDisplayName());

    DeviceIOData deviceData = getDeviceIOData();

    deviceData.setTargetMap(this.targetMap); //マップ設定

    // The message depends on whether the device has two maps; for example a two-map device with
    // target map 1 writing fuel shows the map-1 message with the fuel title.
    int messageId = -1;
    if(deviceData.hasTwoMap()) {
      if(deviceData.getTargetMap() == 0) {
        messageId = R.string.message_progress_writeTemplate_to_map0;
      } else {
        messageId = R.string.message_progress_writeTemplate_to_map1;
      }
    } else {
      messageId = R.string.message_progress_writeTemplate;
    }
    showHorizontalProgress(getString(messageId, "FICON", getMapTitle()));
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SocketStringTransmit transport = new SocketStringTransmit(getBluetoothConnection());
    DeviceWriter writer = new DeviceWriter(transport, this, getConnectionSocketNo());
    writer.setDeviceData(getDeviceIOData());
    writer.start();

  }

  /**
   * Verifies the same DeviceIOData instance that was just written; onVerify checks that identity
   * before advancing.
   */
  private void onPreparedVerifying() {
    if(timer != null){
      timer.cancel();
      timer=null;
    }

    SocketStringTransmit transport = new SocketStringTransmit(getBluetoothConnection());
    DeviceIOData deviceData = getDeviceIOData();
    deviceData.setTargetMap(this.targetMap);	// マップ設定

    int messageId = -1;
    if(deviceData.hasTwoMap()) {
      if(targetMap == 0) {
        messageId = R.string.message_progress_verifyTemplate_with_map0;
      } else {
        messageId = R.string.message_progress_verifyTemplate_with_map1;
      }
    } else {
      messageId = R.string.message_progress_verifyTemplate;
    }
    showHorizontalProgress(getString(messageId, "FICON", getMapTitle()));
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    DeviceVerifyer verifer = new DeviceVerifyer(transport, this, getConnectionSocketNo());
    verifer.setDeviceData(deviceData, true);
    Logger.v(LOG_TAG, "onPreparedVerifying");
    verifer.start();
  }

  /**
   * Ends write progress, stores the device's saved time in the current model and starts verifying
   * the same map.
   */
  private void onWrite(DeviceWriter transmit){
    hideProgress();
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    getInOutData().setSavedTime(transmit.getDaticeData().getDeviceSavedTime());

    onPreparedVerifying();	// verify begin
  }

  /**
   * Advances only when verification completed and the verifier still holds the current map's data
   * object; otherwise it reports a verify error and resumes polling after the normal delay.
   */
  private void onVerify(DeviceVerifyer transmit, boolean isCompleted){
    hideProgress();
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if(isCompleted && (transmit.getDeviceData() == getDeviceIOData())) {

      // write the next map in sequence until injection timing is verified
      switch(currentMap) {
      // Each step sets currentMap before loading, because doInitTemplateData and onPreparedWriting
      // use it to pick the manager and model; the order is idle area, fuel, spark timing, optional
      // idle spark, injection delay, accel enrichment, engine temp, air temp, injection timing.
      case IDLEAREA:
          currentMap = FUEL;
          String title1 = templateName[FUEL];
          doInitTemplateData(title1.substring(0, title1.lastIndexOf('.')));
          onPreparedWriting();
          break;

        case FUEL:
          currentMap = SPARKTIMING;
          String title3 = templateName[SPARKTIMING];
          doInitTemplateData(title3.substring(0, title3.lastIndexOf('.')));
          onPreparedWriting();
          break;

        case SPARKTIMING:
          // The idle spark map is written only when showIdleSparkMap returns true; otherwise spark
          // timing goes straight to injection delay and templateName[SPARKADJUST] is not used.
          if(showIdleSparkMap()){
            currentMap = SPARKADJUST;
          }
          else{
            currentMap = INJECTIONDELAY;
          }
          String title6;
          title6 = templateName[currentMap];
          doInitTemplateData(title6.substring(0, title6.lastIndexOf('.')));
          onPreparedWriting();


        	break;

        case SPARKADJUST:
          currentMap = INJECTIONDELAY;
          String title4 = templateName[INJECTIONDELAY];
          doInitTemplateData(title4.substring(0, title4.lastIndexOf('.')));
          onPreparedWriting();

        	break;

        case INJECTIONDELAY:
          currentMap = ACCELENRICHMENT;
          String title5 = templateName[ACCELENRICHMENT];
          doInitTemplateData(title5.substring(0, title5.lastIndexOf('.')));
          onPreparedWriting();

        	break;

        case ACCELENRICHMENT:
          currentMap = ENGINETEMPFUELADJUST;
          String title9 = templateName[ENGINETEMPFUELADJUST];
          doInitTemplateData(title9.substring(0, title9.lastIndexOf('.')));
          onPreparedWriting();
          break;

        case ENGINETEMPFUELADJUST:
          currentMap = AIRTEMPFUELADJUST;
          String title7 = templateName[AIRTEMPFUELADJUST];
          doInitTemplateData(title7.substring(0, title7.lastIndexOf('.')));
          onPreparedWriting();
          break;

        case AIRTEMPFUELADJUST:
          currentMap = INJECTIONTIMING;
          String title8 = templateName[INJECTIONTIMING];
          doInitTemplateData(title8.substring(0, title8.lastIndexOf('.')));
          onPreparedWriting();
          break;

        // Injection timing is the last map: completion is announced and status polling resumes
        // after TIMER_PERIOD.
        case INJECTIONTIMING:
          Logger.v(LOG_TAG, "onCompleted verifying from device.");
          notice(getString(R.string.message_notice_defaultsetting_completed), new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
              unfixScreenOrientation();
            }
          });
          scheduleToReadDeviceStatus(false);
          break;

        // A currentMap value outside the sequence ends with the verify error message.
        default:
          Logger.v(LOG_TAG, "onError verifying from device.");
          notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
              unfixScreenOrientation();
            }
          });
          scheduleToReadDeviceStatus(false);
      }

    } else {
      Logger.v(LOG_TAG, "onInCompleted verifying from device.");
      notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          unfixScreenOrientation();
        }
      });
      scheduleToReadDeviceStatus(false);
    }


  }

  private void scheduleToReadDeviceStatus(boolean immediate) {
    Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
    // Replaces any pending timer with a new one-shot timer whose task calls readStatusFromDevice
    // on the timer's own thread, at once or after TIMER_PERIOD; repetition comes from
    // onStatusRead, not from the timer.
    if(timer != null){
      timer.cancel();
    }
    timer = new Timer(false);
    TimerTask task = new TimerTask() {
      public void run() {
        readStatusFromDevice();
      }
    };
    long delay = immediate ? 0 : TIMER_PERIOD;
    timer.schedule(task, delay);
  }

  private DeviceIOData getDeviceIOData() {
    // Same mapping as getInOutData, typed as DeviceIOData for the writer and verifier.
    DeviceIOData dataModel;

    switch(currentMap) {
    case IDLEAREA:
      dataModel = idleAreaDataModel;
      break;

    case FUEL:
      dataModel = fuelDataModel;
      break;

    case SPARKADJUST:
      dataModel = ignitionSubDataModel;
      break;

    case SPARKTIMING:
      dataModel = ignitionFullDataModel;
      break;

    case INJECTIONDELAY:
      dataModel = injectionDelayModel;
      break;

    case INJECTIONTIMING:
      dataModel = injectionTimingModel;
      break;

    case ACCELENRICHMENT:
      dataModel = accelEnrichmentModel;
      break;

    case ENGINETEMPFUELADJUST:
      dataModel = engineTempFuelAdjustModel;
      break;

    case AIRTEMPFUELADJUST:
      dataModel = airTempFuelAdjustModel;
      break;

    default:
      dataModel = injectionTimingModel;
    }
    return dataModel;
  }

  private String getMapTitle() {
    // Title of the current map for progress messages; the two spark titles take a fixed format
    // argument.
    switch(currentMap) {
    case IDLEAREA:
      return getString(R.string.title_idle_area);

    case FUEL:
      return getString(R.string.title_fuel);

    case SPARKADJUST:
      return getString(R.string.title_idle_spark_adjust, "EXPERT");

    case SPARKTIMING:
      return getString(R.string.title_spark_timing, "EXPERT");

    case INJECTIONDELAY:
      return getString(R.string.title_injection_delay);

    case INJECTIONTIMING:
      return getString(R.string.title_injection_timing);

    case ACCELENRICHMENT:
      return getString(R.string.title_accel_enrichment);

    case ENGINETEMPFUELADJUST:
      return getString(R.string.title_engine_temp_fuel_adjust);

    case AIRTEMPFUELADJUST:
      return getString(R.string.title_air_temp_fuel_adjust);

    default:
      return getString(R.string.title_injection_timing);
    }
  }

  @Override
  protected int getDeviceWriteCMD() {
    // Fixed command code handed to the base class for writes; getDeviceVerifyCMD supplies the one
    // for verifies.
    return 2;
  }

  @Override
  protected int getDeviceVerifyCMD() {
    return 8;
  }

  /**
   * Results from started activities are ignored here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {


  }
  /*
   *	Confirm DialogFragment
   */
  public static class confirmDialogFragment extends DialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      // The title follows the "targetMap" argument; OK starts the write and Cancel resumes
      // polling, both by casting getActivity, so this dialog only works when hosted by this
      // activity.
      return new AlertDialog.Builder(getActivity())
          .setTitle(getArguments().getInt("targetMap") == 0 ? R.string.action_write_template_map0 : R.string.action_write_template_map1)
          .setMessage(getString(R.string.message_confirm_template, "FICON"))
          .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              ((DefaultSettingActivity)getActivity()).onPreparedWriting();
              dismiss();
            }
          })
          .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              ((DefaultSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
            }
          })
          .create();
    }

    /**
     * Cancelling the dialog, or its Cancel button, restarts status polling after the normal
     * delay.
     */
    public void onCancel(DialogInterface dialog) {
      ((DefaultSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
    }
  }

  /*
   * TargetMap Selection DialogFragment
   */
  public static class choiseTargetDialogFragment extends DialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The chosen index, 0 or 1, becomes the target map handed to onPrepared, which then opens
      // the confirm dialog.
      final String[] items = {getString(R.string.action_map0), getString(R.string.action_map1)};
      return 	new AlertDialog.Builder(getActivity())
          .setTitle(R.string.action_choice)
          .setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item){
              ((DefaultSettingActivity)getActivity()).onPrepared(item);
              dismiss();
            }
          }).create();

    }

    /**
     * Dismissing without a choice resumes status polling after the normal delay.
     */
    public void onCancel(DialogInterface dialog) {
      ((DefaultSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
    }

  }
}
