package com.obtevia.android.model;

/**
 * A line chart: one Y per X point, with the labels of both scales.
 */
public interface ChartModel {

	public int getXScaleCount();

	public int getX(int index);

	public int getYScaleCount();

	/**
	 * The first and last values set the range that LineChartView draws.
	 */
	public int getYWithIndex(int index);

	/**
	 * The Y of the X point with this index.
	 */
	public int getYWithX(int index);

	public void setYWithX(int y, int index);

	public Object getXScaleTitle(int index);

	public Object getYScaleTitle(int index);

	/**
	 * How far a drag must move, in Y units, before the value changes.
	 */
	public default int getInsensitivity() {
		return 0;
	}
}
