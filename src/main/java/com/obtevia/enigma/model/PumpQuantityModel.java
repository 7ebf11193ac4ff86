/*
 * Presents an array of pump quantity records as a ChartModel. Each array index is one X scale step
 * labelled by its throttlePosition. Y reads and writes that record's quantity, clamped to a range
 * taken from the application. min and max are static, so every instance shares the range set by
 * the most recent constructor call.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.PumpQuantityData;

public class PumpQuantityModel implements ChartModel {
	private BaseApplication application;
	private PumpQuantityData[] datas;
	private static int min;
	private static int max;
	
	public PumpQuantityModel(PumpQuantityData[] datas,BaseApplication application){
		this.datas=datas;
		PumpQuantityModel.max=application.getPumpQuantityMax();
		PumpQuantityModel.min=application.getPumpQuantityMin();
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
	public int getYWithIndex(int index) {
		// Evenly spaced Y scale labels from min; with min 0, max 100 and 5 steps, index 2 gives
		// 2*100/4 = 50.
		return getYMin()+index*(getYMax()-getYMin())/(getYScaleCount()-1);
	}

	@Override
	public int getYWithX(int x) {
		// x is an array index, not a throttle value. A stored quantity outside the range is
		// reported at the nearest bound, and the record itself is left unchanged.
		if(datas[x].quantity>getYMax()){
			return getYMax();
		}else if(datas[x].quantity<getYMin()){
			return getYMin();
		}else{
			return datas[x].quantity;
		}
	}

	@Override
	public void setYWithX(int y, int x) {
		if(y>getYMax()){
			y=getYMax();
		}
		if(y<getYMin()){
			y=getYMin();
		}
		datas[x].quantity=y;
	}
	
	@Override
	public int getYScaleCount() {
		return 5;
	}

	public static int getYMax() {
		return max;
	}
	
	public static int getYMin() {
		return min;
	}

	@Override
	public Object getXScaleTitle(int index) {
		return "" + datas[index].throttlePosition;
	}

	@Override
	public Object getYScaleTitle(int index) {
		return "" + getYWithIndex(index);
	}
}
