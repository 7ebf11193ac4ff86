package com.obtevia.android.event;

import java.util.EventObject;

/**
 * A change of the values of a 3D chart model.
 */
public class Chart3DMOdelEvent extends EventObject {

	/**
	 * Carries nothing but its source; listeners read the values again from the model.
	 */
	public Chart3DMOdelEvent(Object source) {
		super(source);
	}
}
