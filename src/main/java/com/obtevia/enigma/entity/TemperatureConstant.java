package com.obtevia.enigma.entity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The thermistor constants of the temperature sensor, read from the app's asset "name.json", and
 * the reading of the unit's A/D value as a temperature in °C.
 */
public class TemperatureConstant {
	private float resistanceWhenThermistor25;
	private float thermistorB;
	private float absoluteTempareture;
	private float resistanceBetweenSourceAndThermistor;
	private float vMaxAfterADConversion;
	private float resistanceWhenEngineStop;

	public TemperatureConstant(Context context, String name) {
		// A missing asset or key fails here, at construction, not later as zeros.
		try (InputStream in = context.getAssets().open(name + ".json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			resistanceWhenThermistor25 = (float) json.getDouble("resistanceWhenThermistor25");
			thermistorB = (float) json.getDouble("thermistorB");
			absoluteTempareture = (float) json.getDouble("absoluteTempareture");
			resistanceBetweenSourceAndThermistor = (float) json.getDouble("resistanceBetweenSourceAndThermistor");
			vMaxAfterADConversion = (float) json.getDouble("vMaxAfterADConversion");
			resistanceWhenEngineStop = (float) json.getDouble("resistanceWhenEngineStop");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("temperature constants " + name, e);
		}
	}

	/**
	 * Smooths the A/D reading: the first one (previous 0) is taken as it is, later ones move the
	 * previous value a quarter of the way.
	 */
	public float balanceVold(float volt, float previousVolt) {
		// A previous value of 0 or below marks the first reading. For example, with previous 2.0
		// and volt 3.0 the result is 2.25.
		if (previousVolt <= 0) {
			return volt;
		}
		return previousVolt + (volt - previousVolt) / 4;
	}

	/**
	 * The thermistor sits between the A/D input and ground, fed through a series resistance
	 * (another one while the engine is stopped); its resistance gives the temperature by the B
	 * equation.
	 */
	public float temperatureWithVolt(float volt, boolean engineRun) {
		float series = engineRun ? resistanceBetweenSourceAndThermistor : resistanceWhenEngineStop;
		// Voltage divider solved for the thermistor. volt must stay below vMaxAfterADConversion
		// for a finite, positive resistance.
		double resistance = series * volt / (vMaxAfterADConversion - volt);
		// 1/T = 1/T25 + ln(R/R25)/B in kelvin, with T25 = 25 °C plus the absolute offset. At R
		// equal to R25 this gives 25 °C.
		double kelvin = 1 / (1 / (25 + absoluteTempareture)
				+ Math.log(resistance / resistanceWhenThermistor25) / thermistorB);
		return (float) (kelvin - absoluteTempareture);
	}
}
