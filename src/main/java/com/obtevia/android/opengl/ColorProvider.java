package com.obtevia.android.opengl;

/**
 * The colours of a map: of its table cells (ARGB) and of its chart by value.
 */
public interface ColorProvider {

	/**
	 * An ARGB colour for the cell.
	 */
	public Integer colorFor(int rowIndex, int columnIndex);

	/**
	 * The colour of the cell the unit is running at.
	 */
	public Integer activeCellColor(int rowIndex, int columnIndex);

	/**
	 * The colour of a surface point with value y.
	 */
	public DrawingColor colorForY(int y);

	/**
	 * The colour of a value outside the map's visible (in use) area.
	 */
	public DrawingColor colorInvisibledForY(int y);
}
