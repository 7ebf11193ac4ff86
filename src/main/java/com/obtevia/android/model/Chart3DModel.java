package com.obtevia.android.model;

import com.obtevia.android.event.Chart3DModelListener;

/**
 * A map drawn as a surface: Y over the X and Z axes, with the range, step, labels and title of
 * each axis.
 */
public interface Chart3DModel {

	public int getAxisXMax();

	public int getAxisXMin();

	public int getAxisYMax();

	public int getAxisYMin();

	public int getAxisZMax();

	public int getAxisZMin();

	/**
	 * The steps between the stored values along X and Z.
	 */
	public int getAxisXScaleForValue();

	public int getAxisZScaleForValue();

	/**
	 * The steps between the labelled grid lines.
	 */
	public int getAxisXScale();

	public int getAxisYScale();

	public int getAxisZScale();

	/**
	 * Chart3DRenderer asks only at x and z that are whole steps of the value scales from the
	 * minimums.
	 */
	public int getY(int x, int z);

	/**
	 * Points that are not visible take ColorProvider's invisible colour.
	 */
	public boolean isYVisible(int x, int z);

	/**
	 * The label of the grid line at the given value.
	 */
	public String getAxisXName(int value);

	public String getAxisYName(int value);

	public String getAxisZName(int value);

	public String getAxisXTitle();

	public String getAxisYTitle();

	public String getAxisZTitle();

	public void addChart3DModelListener(Chart3DModelListener listener);

	public void removeChart3DModelListener(Chart3DModelListener listener);

	/**
	 * Tells the listeners that the values changed.
	 */
	public void noticeChanged();
}
