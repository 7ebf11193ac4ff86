package com.obtevia.android.model;

import com.obtevia.android.event.TableModelListener;

/**
 * The cells of a table view: values, row and column names, and the listeners told of changes.
 */
public interface TableModel {

	public int getColumnCount();

	public int getRowCount();

	/**
	 * Indexes count from 0 up to getRowCount() - 1 and getColumnCount() - 1.
	 */
	public Object getValueAt(int rowIndex, int columnIndex);

	public void setValueAt(Object value, int rowIndex, int columnIndex);

	/**
	 * The value to store for an input, e.g. clamped to the model's range.
	 */
	public Object adjustValue(Object value, int rowIndex, int columnIndex);

	public Object getColumnName(int index);

	public Object getRowName(int index);

	public Object getRowHeaderName();

	public Object getColumnHeaderName();

	public boolean hasRowHeader();

	/**
	 * Only editable cells take input.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex);

	/**
	 * Whether the unit is running at the cell (highlighted while reading its status).
	 */
	public boolean isRunningAt(int rowIndex, int columnIndex);

	/**
	 * Listeners are told through TableModelEvent which cell changed.
	 */
	public void addTableModelListener(TableModelListener listener);

	public void removeTableModelListener(TableModelListener listener);
}
