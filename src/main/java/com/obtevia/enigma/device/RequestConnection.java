/*
 * Opens a device session and checks what the device reports. start() closes any earlier session,
 * draws a new socket number and sends the connect command; onDataArrived parses the V reply into
 * the public fields. The reply is accepted only if the model is allowed, or a model change is
 * permitted, and the version does not exceed maxVersion; each reply ends in one callback.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.RandomUtil;
import com.obtevia.enigma.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RequestConnection extends AbstractDeviceTransmit {
	static final String LOG_TAG = "RequestConnection";
	public int version;
	public int minorVersion;
	public String model;
	public String sparkMode;
	public String programDate;
	public boolean modelChanged;
	/**
	 * Set by the caller; when true, an unlisted model is accepted and flagged through modelChanged
	 * instead of failing with error 5.
	 */
	public boolean canChangeModel;
	private String[] models;
	private int maxVersion;

	public RequestConnection(SocketStringTransmit transmit, String socketNo,
			String[] models, int maxVersion) {
		super(transmit, socketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}

	public RequestConnection(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String socketNo, String[] models,
			int maxVersion) {
		super(transmit, callback, socketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}

	public String getConnectionSocketNo() {
		return super.connectionSocketNo;
	}

	public boolean start() {
		// close any previous session before connecting again
		if(connectionSocketNo != null){
			write(getDisconnectCmd());
			sleep(100);			
		}
		return write(getCmd());
	}
	
	/**
	 * wait() needs this object's monitor, hence synchronized; any exception, including
	 * interruption, is swallowed and the call returns early.
	 */
	synchronized public void sleep(long msec){
		try {
			Logger.v("getConnectionSocketNo", "Wait");
			this.wait(msec);
		} catch (Exception e) {
			//ignore.
		}

	}

	public void onDataArrived(String message) {
		Logger.v(LOG_TAG, "onDataArrived = " + message);
		if (message.startsWith("E2")) {
			callback.onErrored(this, new DeviceTransmitError(3));
		} else if (message.startsWith("E1")) {
			callback.onErrored(this, new DeviceTransmitError(4));
		} else if (message.startsWith("V")) {
			if (parseResult(message)) {
				if (!isAvailableModel(model)) {
					if (!canChangeModel) {
						callback.onErrored(this, new DeviceTransmitError(5));
						return;
					} else {
						modelChanged = true;
					}
				}
				
				// Major and minor combine as major*100+minor, so 01.05 is 105 and is rejected when
				// maxVersion is 104.
				if((version * 100) + minorVersion > maxVersion) {
					callback.onErrored(this, new DeviceTransmitError(6));
				} else {
					// With an explicit model list, a reply in spark mode E goes to onIgnoreMode
					// instead of onCompleted.
					if (isModeCheck()) {
						if (sparkMode.equals("E")) {
							callback.onIgnoreMode(this);
							return;
						}

					}
					callback.onCompleted(this);
				}
			} else {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
		} else {
			callback.onErrored(this, new DeviceTransmitError(2));
		}

	}

	private boolean parseResult(String result) {
		Matcher matcher = resultPattern().matcher(result);
		if (!matcher.find()) {
			return false;
		}
		try {
			version = Integer.valueOf(matcher.group(1));
			minorVersion = Integer.valueOf(matcher.group(2));
			model = matcher.group(3);
			sparkMode = matcher.group(5);
			programDate = matcher.group(6);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	private boolean isAvailableModel(String model) {
		// A null first entry means there is no explicit list: then any four-character model with y
		// as its second character is allowed. models must have at least one element.
		if (models[0] == null) {
			if (model.matches(".[y]..")) {
				return true;
			}
		} else {
			for (String mdl : models) {
				if (mdl.equals(model)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isModeCheck() {
		if (models[0] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reply layout: V:, a two-digit major, a dot, a two-digit minor, a four-character model, one
	 * letter, a mode of space, E or P, then eight digits.
	 */
	private Pattern resultPattern() {
		return Pattern
				.compile("^V:([0-9]{2})\\.([0-9]{2})([A-Za-z0-9]{4})([A-Za-z]{1})([\\sEP])([0-9]{8})");
	}

	private String getCmd() {
		StringBuffer buffer = new StringBuffer("v");
		connectionSocketNo = RandomUtil.stringValue(99, 2);
		buffer.append(connectionSocketNo);
		buffer.append(" En0");
		buffer.append(" ");
		buffer.append(StringUtils.repeat(' ', 16));
		Logger.v(LOG_TAG, buffer.toString());
		return buffer.toString();
	}

	private String getDisconnectCmd() {
		return "q" + super.connectionSocketNo;
	}
}
