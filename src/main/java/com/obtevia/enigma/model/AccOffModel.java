/*
 * Adapts an array of dwell entries to the chart interface, with engine speed on X and percent on
 * Y. The constructor copies the Y limits from the application into static fields that every
 * instance shares. It also stores in startPos how many leading entries have an engine speed below
 * the lower of the two fuel start rpm settings. Y values and tick values are offsets above the
 * minimum.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

public class AccOffModel implements ChartModel
{
	private DwellData[] datas;
	private BaseApplication application;
	private static int max; 
	private static int min; 
	private static int startPos;
	
	public AccOffModel (DwellData[] datas, BaseApplication application) {
		this.datas = datas;
		this.application = application;
		max = application.getAccOffMax();
		min = application.getAccOffMin();
		
		int start1 = application.getFuelStartRpm1();
		int start2 = application.getFuelStartRpm2();
		if (start1 < start2)
			start2 = start1;
		
		// With speeds 500, 1000 and 1500 and a start of 1200, count reaches 2, the loop stops at
		// 1500, and startPos is 2.
		int pos = 0;
		int count = 0;
		while (pos < datas.length) {
			if ((datas[pos++].engineSpeed) >= start2) break;
			count++;
		}
		startPos = count;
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
		return 11;
	}

	@Override
	public int getYWithIndex(int index) {
		// This is relative to min. With min 0, max 100 and index 3, it gives 30, and
		// getYScaleTitle adds min back.
		return index * (getYMax() - getYMin()) / (getYScaleCount() - 1);
	}

	@Override
	public int getYWithX(int index) {
		return datas[index].percent - getYMin();
	}

	@Override
	public void setYWithX(int y, int index) {
		datas[index].percent = y;
	}

	@Override
	public Object getXScaleTitle(int index) {
		// Every fourth column is labelled in thousands using integer division, so 2500 shows as
		// "2".
		if ((index % 4) == 0)
			return ""+datas[index].engineSpeed/1000;
		
		return "";
	}

	@Override
	public Object getYScaleTitle(int index) {
		return "" + String.format("%5d", getYWithIndex(index) + getYMin());
	}

	public static int getYMax() {
		return max;
	}

	public static int getYMin() {
		return min;
	}

	public static int getStartRpmPos (){
		return 	startPos;
	}

}
