/*
 * Interface through which a listener receives each TableModelEvent with its cell's row and column.
 */
package com.obtevia.android.event;

public interface TableModelListener {

	public void tableChanged(TableModelEvent event);
}
