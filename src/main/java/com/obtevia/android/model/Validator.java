package com.obtevia.android.model;

public interface Validator {

	/**
	 * @return the message to show for an invalid value, or null when it is valid
	 */
	public String validate(Object value);
}
