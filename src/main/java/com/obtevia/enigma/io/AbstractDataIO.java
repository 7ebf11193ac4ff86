/*
 * Writes and reads the header rows of a CSV data file. writeHeader emits a five-column Version row
 * carrying application name, version, model name and data type, then two-column WriteDate,
 * SaveDate, Title and Comment rows. readHeaderLine maps one parsed row back onto an InOutData by
 * the tag in its first column. getSavedTime formats the current time with the single-digit hour,
 * minute and second pattern.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.Logger;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDataIO implements InOutDataIO {
	private static final String LOG_TAG = "AbstractDataIO";
	private static final String APPLICATION_NAME = "andriod-injecton";
	private static final String DATE_FORMAT = "yyyy/MM/dd H:m:s";
	private static final String VERSION = "1.0";
	
	protected String getSavedTime() {
		return formatDate(new Date());
	}

	private String formatDate(Date now) {
		return new SimpleDateFormat(DATE_FORMAT).format(now);
	}
	
	protected void writeHeader(InOutData data, Writer file) {
		// The CSVWriter is neither flushed nor closed here, so that is left to whoever handles
		// file.
		CSVWriter writer = new CSVWriter(file);

		// The Version row's columns are the tag, application name, version, model name and data
		// type; readHeaderLine reads columns 2 to 4 of it back.
		String[] params = new String[5];
		params[0] = "Version";
		params[1] = data.getApplicationName();
		params[2] = data.getVersion();
		params[3] = data.getModelName();
		params[4] = data.getDataType();
		writer.writeNext(params);
		
		params = new String[2];
		params[0] = "WriteDate";
		params[1] = data.getWriteTime();
		writer.writeNext(params);
		
		params = new String[2];
		params[0] = "SaveDate";
		params[1] = data.getSavedTime();
		writer.writeNext(params);
		
		params = new String[2];
		params[0] = "Title";
		params[1] = data.getTitle();
		writer.writeNext(params);
		
		params = new String[2];
		params[0] = "Comment";
		params[1] = data.getComment();
		writer.writeNext(params);
	}
	
	protected void readHeaderLine(InOutData data, String[] hline) {
		// Rows shorter than two columns are ignored, and a tag matching no branch has no effect.
		if (hline.length < 2)
			return;
		
		Logger.v(LOG_TAG, "read " + hline[0] + " = " + hline[1]);
		
		if ("Title".equals(hline[0])) {
			data.setTitle(hline[1]);
		} else if ("Comment".equals(hline[0])) {
			data.setComment(hline[1]);
		} else if ("ModelName".equals(hline[0])) {
			data.setModelName(hline[1]);
		} else if ("Model".equals(hline[0])) {
			data.setModel(hline[1]);
		} else if ("Version".equals(hline[0])) {
			// A Version row is read as the five-column row writeHeader produces; its application
			// name column is not read back.
			data.setVersion(hline[2]);
			data.setModelName(hline[3]);
			data.setDataType(hline[4]);
		} else if ("SaveDate".equals(hline[0])) {
			data.setSavedTime(hline[1]);
		} else if ("WriteDate".equals(hline[0])) {
			data.setWriteTime(hline[1]);
		}
	}
}
