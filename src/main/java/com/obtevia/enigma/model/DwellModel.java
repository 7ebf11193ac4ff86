package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.DwellData;

/**
 * Chart model over the dwell rows of a spark map: X is engine speed, Y the dwell in the map's
 * units, which are pointAdjust times the shown value, within the given range.
 */
public class DwellModel implements ChartModel {

	private DwellData[] datas;
	private int max;
	private int min;
	private float pointAdjust;

	public DwellModel(DwellData[] datas, int min, int max, float pointAdjust) {
		this.datas = datas;
		this.min = min;
		this.max = max;
		this.pointAdjust = pointAdjust;
	}

	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getX(int index) {
		return datas[index].engineSpeed;
	}

	@Override
	public int getYScaleCount() {
		// 11 marks give ten equal steps from min to max.
		return 11;
	}

	@Override
	public int getYWithIndex(int index) {
		// With min 0 and max 500 this gives 0, 50, ..., 500. Integer division rounds each mark
		// down.
		return min + index * (max - min) / (getYScaleCount() - 1);
	}

	@Override
	public int getYWithX(int index) {
		// Y is the stored value in map units, not the shown value.
		return datas[index].percent;
	}

	@Override
	public void setYWithX(int y, int index) {
		datas[index].percent = y;
	}

	@Override
	public Object getXScaleTitle(int index) {
		// Every fourth speed is labelled, in thousands.
		if ((index % 4) == 0)
			return "" + datas[index].engineSpeed / 1000;
		// Speeds are labelled in thousands by integer division, so 2500 shows as "2".
		return "";
	}

	@Override
	public Object getYScaleTitle(int index) {
		// Shown value. With pointAdjust 10, 250 appears as " 25.0".
		return String.format("%5.1f", getYWithIndex(index) / pointAdjust);
	}

	public int getYMax() {
		return max;
	}

	public int getYMin() {
		return min;
	}

	public float getPointAdjust() {
		return pointAdjust;
	}
}
