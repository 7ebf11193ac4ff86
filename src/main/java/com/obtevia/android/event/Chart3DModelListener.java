/*
 * Interface through which a registered listener is passed each Chart3DMOdelEvent.
 */
package com.obtevia.android.event;

public interface Chart3DModelListener {

	public void chartModelChanged(Chart3DMOdelEvent event);
}
