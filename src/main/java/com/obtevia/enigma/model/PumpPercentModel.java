/*
 * Adapts a caller-supplied array of points to ChartModel, with engine speed on the x axis and
 * percent on the y axis. Values are clamped on both read and write to static limits, which are
 * taken from the application at construction and shared by all instances.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.PumpPercentData;

public class PumpPercentModel implements ChartModel {
	private BaseApplication application;
	
    private PumpPercentData[] datas;
	private static int max, min; 
	
    
    public PumpPercentModel( PumpPercentData[] data, BaseApplication application ) {
    	// The array is kept by reference, so setYWithX edits the caller's entries.
    	this.datas = data;
    	
    	PumpPercentModel.max = application.getPumpPercentMax();
		PumpPercentModel.min = application.getPumpPercentMin();
    }
    
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getX( int index ) {
		return datas[index].engineSpeed;
	}

	@Override
	public int getYWithX( int index ) {
		if( datas[index].percent > getYMax() ) {
			return getYMax();
		}
		else {
			if( datas[index].percent < getYMin() ) {
				return getYMin();
			}
			else {
				return datas[index].percent;
			}
		}
	}

	@Override
	public void setYWithX( int y, int index ) {
		if( y > getYMax() ) {
			y = getYMax();
		}
		
		if( y < getYMin() ) {
			y = getYMin();
		}
		
    	datas[index].percent = y;
	}

	@Override
	public Object getXScaleTitle( int index ) {
    	// Integer division is used, so an engine speed of 2500 is labelled "2".
    	return "" + datas[index].engineSpeed / 1000;
	}

	@Override
	public Object getYScaleTitle( int index ) {
    	return ""+getYWithIndex( index );
	}
	
	public static int getYMax() {
		return max;
	}
	
	public static int getYMin() {
		return min;
	}

	@Override
	public int getYScaleCount() {
		return 5;
	}

	@Override
	public int getYWithIndex( int index ) {
		// Gives five gridlines, at 0, 25, 50, 75 and 100.
		return index * 25;
	}
	
}
