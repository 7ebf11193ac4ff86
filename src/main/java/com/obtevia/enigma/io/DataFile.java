package com.obtevia.enigma.io;

import java.io.File;

/**
 * A saved data file; its display name is the data's name, the file name without extension.
 */
public class DataFile {
	private File file;

	public DataFile(String filePath) {
		this.file = new File(filePath);
	}

	public File getFile() {
		return file;
	}

	public String getDisplayName() {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the last extension is cut, so "a.b.ext" shows as "a.b". A name without a dot shows
		// whole.
		return dot < 0 ? name : name.substring(0, dot);
	}
}
