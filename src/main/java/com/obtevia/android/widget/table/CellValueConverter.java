package com.obtevia.android.widget.table;

/**
 * Works out the new value of a cell from its current value and an argument (a factor, a step).
 */
public interface CellValueConverter {

	/**
	 * The result goes to TableAdapter.setValueAt, so it is adjusted and validated like typed
	 * input.
	 */
	public Object convert(Object currentValue, Object argument);
}
