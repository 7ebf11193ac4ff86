/*
 * Shows live engine readings from a connected device: an OpenGL engine-speed gauge, a throttle
 * peak meter, and text rows for rev limit, temperature, injection rate, map and supply voltage.
 * onResume either schedules a first status read, if a Bluetooth connection already exists, or
 * starts connecting. When a RequestConnection completes, a StatusReader is started. Each completed
 * StatusReader updates the views through onStatusRead and chains one more read after TIMER_PERIOD
 * unless paused. A StatusReader error drops the connection, clears the views, cancels the timer
 * and forgets the device. The timer field, currentVoltForTemperature and temperatureAlpha carry
 * state from one read to the next.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.ThrottlePositionMeterParams;
import com.obtevia.enigma.opengl.AfrChartRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class MeterActivity extends AbstractActivity implements 
  BluetoothCallback, SocketConnectCallback, DeviceTransmitCallback {
	
	private static final String LOG_TAG = "MeterActivity";
	private static final int MAX_ERROR_COUNT = 3;
	/**
	 * Passed straight to Timer.schedule as the delay, so it is in milliseconds; only reads after
	 * the first use it.
	 */
	private static final int TIMER_PERIOD = 100;
	
	GLSurfaceView engineSpeedView;
	/**
	 * createEngineSpeedRenderer returns this instance if it is already set; its params object is
	 * replaced on every onResume.
	 */
	AnalogMeter engineSppedRenderer;
	GLSurfaceView afrChartView;
	private AfrChartRenderer afrChartRenderer;
	GLSurfaceView throttlePositionView;
	PeakMeter throttlePositionRenderer;
	TextView throttlePositionValueView; 
	
	Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Holds a one-shot timer that is replaced for each scheduled read, and is null after pause,
	 * error or disconnect.
	 */
	Timer timer;
	/**
	 * Incremented on each StatusReader error and reset to 0 on resume and on every successful
	 * read.
	 */
	private int errorCount;
	/**
	 * The supply voltage balanced on the previous read, fed back into balanceVold on the next one;
	 * reset to 0 on resume and on any error.
	 */
	private float currentVoltForTemperature;
	/**
	 * Blink phase from 0 to 511 for the temperature text; values above 255 map back down, so alpha
	 * rises and falls.
	 */
	private int temperatureAlpha;

	public MeterActivity() {
		super();
		errorCount = 0;
		temperatureAlpha = 0;
	}
	
	AbstractActivity.getAFValueClass afValue;
	AbstractActivity.getAFValueClass afValueClass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());
		
		// The layout is picked once, by orientation at creation; both layouts must contain every
		// view id used below.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.tacho_vertical);
		} else {
			setContentView(R.layout.tacho_horizontal);
		}
		
		engineSpeedView = findViewById(R.id.engineSpeedView);
		// RGBA at 8 bits each, a 16-bit depth buffer and no stencil.
		engineSpeedView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		throttlePositionView = findViewById(R.id.thtottlePositionView);
		throttlePositionView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		throttlePositionValueView = findViewById(R.id.thtottlePositionMeterValue);
		engineSpeedView.setZOrderOnTop(true);
		engineSppedRenderer = createEngineSpeedRenderer();
		engineSppedRenderer.setNoteText(getString(R.string.note_rev_limit));
		engineSpeedView.setRenderer(engineSppedRenderer);
		// With WHEN_DIRTY a frame is drawn only after requestRender, so every value change below
		// is followed by requestRender on its view.
		engineSpeedView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		throttlePositionView.setZOrderOnTop(true);
		throttlePositionRenderer = createThrottlePositionRenderer();
		throttlePositionView.setRenderer(throttlePositionRenderer);
		throttlePositionView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		afrChartView = findViewById(R.id.afrChartView);

		afrChartView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		afrChartRenderer = new AfrChartRenderer();
		afrChartView.setRenderer(afrChartRenderer);
		afrChartView.setZOrderOnTop(true);
		afrChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		dispOffAFR();

		afValueClass = new AbstractActivity.getAFValueClass();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// scheduleToReadDeviceStatus cancels and replaces this timer, so this instance only
		// matters until the first read is scheduled.
		timer = new Timer();

		LinearLayout temperatureLayout = findViewById(R.id.waterTemperatureLayout);
        temperatureLayout.setVisibility(showTemperature() ? View.VISIBLE : View.GONE);
		TextView caption = findViewById(R.id.waterTemperatureCaption);
		// Codes 1–3 and 4–6 share captions (water, oil, engine); codes 4–6 also mean direct
		// readings in hasDirectTemperature. Any other code hides the row even when
		// showTemperature() is true.
		switch (whichTemperature()) {
		case 1 :
		case 4 :
			caption.setText(getString(R.string.name_water_temperature));
			break;
		case 2 :
		case 5 :
			caption.setText(getString(R.string.name_oil_temperature));
			break;
		case 3 :
		case 6 :
			caption.setText(getString(R.string.name_engine_temperature));
			break;
		default :
			temperatureLayout.setVisibility(View.GONE);
			break;
		}
		TextView unitView = findViewById(R.id.waterTemperatureUnit);
		
		unitView.setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature));

		LinearLayout injectionRateLayout = findViewById(R.id.injectionRateLayout);
        injectionRateLayout.setVisibility(showInjectionRate() ? View.VISIBLE : View.GONE);

		LinearLayout powerVoltageLyt = findViewById(R.id.powerVoltageLayout);
        powerVoltageLyt.setVisibility(showPowerVoltage() ? View.VISIBLE : View.GONE);

	    // The air/fuel rows are always hidden here, and again in adjustLayouts.
	    findViewById(R.id.afrateLayout).setVisibility(View.GONE);
		findViewById(R.id.afrChartArea).setVisibility(View.GONE);
		findViewById(R.id.afrChartView).setVisibility(View.GONE);

		// Fresh meter params on each resume, so a changed application setting is picked up before
		// the first read.
		engineSppedRenderer.params = new EngineSpeedMeterParams((BaseApplication)getApplication());
		throttlePositionRenderer.params = new ThrottlePositionMeterParams();

		// Blank every indicator before the first read arrives.
		setRevLimit(false);
		setRevLimitValue(null);
		setWaterTemperatureValue(null, true);
		setInjectionRateValue(null);
		setMapIndicaterValue(null);
		setPowerVoltageValue(null);

		errorCount = 0;
		// Without a selected device nothing is read. With an open connection the first read waits
		// 500 ms and the screen is kept on; otherwise connectDevice starts a connection, and reads
		// begin when the RequestConnection completes.
		if (getCurrentDevice() != null) {
			if (getBluetoothConnection() != null) {
				scheduleToReadDeviceStatus(500);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				connectDevice();
			}
		}
		setBarTitle(getString(R.string.title_meter));
		currentVoltForTemperature = 0.0f;
		resetViews();
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged( hasFocus );
        // adjustLayouts reads the measured height of leftArea, which is 0 before the first layout
        // pass; gaining focus comes after layout.
        if (hasFocus) adjustLayouts();
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
        adjustLayouts();
    }

    @Override
	public void onPause() {
		// Marked paused before the timer is cancelled, so a read that finishes afterwards neither
		// updates the views nor schedules another.
		setPaused(true);
		Logger.v(LOG_TAG, "onPause!");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		dispOffAFR();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConnected(boolean succeed) {
		super.onConnected(succeed);
		// The screen stays on only for a successful connection; onErrored and disconnectDevice
		// clear the flag.
		if (succeed)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!! - paused - " + isPaused());
		super.onCompleted(transmit);
		// A finished connection request starts the first StatusReader over a new string transmit
		// on the Bluetooth socket; the temperature and voltage rows are re-evaluated now that a
		// device is known.
		if (transmit instanceof RequestConnection) {
			SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
			StatusReader statusReader = new StatusReader(socketTransmit, this, getConnectionSocketNo());
			statusReader.start();
			LinearLayout temperatureLayout = findViewById(R.id.waterTemperatureLayout);
			temperatureLayout.setVisibility(showTemperature() ? View.VISIBLE : View.GONE);

			LinearLayout powerVoltageLyt = findViewById(R.id.powerVoltageLayout);
			powerVoltageLyt.setVisibility(showPowerVoltage() ? View.VISIBLE : View.GONE);
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			onStatusRead((StatusReader)transmit);
			errorCount = 0;
			// onResumeで再度スケジュールしている可能性もあるので
			// ここでのスケジュールにはpause判定が必要
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}
	
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onInComplete!! - paused - " + isPaused());
		// Same flow as onCompleted, except a finished connection request does not refresh row
		// visibility.
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
			StatusReader statusReader = new StatusReader(socketTransmit, this, getConnectionSocketNo());
			statusReader.start();
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			onStatusRead((StatusReader)transmit);
			errorCount = 0;
			// onResumeで再度スケジュールしている可能性もあるので
			// ここでのスケジュールにはpause判定が必要
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		// Only StatusReader failures tear down the session. Clearing the current device means the
		// next onResume neither reads nor reconnects until a device is chosen again.
		if (transmit instanceof StatusReader) {
			errorCount++;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			resetViews();
			setRevLimit(false);
			setRevLimitValue(null);
			setWaterTemperatureValue(null, true);
			setInjectionRateValue(null);
			setPowerVoltageValue(null);
			dispOffAFR();
			
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			setCurrentDevice(null);
		}
		// For any failing transmit, the voltage history is dropped and keeping the screen on is
		// released.
		currentVoltForTemperature = 0.0f;
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void showDeviceList() {
		// Forgets the selected device first, then starts connecting with the same target value as
		// connectDevice.
		setCurrentDevice(null);
		cmdTargetBlutooth = 11;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		cmdTargetBlutooth = 11;
		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		// The superclass disconnects first; afterwards no further reads are scheduled and the
		// gauges are redrawn with no value.
		super.disconnectDevice();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Logger.v(LOG_TAG, "disconnectDevice");
		resetViews();
		engineSpeedView.requestRender();
		throttlePositionView.requestRender();
		dispOffAFR();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void toCelsius() {
		// Updates the unit label at once instead of waiting for the next read.
		super.toCelsius();
		((TextView)findViewById(R.id.waterTemperatureUnit)).setText(getString(R.string.unit_temperature));
	}

	@Override
	protected void toFahrenheit() {
		super.toFahrenheit();
		((TextView)findViewById(R.id.waterTemperatureUnit)).setText(getString(R.string.unit_temperatureF));
	}
	
	@Override
	protected void toAFRate() {
		// The caption follows swAFRate() as it is after the superclass switch; toLambda uses the
		// same expression.
		super.toAFRate();
		((TextView)findViewById(R.id.afrateCaption)).
		setText(getString(swAFRate() ? R.string.name_lambda : R.string.name_afrate));
	}

	@Override
	protected void toLambda() {
		super.toLambda();
		((TextView)findViewById(R.id.afrateCaption)).
		setText(getString(swAFRate() ? R.string.name_lambda : R.string.name_afrate));
	}
	
	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);
		// The order values 11–14 place these four items after one another; the loop below also
		// titles items the superclass added.
		menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
		menu.add(Menu.FIRST, R.id.action_connect_device, 13, "connect_device");
		menu.add(Menu.FIRST, R.id.action_to_celsius,    12, "to_celsius");
		menu.add(Menu.FIRST, R.id.action_to_fahrenheit, 11, "to_fahrenheit");
		
		// Every item in the submenu, including the superclass's, is forced onto the action bar and
		// enabled if its id is matched.
		for (int index = 0; index < menu.size(); index++) {
			MenuItem item = menu.getItem(index);
			
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
			case R.id.action_disconnect_device:
				item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
				item.setEnabled(true);
				break;
				
			case R.id.action_connect_device:
				item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
				item.setEnabled(true);
				break;
				
			case R.id.action_to_celsius:
				item.setTitle(R.string.action_to_celsius);
				item.setEnabled(true);
				break;
	
			case R.id.action_to_fahrenheit:
				item.setTitle(R.string.action_to_fahrenheit);
				item.setEnabled(true);
				break;
				
			case R.id.action_to_afr:
				item.setTitle(R.string.action_to_afrate);
				item.setEnabled(true);
				break;
	
			case R.id.action_to_lambda:
				item.setTitle(R.string.action_to_lambda);
				item.setEnabled(true);
				break;
	
			default :
				break;
			}
		}
	}
	
	// エンジン回転数、スロットルポジションをリアルタイムに
	// 表示ビューに反映させる．ステータス値の読み込みはタイマースレッドから
	private void onStatusRead(StatusReader reader) {
		// Drops results that arrive after onPause, since the views may no longer be shown.
		if (isPaused()) { return; }
		RunningStatusAttribute status = reader.getRunningStatusAttribute();
		Logger.v(LOG_TAG, "onStatusRead - value =  " + status.engineSpeed);
		EngineSpeedMeterParams params = (EngineSpeedMeterParams) engineSppedRenderer.params;
		// The red zone follows the rev-limit value sent with each read.
		params.setRedZoneValue(status.revLimitValue);
		// Clamped so the needle never passes the end of the scale; this changes the status object
		// itself.
		if (status.engineSpeed > params.getMaxValue()) {
			status.engineSpeed = params.getMaxValue();
		}
		engineSppedRenderer.setValue(status.engineSpeed);
		engineSpeedView.requestRender();
		throttlePositionRenderer.setValue(status.throttlePosition);
		throttlePositionView.requestRender();
		throttlePositionValueView.setText(String.valueOf(status.throttlePosition));

		setRevLimit(status.revLimitSwitch());
		setRevLimitValue(status.revLimitValue);
		float waterTemperature;
		
		// Direct sensors send tenths of a degree, e.g. 853 becomes 85.3. Otherwise resAnalog is
		// balanced against the previous supply voltage, which is stored for the next read.
		if (hasDirectTemperature()) {
			waterTemperature = status.tempAnalog / 10.0f;
		} else {
			float voltageRatio = status.resAnalog;
			TemperatureConstant temperatureConstant = getTemperatureConstant();
			float supplyVold = temperatureConstant.balanceVold(voltageRatio, currentVoltForTemperature);
			currentVoltForTemperature = supplyVold;
			waterTemperature = temperatureConstant.temperatureWithVolt(supplyVold, status.engineRun());
		}
		// The engine-run flag decides whether the temperature is shown steady or blinking.
		setWaterTemperatureValue(waterTemperature, status.engineRun());
		setInjectionRateValue(status.injiRate);
		setMapIndicaterValue(status.selectMap());
		setPowerVoltageValue(status.powerVoltage);
	}

	private void resetViews() {
		// Null is passed as the no-value state for both renderers; each view is redrawn because
		// rendering is on request only.
		engineSppedRenderer.setValue(null);
		engineSpeedView.requestRender();
		throttlePositionRenderer.setValue(null);
		throttlePositionView.requestRender();
		throttlePositionValueView.setText(getString(R.string.value_none));
		setWaterTemperatureValue(null, true);

		setRevLimit(false);
		setRevLimitValue(null);
		setInjectionRateValue(null);
		setMapIndicaterValue(null);
		setPowerVoltageValue(null);
		dispOffAFR();
	}
	
	/**
	 * Reads are chained, not periodic: each completed read schedules one more. The initial read
	 * fires immediately and later ones wait TIMER_PERIOD ms (100). A new Timer replaces the field
	 * each time, after the previous one is cancelled.
	 */
	private void scheduleToReadDeviceStatus(boolean isInitial) {
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so a new one is made. Its thread is not a
		// daemon thread.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread, not the main thread.
				readStatusFromDevice();
			}
		}, isInitial ? 0l : TIMER_PERIOD);
	}

	// 指定した遅延の後にステータスを読み込む
	private void scheduleToReadDeviceStatus(int delay) {
		// Same chaining as the boolean overload, with an explicit delay; onResume uses 500 ms.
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

	private void adjustLayouts() {
		// GL Viewのサイズ調整
		Configuration configuration = getResources().getConfiguration();
		int width;
		int height;
		int statusBarHeight;
		int navigationBarHeight;
		// From API 30 the size comes from window metrics. Older versions use Display.getSize, and
		// the bar heights stay 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
			Insets insets = metrics.getWindowInsets()
					.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			width = metrics.getBounds().width();
			height = metrics.getBounds().height();
			statusBarHeight = insets.top;
			navigationBarHeight = insets.bottom;
		} else {
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Point realSize = new Point();
			disp.getSize(realSize);
			width = realSize.x;
			height = realSize.y;
			statusBarHeight = 0;
			navigationBarHeight = 0;
		}
		
		int tachoSize = 0;
		int lineHeight = 0;
		float multiply = 3.0f;
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.v(LOG_TAG, "adjustLayouts portrait");
			// Portrait starts with a gauge 80% of the width. Delta is 24% of the width, e.g. 259
			// px at width 1080. It is summed with the fixed row heights.
			tachoSize = (int)(width * 0.8f);
			int leftAreaHeight = ((LinearLayout)findViewById(R.id.leftArea)).getHeight();
			int delta = (int)(0.6f * width * 0.4f);
			int fixed = 
					((LinearLayout.LayoutParams)findViewById(R.id.mapIndicater).getLayoutParams()).height +
					0 +
					((LinearLayout.LayoutParams)findViewById(R.id.tachoThrottleBorder).getLayoutParams()).height +
					delta +
					((LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterBorder).getLayoutParams()).height + 
					((LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterCaption).getLayoutParams()).height +
					((LinearLayout.LayoutParams)findViewById(R.id.revLimit).getLayoutParams()).height +
					((LinearLayout.LayoutParams)findViewById(R.id.waterTemperatureCaption).getLayoutParams()).height +
					((LinearLayout.LayoutParams)findViewById(R.id.injectionRateCaption).getLayoutParams()).height +
					((LinearLayout.LayoutParams)findViewById(R.id.powerVoltageCaption).getLayoutParams()).height;
			// If gauge, fixed rows and a 180 px margin overflow leftArea, the gauge shrinks to 70%
			// and what is left is split over four borders. Example: width 1080, fixed 600, area
			// 1500 gives 864+600+180 = 1644 > 1500. The gauge becomes 756, leaving 144, so each
			// border is 36. An edge of -1 to -3 truncates to 0 and stays 0.
			if (tachoSize + fixed + 180 > leftAreaHeight) {
				tachoSize = (int)(width * 0.7f);
				int edge = leftAreaHeight - tachoSize - fixed;
				lineHeight = edge / 4;
				if (lineHeight < 0) {
					lineHeight = 1;
				}
			} else {
				// Roomy portrait screens get 45 px borders and a wider throttle meter (multiply
				// 3.5).
				lineHeight = 45;
				multiply = 3.5f;
			}
		} else {
			Logger.v(LOG_TAG, "adjustLayouts landscape");
			// Landscape sizes the gauge from the height (64%). lineHeight is not applied in
			// landscape.
			tachoSize = (int)(height * 0.64f);
			lineHeight = 45;
		}
		Logger.v(LOG_TAG, "adjustLayouts width/ height -" + tachoSize + "/" + height);

		// エンジン回転計のサイズをセット
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tachoSize, tachoSize);
		params.gravity = Gravity.CENTER;
		engineSpeedView.setLayoutParams(params);
		
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.v(LOG_TAG, "adjustLayouts portrait");
			// Throttle width is width × multiply / 5, so 60% or 70% of the width; height is 40% of
			// that. E.g. width 1080 at 3.0 gives 648 × 259.
			params = new LinearLayout.LayoutParams(
					(int)(width * (multiply / 5f)), (int)(width * (multiply / 5f)));
			params.height = (int)(params.width * 0.4f);
		} else {
			// The throttle meter takes the width beside the gauge less 20 px, capped at 80% of the
			// height. E.g. 1920×1080: gauge 691, 1209 capped to 864, height 345.
			params = new LinearLayout.LayoutParams(width - tachoSize - 20, width - tachoSize - 20);
			if (params.width > height * 0.8f) {
				params.width = (int)(height * 0.8f);
			}
			params.height = (int)(params.width * 0.4f);
		}
		throttlePositionView.setLayoutParams(params);
		// Every info row below gets this width, so they line up with the throttle meter.
		int throttleBorderWidth = params.width;

		// スロットルポジションボーダーの幅をセット
		params = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterBorder).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.thtottlePositionMeterBorder).setLayoutParams(params);
		params = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterHead).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.thtottlePositionMeterHead).setLayoutParams(params);
		params = (LinearLayout.LayoutParams)findViewById(R.id.revLimitArea).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.revLimitArea).setLayoutParams(params);
		params = (LinearLayout.LayoutParams)findViewById(R.id.waterTemperatureLayout).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.waterTemperatureLayout).setLayoutParams(params);


		params = (LinearLayout.LayoutParams)findViewById(R.id.injectionRateLayout).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.injectionRateLayout).setLayoutParams(params);

		params = (LinearLayout.LayoutParams)findViewById(R.id.powerVoltageLayout).getLayoutParams();
		params.width = throttleBorderWidth;
		findViewById(R.id.powerVoltageLayout).setLayoutParams(params);
		
		findViewById(R.id.afrateLayout).setVisibility(View.GONE);
		findViewById(R.id.afrChartArea).setVisibility(View.GONE);
		findViewById(R.id.afrChartView).setVisibility(View.GONE);

		// The four separators between rows share the space computed above, in portrait only.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			params = (LinearLayout.LayoutParams)findViewById(R.id.throttleRevLimitBorder).getLayoutParams();
			params.height = lineHeight;
			findViewById(R.id.throttleRevLimitBorder).setLayoutParams(params);

			params = (LinearLayout.LayoutParams)findViewById(R.id.revLimitTemperatureBorder).getLayoutParams();
			params.height = lineHeight;
			findViewById(R.id.revLimitTemperatureBorder).setLayoutParams(params);

			params = (LinearLayout.LayoutParams)findViewById(R.id.temperatureInjectionRateBorder).getLayoutParams();
			params.height = lineHeight;
			findViewById(R.id.temperatureInjectionRateBorder).setLayoutParams(params);

			params = (LinearLayout.LayoutParams)findViewById(R.id.injectionRateVoltageBorder).getLayoutParams();
			params.height = lineHeight;
			findViewById(R.id.injectionRateVoltageBorder).setLayoutParams(params);
		}
	}
	
	private void setRevLimit(boolean isON) {
		TextView revLimit = findViewById(R.id.revLimit);
		if (isON) {
			revLimit.setBackgroundColor(Color.RED);
		} else {
			// When off, the indicator is a dark red instead of blank, so it stays visible.
			revLimit.setBackgroundColor(Color.argb(0xff, 0x3f, 00, 00));
		}
	}

	private void setRevLimitValue(Integer revLimitValue) {
		TextView revLimitValuen = findViewById(R.id.revLimitValue);
		if (revLimitValue == null) {
			revLimitValuen.setText(R.string.no_content);
		} else {
			revLimitValuen.setText(String.valueOf(revLimitValue));
		}
	}
	
	private void setWaterTemperatureValue(Float value, boolean isEngineRun) {
		TextView temperature = findViewById(R.id.waterTemperatureValue);
		if (value == null) {
			temperature.setText("");
		} else {
			// Clamped to -40..180 °C before conversion, so Fahrenheit spans -40..356. Example:
			// 85.3 gives 185.54, rounded to 186.
			if (value > 180) {
				value = 180f;
			}
			if (value < -40) {
				value = -40f;
			}
			temperature.setText(String.valueOf(swTemperature() ?
					Math.round(value * 1.8f + 32f) :
						Math.round(value)));
			// While the engine runs the text is opaque. Otherwise alpha steps by 50 per read and
			// wraps after 511. From 255 the values go 305, 355 … 555, shown as 206, 156, 106, 56,
			// 6, then 0, 50, and so on.
			if (isEngineRun) {
				temperatureAlpha = 255;
			} else {
				temperatureAlpha = temperatureAlpha + 50;
				if (temperatureAlpha > 511) {
					temperatureAlpha = 0;
				}
			}
			// The text is black; only its alpha changes.
			temperature.setTextColor(Color.argb(
					temperatureAlpha > 255 ? 511 - temperatureAlpha : temperatureAlpha,
							0, 0, 0));
		}
		
		((TextView)findViewById(R.id.waterTemperatureUnit)).
		setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature));
	}
		
	private void setInjectionRateValue(Integer injiRate) {
		TextView injectionRateValue = findViewById(R.id.injectionRateValue);
		if (injiRate == null) {
			injectionRateValue.setText(R.string.no_content);
			
		} else {
			// The raw value is in tenths, e.g. 125 shows as 12.5. The format uses the default
			// locale, so the decimal separator may differ.
			injectionRateValue.setText(String.format("%.1f", injiRate / 10.0f));
		}
	}
	
	private void setMapIndicaterValue(Integer map) {
		TextView map0Indicater = findViewById(R.id.mapIndicater);
		BaseApplication app = (BaseApplication)getApplication();
		// Without a model the map indicator stays blank. A value of 1 shows map 1; any other
		// non-null value shows map 0.
		if (map == null || app.getModel() == null) {
			map0Indicater.setText("");
		} else if (map == 1){
			map0Indicater.setText(R.string.indicate_map1);
		} else {
			map0Indicater.setText(R.string.indicate_map0);
		}
	}
	
	private void setPowerVoltageValue(Integer vp) {
		TextView powerVoltageValue = findViewById(R.id.powerVoltageValue);
		if (vp == null) {
			powerVoltageValue.setText(R.string.no_content);
			
		} else {
			// Tenths of a volt, e.g. 138 shows as 13.8, formatted with the default locale.
			powerVoltageValue.setText(String.format("%.1f", vp / 10.0f));
		}
	}

	private void setAFRateValue(String value, int color) {
		TextView afRateView = findViewById(R.id.afrateValue);
		afRateView.setText(value);
		afRateView.setTextColor(color);
	}
	
	private AnalogMeter createEngineSpeedRenderer() {
		// Returns the existing renderer when one is already set; otherwise builds one with sizes
		// converted through pxFromDpi.
		if (engineSppedRenderer != null) return engineSppedRenderer;
		
		AnalogMeter renderer = new AnalogMeter();
		renderer.setScaleFontSize(pxFromDpi(16));
		renderer.setValueFontSize(pxFromDpi(24));
		renderer.setNoneValue(getString(R.string.not_connected));
		return renderer;
	}
	
	private PeakMeter createThrottlePositionRenderer() {
		// Same reuse rule as the engine-speed renderer; this meter only gets a scale font.
		if (throttlePositionRenderer != null) return throttlePositionRenderer;
		
		PeakMeter renderer = new PeakMeter();
		renderer.setScaleFontSize(pxFromDpi(16));
		return renderer;
	}

	private int pxFromDpi(int dpi){
	    return DeviceUtils.dpiToPx(dpi, this);
	}
	
	private boolean hasDirectTemperature() {
		// True for codes 4–6, which makes onStatusRead use tempAnalog instead of the resistance
		// and voltage path.
		switch (whichTemperature()) {
		case 4 :
		case 5 :
		case 6 :
			return true;
			
			default :
				return false;
		}
	}

	protected void dispOffAFR() {
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
	}
}
