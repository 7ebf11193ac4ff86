package com.obtevia.android.opengl;

/**
 * The scale of a meter: its range, the step of its marks, the unit that their labels count in,
 * and where its red zone starts (none while null).
 */
public class MeterParams {

	protected int minValue = 0;
	protected int maxValue = 100;
	protected int scaleStep = 10;
	protected int scaleUnit = 1;
	/**
	 * Null means no red zone; the setter offers no way back to null.
	 */
	protected Integer redZoneValue = null;

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getScaleStep() {
		return scaleStep;
	}

	public int getScaleUnit() {
		return scaleUnit;
	}

	public Integer getRedZoneValue() {
		return redZoneValue;
	}

	public void setRedZoneValue(int redZoneValue) {
		this.redZoneValue = redZoneValue;
	}

	/**
	 * Where the value lies on the scale, from 0 at the minimum to 1 at the maximum; values outside
	 * the range stay at its ends.
	 */
	public float ratioOf(int value) {
		// E.g. 2000 on a 0 to 8000 scale gives 0.25. minValue and maxValue must differ.
		float ratio = (float) (value - minValue) / (maxValue - minValue);
		return Math.max(0f, Math.min(1f, ratio));
	}
}
