package com.obtevia.enigma.io;

import android.content.Context;

/**
 * A saved map data file.
 */
public class InjectionDataFile extends DataFile {

	/**
	 * context is not used here; the path alone defines the file.
	 */
	public InjectionDataFile(String filePath, Context context) {
		super(filePath);
	}
}
