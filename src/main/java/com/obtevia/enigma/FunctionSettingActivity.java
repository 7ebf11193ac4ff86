/*
 * Drives a settings screen that reads function parameters from a connected device over a Bluetooth
 * socket, shows them for editing, writes them back and then verifies the write. Each device step
 * is a transmit object started here. Its completion returns through onCompleted or onInCompleted,
 * which dispatch on the transmit's type to the next step: ParameterReader, an optional map choice,
 * FunctionReader, then repeated StatusReader polls. Saving validates the fields, sets
 * cmdTargetBlutooth to 4 and reconnects; when a RequestConnection completes, that code picks the
 * step, and a finished FunctionWriter leads straight to a FunctionVerifyer. The base class's
 * shared FunctionParameters holds the loaded values, and null there marks the screen as not
 * loaded.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.FunctionReader;
import com.obtevia.enigma.device.FunctionVerifyer;
import com.obtevia.enigma.device.FunctionWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.FunctionParameters;

import java.util.Timer;
import java.util.TimerTask;

public class FunctionSettingActivity extends AbstractActivity {
	
	private static final String LOG_TAG ="FunctionSettingActivity";
	
	/**
	 * Delay in milliseconds before the next status read when scheduleToReadDeviceStatus gets
	 * false, which every caller here passes.
	 */
	private static final int TIMER_PERIOD = 5 * 1000;
	/**
	 * Holds the pending one-shot status read. It is cancelled and nulled in onPause and before
	 * each function read, write and verify, so no status read fires during those transmits;
	 * onStatusRead only reschedules while it is non-null, so nulling it ends the polling chain.
	 */
	Timer timer;
	
	Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Map index picked in the choice dialog (0 or 1), or 0 when the device has no map selection;
	 * readFunctionParameters copies it into the new FunctionParameters.
	 */
	private int targetMap =0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.function_setting);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_function_setting);
		
		((Button)findViewById(R.id.saveLimiterCutButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareWritingParameters();
			}
		});
		
		((TextView)findViewById(R.id.limiterSettingAlertView)).setText(getString(R.string.message_alert_enigma_setting_not_loading, "FICON"));
		// Starts with the inputs enabled and the alert hidden; onResume then disables them through
		// updateToDiscounetedStatus until a read succeeds.
		showAlertNotLoading(false);
		((Button)findViewById(R.id.saveLimiterCutButton)).setText(getString(R.string.action_write_enigma, "FICON"));
	
		
		findViewById(R.id.pitInLimiterArea).setVisibility(showPitInLimit()? View.VISIBLE: View.GONE);
		findViewById(R.id.pitInLimitArea).setVisibility(showPitInLimit()? View.VISIBLE: View.GONE);
		if(showPitInLimit()){
			((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					onChangePitInLimiter((CheckBox)button, isChecked);
				}
			});
			((CheckBox)findViewById(R.id.pitInLimiterOffCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					onChangePitInLimiter((CheckBox)button, isChecked);
				}
			});
		}
		
		findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		// The live caution only runs when getRPMWarning is positive, and the alert text carries
		// that threshold.
		if(getRPMWarning() > 0){
			((TextView)findViewById(R.id.limiterValueAlertView)).setText(getString(R.string.message_caution_ecu_error, 
					getRPMWarning()));
			((EditText)findViewById(R.id.revLimitEditText)).addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
					try{
						// The field holds hundreds of rpm: typing 90 gives 9000, which shows the
						// caution when the warning is 9000 or lower. Empty or partial text fails
						// to parse and leaves the alert as it was.
						int revLimit = Integer.valueOf(s.toString())*100;
						showCoutionECUError(revLimit);
					}catch(NumberFormatException nfe){
					}
				}
			}); 
		}

		findViewById(R.id.loopbackArea).setVisibility(showLoopback()? View.VISIBLE: View.GONE);
		if(showLoopback()){
			((CheckBox)findViewById(R.id.loopbackOnCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					onChangeLoopback((CheckBox)button, isChecked);
				}
			});
			((CheckBox)findViewById(R.id.loopbackOffCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					onChangeLoopback((CheckBox)button, isChecked);
				}
			});
		}
		
		findViewById(R.id.vvaArea).setVisibility(showVVA()? View.VISIBLE: View.GONE);
		
	}

	@Override
	public void onResume(){
		super.onResume();

		setBarTitle(getString(R.string.title_function_setting));
		
		findViewById(R.id.saveLimiterCutButton).setVisibility(
				getBluetoothConnection()!=null? View.VISIBLE: View.INVISIBLE);
		
		((CheckBox)findViewById(R.id.pitInLimiterOffCheckBox)).setChecked(true);

		((CheckBox)findViewById(R.id.loopbackOffCheckBox)).setChecked(true);
		
		// Clears any loaded parameters, so the first StatusReader completion after this goes to
		// readParameters rather than onStatusRead.
		updateToDiscounetedStatus();
		

		Logger.v(LOG_TAG, "connect to device");
		// An open connection is reused and the parameter read (command 5) starts at once;
		// otherwise connectDevice reconnects with the same command queued.
		if(getBluetoothConnection()!=null&& getBluetoothConnection().isOpened()){
			cmdTargetBlutooth = 5;
			executeDeviceCmd();
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		}else{
			connectDevice();
		}

	}

	@Override
    protected void addSettingMenuItem(SubMenu settingMenu){
    	super.addSettingMenuItem(settingMenu);
    	
    	MenuItem item ;
    	
     	// Disables the entry that would open this same screen.
     	for(int i = 0; i< settingMenu.size(); i++){
    		item = settingMenu.getItem(i);
    		if(item.getItemId()== R.id.action_function_setting){
    			item.setEnabled(false);
    		}
    	}
    }
	


	@Override
	public void onPause(){
		// Stops polling and copies the typed rev limit, converted from hundreds to rpm, into the
		// shared parameters; an empty or non-numeric field leaves the stored value. Resetting
		// cmdTargetBlutooth to 0 leaves no command for a later RequestConnection completion to
		// run.
		setPaused(true);
    	if(timer!=null){
    		timer.cancel();
    		timer = null;
    	}
    	
    	Integer revLimit= null;
    	try{
    		revLimit= Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
    	}catch(NumberFormatException nfe){}
    	if(getFunctionParameters()!=null&& revLimit!= null){
    		getFunctionParameters().setRevLimit(revLimit);
        }
		cmdTargetBlutooth = 0;
		hideProgress();
	
		super.onPause();
	}

	@Override
	protected void showDeviceList(){
		if(getBluetoothConnection()!= null){
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		
		cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice(){
		// Unlike showDeviceList, this does not clear the current device before reconnecting with
		// command 5 queued.
		disconnectDevice();
		cmdTargetBlutooth = 5;
		startConnectingToDevice();
	}
    @Override
	protected void addOptionMenuItem(SubMenu optionMenu){
    	super.addOptionMenuItem(optionMenu);


		// Adds both items to group 1 at orders 13 and 14; the loop then shows every item in the
		// submenu as an action and sets these two titles from formatted strings.
		optionMenu.add(1, R.id.action_connect_device, 13, "device_list");
		optionMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		MenuItem item ;
    	for(int i = 0; i< optionMenu.size(); i++){
    		item = optionMenu.getItem(i);
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			int itemId = item.getItemId();
  			if (itemId == R.id.action_connect_device) {
				item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
				item.setEnabled(true);
  			} else if (itemId == R.id.action_disconnect_device) {
				item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
				item.setEnabled(true);
			}
    	}
    }

  	@Override
	protected void showConnectionStatus(){
  		super.showConnectionStatus();

  			findViewById(R.id.saveLimiterCutButton).setVisibility(View.VISIBLE);
  		// Save is offered only while the connection is open and function parameters are loaded,
  		// while the alert and disabled inputs follow the connection alone.
  		findViewById(R.id.saveLimiterCutButton).setVisibility(
				(getBluetoothConnection()!= null&& getBluetoothConnection().isOpened()&& getFunctionParameters()!= null)? View.VISIBLE: View.INVISIBLE);
  		showAlertNotLoading(!(getBluetoothConnection()!= null&& getBluetoothConnection().isOpened()));
  	}


	@Override
	public void onConnected(boolean isConnected) {
		super.onConnected(isConnected);
		
		// The keep-screen-on flag set here is cleared again in onErrored and disconnectDevice.
		if(isConnected)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}

	@Override
	public void onCompleted(final AbstractDeviceTransmit device) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(device);
		// A StatusReader that completes before function parameters are loaded restarts the load
		// with readParameters instead of updating the status.
		if(device instanceof RequestConnection){
			Logger.v(LOG_TAG, "onComplete 1 !!");
			
			onRequestConnectionRecieved();
		}else if(device instanceof StatusReader){
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if(getFunctionParameters()!= null){
				onStatusRead((StatusReader)device);
			}else{
				readParameters();
			}
		}else  if(device instanceof FunctionReader){
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			
			onFunctionRead((FunctionReader)device);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else if(device instanceof FunctionWriter){
			unfixScreenOrientation();
			
			onFunctionWrite((FunctionWriter)device);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else if(device instanceof FunctionVerifyer){
			unfixScreenOrientation();
			
			// Passing true makes onFunctionVerify report success; onInCompleted passes false for
			// the same transmit.
			onFunctionVerify((FunctionVerifyer)device, true);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else if(device instanceof ParameterReader){
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
	
			onParametersRead((ParameterReader)device);
	
			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else{

			super.onCompleted(device);
		}

	}
	
	@Override
	public void onInCompleted(final AbstractDeviceTransmit device) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(device);
		if(device instanceof RequestConnection){
			Logger.v(LOG_TAG, "onComplete 1 !!");
			
			onRequestConnectionRecieved();
		}else if(device instanceof StatusReader){
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if(getFunctionParameters()!= null){
				onStatusRead((StatusReader)device);
			}else{
				readParameters();
			}
		}else if(device instanceof FunctionReader){
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			
			onFunctionRead((FunctionReader)device);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else if(device instanceof FunctionWriter){
			unfixScreenOrientation();
			
			onFunctionWrite((FunctionWriter)device);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else if(device instanceof FunctionVerifyer){
			unfixScreenOrientation();
			
			onFunctionVerify((FunctionVerifyer)device, false);

			if(!(getBluetoothConnection()==null|| !getBluetoothConnection().isOpened())){
				isPaused();
			}
		}else{
			super.onCompleted(device);
		}
		
		
	}
	

	@Override
	public void onErrored(AbstractDeviceTransmit device, DeviceTransmitError deviceTransmitError){
		super.onErrored(device, deviceTransmitError);
		updateToDiscounetedStatus();
		
		// Only a failed function read clears the edit fields and on boxes; other failures keep
		// what the user typed.
		if(device instanceof FunctionReader){
			((EditText)findViewById(R.id.revLimitEditText)).setText("");
			((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(false);
			((EditText)findViewById(R.id.pitInLimitEditText)).setText("");
			((CheckBox)findViewById(R.id.loopbackOnCheckBox)).setChecked(false);
			((EditText)findViewById(R.id.vvaSwitchEditText)).setText("");
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	@Override
	public void onStatus(final AbstractDeviceTransmit device, int status){
		valueProgress(status);
	}

	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		updateToDiscounetedStatus();
		
		super.onFailedToOpenConnection();
		
	}
	
    @Override
	protected void disconnectDevice(){
    	super.disconnectDevice();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
    }
  

	@Override
	protected void executeDeviceCmd(){
		
		// Runs the queued command at once on an open connection and then clears it, so a later
		// RequestConnection completion does not repeat it; with no open connection the code is
		// kept.
		if( getBluetoothConnection()!= null&& getBluetoothConnection().isOpened()){
			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}

	// 5: read parameters, 4: write function parameters, 9: verify function parameters
	private void onRequestConnectionRecieved(){
		// Any other code, such as 0 after a pause or after executeDeviceCmd, does nothing.
		if(cmdTargetBlutooth == 5){
			readParameters();
		}else if(cmdTargetBlutooth == 4){
			writeFunctionParameters();
		}else if(cmdTargetBlutooth == 9){
			verifyFunctionParameters();
		}
	}
	
	private void onStatusRead(final StatusReader devcie){
		Logger.v(LOG_TAG, "onStatusRead");
		
		showAlertNotLoading(false);

		showConnectionStatus();
		
		// Rescheduling needs timer to still be set: once a read, write, verify or pause has
		// cancelled and nulled it, this completion ends the polling.
		if(!isPaused()&& timer != null){
			scheduleToReadDeviceStatus(false);
		}
	}
	
	private void onParametersRead(final ParameterReader device) {
		hideProgress();
		 
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
 
		DeviceParameters params = device.getParameters();
		Boolean isMapSelect = params.isMapSelect();
		
		showConnectionStatus();
 
		unfixScreenOrientation();
		
		// Devices with map selection ask for map 0 or 1 first; cancelling that dialog resumes
		// status polling without any function read.
		if(isMapSelect){
			new choiseTargetDialogFragment().show(getSupportFragmentManager(), "choiseTarget");
		}
		else{
			onPrepared(0);
		}
	}

	private void onPrepared(int map){
		targetMap = map;
		
		readFunctionParameters();
	}

	/**
	 * The list position picked (0 or 1) becomes the target map. The fragment must be shown from a
	 * FunctionSettingActivity, because both callbacks cast getActivity to it.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		 String[] items = {
				 this.getString(R.string.action_map0),
				 this.getString(R.string.action_map1),
		 };
		 return new AlertDialog.Builder(getActivity())
		   .setTitle(R.string.action_choice)
		   .setItems(items, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   ((FunctionSettingActivity)getActivity()).onPrepared(which);
				   dismiss();
				   
			   }
		   }).create();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			((FunctionSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

	
	private void onFunctionRead(final FunctionReader device){
		hideProgress();
		 
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
 
		// Reads from the shared object that readFunctionParameters handed to the FunctionReader,
		// not from the reader itself.
		FunctionParameters params = getFunctionParameters();	
		
		((EditText)findViewById(R.id.revLimitEditText)).setText(params.getRevLimit()>0? String.valueOf(params.getRevLimit()/100): "");
		((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(params.isPitInLimitter());
		((EditText)findViewById(R.id.pitInLimitEditText)).setText(params.getPitInLimit()>0? String.valueOf(params.getPitInLimit()/100): "");
		((EditText)findViewById(R.id.vvaSwitchEditText)).setText(params.getVVASwitch() > 0? String.valueOf(params.getVVASwitch()/100): "");
		showCoutionECUError(params.getRevLimit());
		
		if(showLoopback()){
			((CheckBox)findViewById(R.id.loopbackOnCheckBox)).setChecked(params.getLoopbackSwitch()==1);
		}
		
		((Button)findViewById(R.id.saveLimiterCutButton)).setText(getString(
				params.getTargetMap()==0? 
						R.string.action_write_enigma_map0:
						R.string.action_write_enigma_map1
				, "FICON"));
		
		showAlertNotLoading(false);

		showConnectionStatus();
		
		unfixScreenOrientation();
		
		if(!isPaused()){
			scheduleToReadDeviceStatus(false);
		}
	}
	private void onFunctionWrite(final FunctionWriter device){
		hideProgress();
		 
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		showAlertNotLoading(false);
		// A completed write always goes straight to verification of the same shared parameters;
		// the success notice only comes from the verify.
		verifyFunctionParameters();
	}

	private void onFunctionVerify(final FunctionVerifyer verifyer, boolean result){
		hideProgress();
		showAlertNotLoading(false);
		
		showConnectionStatus();
		
		if(result){	
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			
			// Values in the message come from the verifier's parameters and are passed as stored,
			// not divided by 100, while the map wording follows the shared parameters.
			FunctionParameters params = verifyer.getParameters();
			
			String message = 	getString(
					getFunctionParameters().getTargetMap()==0? 
							R.string.message_notice_write_limiter_completed_map0: 
								R.string.message_notice_write_limiter_completed_map1, 
					params.getRevLimit() );
			if(showPitInLimit()){
				if(params.isPitInLimitter()){
					message+= "\n" + getString(R.string.message_notice_write_pitin_limiter_on_completed, params.getPitInLimit() );
				
				}else{
					message+= "\n" + getString(R.string.message_notice_write_pitin_limiter_off_completed, params.getPitInLimit() );
				}
			}
			if(showLoopback()){
				if(params.getLoopbackSwitch()==1){
					message+= "\n" + getString(R.string.name_loopback_normal);
				
				}else{
					message+= "\n" + getString(R.string.name_loopback_stop);
				}
			}
			if(showVVA()){
				message += "\n" + getString(R.string.message_notice_write_vva_switch_completed, params.getVVASwitch() );
			}
			
			// Dismissing the notice releases the orientation that writeFunctionParameters fixed
			// before the write.
			notice(message, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}else{
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			
			notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
		// Polling resumes after either outcome unless the screen is paused.
		if(!isPaused()){
			scheduleToReadDeviceStatus(false);
		}
		
	}

	private void readParameters(){
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma, "FICON"));
		
		// Each transmit gets a new SocketStringTransmit over the current Bluetooth connection,
		// with this activity passed in; its completion is handled in onCompleted.
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader deviceTransmit = new ParameterReader(transmit, this, getConnectionSocketNo());
		DeviceParameters parameters = new DeviceParameters();
		deviceTransmit.setParameters(parameters);
		
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		
		deviceTransmit.start();
	}
	
	private void readFunctionParameters(){
		if(timer!=null){
			timer.cancel();
			timer= null;
		}
		
		showHorizontalProgress(getString(R.string.message_progress_read_from_enigma, "FICON"));
		
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		FunctionReader deviceTransmit = new FunctionReader(transmit, this, getConnectionSocketNo());
		// A new object replaces the shared parameters before the read, so earlier values are
		// dropped and onFunctionRead reads this one back.
		FunctionParameters parameters = new FunctionParameters();
		setFunctionParameters(parameters);
		parameters.setTargetMap(targetMap);
		deviceTransmit.setParameters(parameters);
		
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		
		deviceTransmit.start();
	}

	/**
	 * Nothing is sent if validation fails. Otherwise polling stops and a connection starts with
	 * command 4, so the write itself runs from onRequestConnectionRecieved.
	 */
	private void prepareWritingParameters(){
		String message = validate();
		if(message!= null){
			alert(message);
			return;
		}

		if(timer!=null){
			timer.cancel();
			timer= null;
		}
		cmdTargetBlutooth = 4;
		startConnectingToDevice();
	}
	
	private void writeFunctionParameters(){
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		FunctionWriter deviceTransmit = new FunctionWriter(transmit, this, getConnectionSocketNo());
		
		// Fields that fail to parse keep the value already in the shared parameters; validate has
		// already required a parsable rev limit, and a pit-in limit only while the limiter is on.
		Integer revLimit= null;
    	try{
    		revLimit= Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
    	}catch(NumberFormatException nfe){}
    	if(revLimit!= null){
    		getFunctionParameters().setRevLimit(revLimit);
        }

    	if(showPitInLimit()){
			Integer pitInLimit= null;
	    	try{
	    		pitInLimit= Integer.valueOf(((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString())*100;
	    	}catch(NumberFormatException nfe){}
	    	// The on/off state is copied whenever the pit-in area is shown, even if the limit
	    	// field is empty.
	    	getFunctionParameters().setPitInLimitter(((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked());
	    	if(pitInLimit!= null){
	    		getFunctionParameters().setPitInLimit(pitInLimit);
	        }
    	}
    	

    	if(showVVA()){
			Integer vvaSwitch= null;
	    	try{
	    		vvaSwitch= Integer.valueOf(((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString())*100;
	    	}catch(NumberFormatException nfe){}
	    	if(vvaSwitch!= null){
	    		getFunctionParameters().setVVASwitch(vvaSwitch);
	        }
    	}
    	

    	if(showLoopback()){
    		// Loopback goes out as 1 for the on box and 0 otherwise, matching the ==1 checks in
    		// onFunctionRead and onFunctionVerify.
    		getFunctionParameters().setLoopbackSwitch(
					((CheckBox)findViewById(R.id.loopbackOnCheckBox)).isChecked() ? 1: 0 );
    	}
    	

		showHorizontalProgress(getString(R.string.message_progress_write_to_enigma, "FICON"));

		deviceTransmit.setParameters(getFunctionParameters());
		
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		
		// Orientation stays fixed while writing; the completion branches in onCompleted and
		// onInCompleted release it.
		fixScreenOrientation();
		deviceTransmit.start();		
		
	}

	
	private void verifyFunctionParameters(){
		if(timer!=null){
			timer.cancel();
			timer= null;
		}

		showHorizontalProgress(getString(R.string.message_progress_verify_with_enigma, "FICON"));
		
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		FunctionVerifyer verifyer = new FunctionVerifyer(transmit, this, getConnectionSocketNo());
		verifyer.setParameters(getFunctionParameters());
		
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		
		verifyer.start();		
		
	}
	

	/**
	 * Keeps the pair mutually exclusive. Checking on while off is checked unchecks off; off's
	 * listener then sees on already true and stops. Unchecking on checks off, so after any user
	 * toggle exactly one box of the pair is checked.
	 */
	private void onChangePitInLimiter(CheckBox checkbox, boolean isChecked){
		CheckBox onBox = findViewById(R.id.pitInLimiterOnCheckBox);
		CheckBox offBox = findViewById(R.id.pitInLimiterOffCheckBox);
		if(checkbox == onBox){
			if(offBox.isChecked()==isChecked){
				offBox.setChecked(!isChecked);
			}
		}else{
			if(onBox.isChecked()==isChecked){
				onBox.setChecked(!isChecked);
			}
		}
	}
	
	private void onChangeLoopback(CheckBox checkbox, boolean isChecked){
		CheckBox onBox = findViewById(R.id.loopbackOnCheckBox);
		CheckBox offBox = findViewById(R.id.loopbackOffCheckBox);
		if(checkbox == onBox){
			if(offBox.isChecked()==isChecked){
				offBox.setChecked(!isChecked);
			}
		}else{
			if(onBox.isChecked()==isChecked){
				onBox.setChecked(!isChecked);
			}
		}
	}
	
	/**
	 * Checks the rev limit, then the pit-in limit, then the VVA switch, and returns the first
	 * failure message, or null when all pass.
	 */
	private String validate(){
		String message = null;
		Integer tempRevLimit= null;
    	try{
    		tempRevLimit= Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
    	}catch(NumberFormatException nfe){}
    	
		int maxRPM = getMaxEngineRPM();
		int minRPM = FunctionParameters.minRevLimit();
		// An empty or non-numeric rev limit fails the same way an out-of-range one does; the range
		// runs from FunctionParameters.minRevLimit to getMaxEngineRPM.
		if(tempRevLimit!= null&& FunctionParameters.isValidRevLimit(tempRevLimit, maxRPM, minRPM)){
			message = null;
		}else{
			message = getString(R.string.message_alert_outof_rev_limit,
					minRPM,
					maxRPM);
		}
		if(message!= null){
			return message;
		}
		
    	if(showPitInLimit()){
			boolean isPitInLimitter = ((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked();
			Integer pitInLimit= null;
	    	try{
	    		pitInLimit= Integer.valueOf(((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString())*100;
	    	}catch(NumberFormatException nfe){}
			
			// With the limiter on, the pit-in limit is required and must be valid; with it off, an
			// empty field passes but any typed value must still be valid.
			if(isPitInLimitter){
		    	if(pitInLimit!= null&& FunctionParameters.isValidPitInLimit(pitInLimit)){
		    		message = null;
		    	}else{
					message = getString(R.string.message_alert_outof_pit_in_limit,
							FunctionParameters.minPitInLimit(),
							FunctionParameters.maxPitInLimit());
		    	}
		    }else{
		    	
		    	if(pitInLimit== null|| FunctionParameters.isValidPitInLimit(pitInLimit)){
		    		message = null;
		    	}else{
					message = getString(R.string.message_alert_outof_pit_in_limit_when_off,
							FunctionParameters.minPitInLimit(),
							FunctionParameters.maxPitInLimit());
				}
		    }
    	}
		if(message!= null){
			return message;
		}

		if(showVVA()){
			Integer vvaSwitch= null;
	    	try{
	    		vvaSwitch= Integer.valueOf(((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString())*100;
	    	}catch(NumberFormatException nfe){}
	    	// An empty field fails, and both bounds are inclusive: with bounds 3000 and 8000,
	    	// typing 30 gives 3000 and passes, while 81 gives 8100 and fails.
	    	if(vvaSwitch== null|| vvaSwitch.intValue() > getMaxVVA()||vvaSwitch.intValue() < getMinVVA()){
				message = getString(R.string.message_alert_outof_vva_switch,
						getMinVVA(),
						getMaxVVA());
			}
		}
		
		return message;
	}
	
	/**
	 * Arms a one-shot status read, not a repeating one: the task runs once after 0 ms or
	 * TIMER_PERIOD (5000 ms), and polling only continues because onStatusRead schedules the next
	 * read. A new Timer replaces the field each time, after the previous one is cancelled; callers
	 * cancel it when they need polling stopped.
	 */
	private void scheduleToReadDeviceStatus(boolean isImidiate){
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		if (timer != null) {
			timer.cancel();
		}
		// The task runs on the Timer's own thread, so readStatusFromDevice is called off the main
		// thread.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, isImidiate? 0: TIMER_PERIOD);
	}

	/**
	 * True shows the alert and disables every input; false hides it, keeping its space with
	 * INVISIBLE, and enables them.
	 */
	private void showAlertNotLoading(boolean isVisible){
		
		findViewById(R.id.limiterSettingAlertView).setVisibility(
				isVisible? View.VISIBLE: View.INVISIBLE);
		
		findViewById(R.id.revLimitEditText).setEnabled(!isVisible);
		findViewById(R.id.pitInLimiterOnCheckBox).setEnabled(!isVisible);
		findViewById(R.id.pitInLimiterOffCheckBox).setEnabled(!isVisible);
		findViewById(R.id.pitInLimitEditText).setEnabled(!isVisible);
		findViewById(R.id.loopbackOnCheckBox).setEnabled(!isVisible);
		findViewById(R.id.loopbackOffCheckBox).setEnabled(!isVisible);
		findViewById(R.id.vvaSwitchEditText).setEnabled(!isVisible);
	}
	
	/**
	 * Shows the caution when revLimit is at or above getRPMWarning, and keeps it hidden when the
	 * warning is 0 or less. Callers pass rpm, not hundreds.
	 */
	private void showCoutionECUError(int revLimit){
		if(getRPMWarning()> 0){
			findViewById(R.id.limiterValueAlertView).setVisibility(
					revLimit >= getRPMWarning() ? View.VISIBLE: View.INVISIBLE);
		}else{
			findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Pressing OK reconnects through connectDevice, which queues the parameter read again.
	 */
	protected void alertAndReload(String message){
		new AlertDialog.Builder(FunctionSettingActivity.this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_alert)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						connectDevice();
		}}).show();
	}


	
	/**
	 * Marks the screen as not loaded: inputs disabled, shared parameters cleared, and the save
	 * button hidden by showConnectionStatus because the parameters are now null.
	 */
	private void updateToDiscounetedStatus(){
		showAlertNotLoading(true);

		setFunctionParameters(null);
		showConnectionStatus();
	}
}
