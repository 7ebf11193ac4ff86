package com.obtevia.android.event;

import java.util.EventObject;

/**
 * A change of the cell at row, column of a table model.
 */
public class TableModelEvent extends EventObject {

	private final int row;
	private final int column;

	/**
	 * row and column are the indexes of the changed cell, as TableModel counts them.
	 */
	public TableModelEvent(Object source, int row, int column) {
		super(source);
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
