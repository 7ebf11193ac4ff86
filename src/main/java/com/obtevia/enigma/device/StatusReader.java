/*
 * Polls the device's running status: start() sends the read request, and onDataArrived decodes a
 * 69-character S reply into a fresh RunningStatusAttribute, then notifies the callback. The reply
 * body is a run of four-hex-digit fields addressed by the IDX_ constants through
 * extraction4String. Replies with the wrong length or first letter are dropped without any
 * callback, and nothing is reported once the reader is canceled.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;

public class StatusReader extends AbstractDeviceTransmit {
	private RunningStatusAttribute runningStatusAttribute;

	static final String REQUEST_READ = "s";
	static final String RESULT_READ = "S";
	/**
	 * One marker character plus 68 body characters, that is, 17 fields of four hex digits.
	 */
	static final int RESULT_READ_COUNT = 69;

	static final int IDX_RUNNING_STATUS = 0;
	static final int IDX_ENGINE_SPEED = 1;
	static final int IDX_THROTTLE_POSOTION = 2;
	static final int IDX_TPS_ANALOG = 3;
	static final int IDX_RES_ANALOG = 5;
	static final int IDX_INJI_ANALOG = 6;
	static final int IDX_INJI_RATE = 7;
	static final int IDX_REV_LIMIT = 8;
	static final int IDX_TEMP_ANALOG = 9;
	static final int IDX_AIR_TEMP = 10;
	static final int IDX_POWER_VOLTAGE = 11;
	static final int IDX_AFRATE = 16;

	/**
	 * Static, so the debug flag and counter are shared by every StatusReader.
	 */
	static Boolean isDebug = false;
	static int counterForDebug = 0;

	public StatusReader(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public boolean start() {
		// Clears an earlier cancel so that this poll's reply is delivered.
		setCanceled(false);
		return write(REQUEST_READ + super.connectionSocketNo);
	}

	public RunningStatusAttribute getRunningStatusAttribute() {
		return runningStatusAttribute;
	}

	public void onDataArrived(String val) {
		if (isCanceled()) {
			return;
		}
		if (val.startsWith("E2")) {
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		} else if (val.startsWith("E1")) {
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		}
		Logger.v("StatusReader", "onDataArrived, val = " + val);

		if (val.length() != RESULT_READ_COUNT) {
			return;
		} else if (!val.substring(0, 1).equalsIgnoreCase(RESULT_READ)) {
			return;
		}
		String result = val.substring(1);
		try {
			runningStatusAttribute = new RunningStatusAttribute();
			runningStatusAttribute.runningStatus = Integer.valueOf(
					extraction4String(result, IDX_RUNNING_STATUS), 16);
			runningStatusAttribute.engineSpeed = Integer.valueOf(
					extraction4String(result, IDX_ENGINE_SPEED), 16);
			// Integer division: 0x03E8 (1000) gives 100.
			runningStatusAttribute.throttlePosition = (Integer.valueOf(
					extraction4String(result, IDX_THROTTLE_POSOTION), 16)) / 10;
			runningStatusAttribute.tpsAnalog = Integer.valueOf(extraction4String(
					result, IDX_TPS_ANALOG), 16);
			runningStatusAttribute.resAnalog = Integer.valueOf(extraction4String(
					result, IDX_RES_ANALOG), 16);
			runningStatusAttribute.injiAnalog = Integer.valueOf(extraction4String(
					result, IDX_INJI_ANALOG), 16);
			runningStatusAttribute.injiRate = Integer.valueOf(extraction4String(
					result, IDX_INJI_RATE), 16);
			runningStatusAttribute.revLimitValue = Integer.valueOf(extraction4String(
					result, IDX_REV_LIMIT), 16);

			int temperature = Integer.valueOf(extraction4String(result, IDX_TEMP_ANALOG), 16);
			// Reads the 16-bit field as a signed two's complement value, e.g. FFF6 = 65526 becomes
			// -10.
			if (temperature > 32768) {
				temperature = temperature - 65536;
			}
			runningStatusAttribute.tempAnalog = temperature;

			temperature = Integer.valueOf(extraction4String(result, IDX_AIR_TEMP), 16);
			if (temperature > 32768) {
				temperature = temperature - 65536;
			}
			runningStatusAttribute.airTemp = temperature;

			runningStatusAttribute.powerVoltage = Integer.valueOf(extraction4String(
					result, IDX_POWER_VOLTAGE), 16);

			runningStatusAttribute.afRate = Integer.valueOf(extraction4String(result,
					IDX_AFRATE), 16);

			if (!(callback == null || isCanceled())) {
				if (isDebug) {
					// simulated rising resAnalog for debugging
					if (counterForDebug >= 30) {
						counterForDebug = 0;
					}
					runningStatusAttribute.resAnalog = 1000 + (++counterForDebug * 10);
				}
				callback.onCompleted(this);
			}
		} catch (NumberFormatException e) {
			Logger.e("StatusReader", "number format error in receiving result.", e);
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
		} catch (IllegalArgumentException e) {
			Logger.e("StatusReader", "unknown running status - "
					+ extraction4String(result, IDX_RUNNING_STATUS), e);
			if (!(callback == null || isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
		}

	}

	public void onErrorOccured() {
		// Errors from the base transmit are forwarded only while a callback is set and the reader
		// is not canceled.
		if (!(callback == null || isCanceled())) {
			super.onErrorOccured();
		}
	}

	private String extraction4String(String result, int field) {
		// Field n spans characters 4n to 4n+3 of the body, e.g. IDX_AIR_TEMP (10) spans 40 to 43.
		return result.substring((field * 4), (field * 4) + 4);
	}

}
