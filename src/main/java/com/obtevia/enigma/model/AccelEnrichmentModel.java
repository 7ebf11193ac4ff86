/*
 * Adapts pump quantity entries to the chart interface, with throttle position on X and quantity on
 * Y, using five absolute tick values from min to max. The limits come from the application and are
 * stored in static fields that every instance shares, so the instance built last sets them for
 * all. Both reading and writing clamp Y to the min..max range.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.PumpQuantityData;

public class AccelEnrichmentModel implements ChartModel
{
	private PumpQuantityData[] datas;
	private BaseApplication application;
	private static int max; 
	private static int min; 

	public AccelEnrichmentModel (PumpQuantityData[] datas, BaseApplication application) {
		this.datas = datas;
		max = application.getAccelEnrichmentMax();
		min = application.getAccelEnrichmentMin();
	}

	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getX(int index) {
		return datas[index].throttlePosition;
	}

	@Override
	public int getYScaleCount() {
		return 5;
	}

	@Override
	public int getYWithIndex(int index) {
		// Five ticks give four steps from min to max, on the same absolute scale as the values.
		return getYMin() + index * (getYMax() - getYMin()) / (getYScaleCount() - 1);
	}

	@Override
	public int getYWithX(int index) {
		// Clamping only affects what is shown. With max 50, a stored 70 displays as 50 but stays
		// 70 in the entry.
		if (datas[index].quantity > getYMax()) return getYMax();
		if (datas[index].quantity < getYMin()) return getYMin();
		return datas[index].quantity;
	}

	@Override
	public void setYWithX(int y, int index) {
		// Writes are clamped, so the entry never holds a value outside the limits.
		if (y > getYMax()) y = getYMax();
		if (y < getYMin()) y = getYMin();
		datas[index].quantity = y;
	}

	@Override
	public int getInsensitivity() {
		return 1;
	}

	@Override
	public Object getXScaleTitle(int index) {
		// Every second column is labelled with the position divided by two to one decimal place,
		// so 15 shows "7.5".
		if ((index % 2) == 0)
			return String.format("%.1f", datas[index].throttlePosition/2.0f);
		
		return "";
	}

	@Override
	public Object getYScaleTitle(int index) {
		return "" + getYWithIndex(index);
	}

	public static int getYMax() {
		return max;
	}

	public static int getYMin() {
		return min;
	}

}
