/*
 * Converts an AccelEnrichmentData object to and from CSV rows whose first column is a marker
 * string. read sends each row to the parser for its marker and any other row to readHeaderLine.
 * write emits the header and then six rows in a fixed order, each under a marker that read
 * recognises, so a written file reads back into the same fields.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;

public class AccelEnrichmentDataIO extends AbstractDataIO implements InOutDataIO {

	/**
	 * Compared exactly with the first CSV column; a row whose first column matches none of these
	 * markers is handed to readHeaderLine instead.
	 */
	private String MARK_SWITCH = "Switch";
	private String MARK_TIME = "Between";
	private String MARK_QUANTITY = "MAP0";
	private String MARK_PERCENT = "MAP1";
	private String MARK_ENRICH_SWITCH = "EnrichSwitch";
	private String MARK_ENRICH_DATA = "EnrichData";

	@Override
	public void read(InOutData target, Reader reader) throws IOException {
		AccelEnrichmentData data = (AccelEnrichmentData) target;
		CSVReader csvReader = new CSVReader(reader);
		String[] nextLine;
		while ((nextLine = csvReader.readNext()) != null) {
			if (MARK_SWITCH.equals(nextLine[0])) {
				readSwitch(data, nextLine[1]);
			} else if (MARK_TIME.equals(nextLine[0])) {
				readTime(data, nextLine[1]);
			} else if (MARK_QUANTITY.equals(nextLine[0])) {
				readQuantity(data, nextLine);
			} else if (MARK_PERCENT.equals(nextLine[0])) {
				readPercent(data, nextLine);
			} else if (MARK_ENRICH_SWITCH.equals(nextLine[0])) {
				readEnrichSwitch(data, nextLine[1]);
			} else if (MARK_ENRICH_DATA.equals(nextLine[0])) {
				readEnrichData(data, nextLine);
			} else {
				readHeaderLine(target, nextLine);
			}
		}
	}

	@Override
	public void write(InOutData target, Writer writer) throws IOException {
		AccelEnrichmentData data = (AccelEnrichmentData) target;
		CSVWriter csvWriter = new CSVWriter(writer);
		writeHeader(target, writer);
		// Booleans go out as "1" or "0", and readSwitch and readEnrichSwitch treat only "1" as
		// true, so any other value reads back as false.
		String[] switchLine = { this.MARK_SWITCH, data.isSwitchOn() ? "1" : "0" };
		// Time is divided by 1000 and printed with one decimal in Locale.US so the separator is a
		// period whatever the device locale; 1500 becomes "1.5".
		String[] timeLine = { this.MARK_TIME, String.format(Locale.US, "%1$.1f", ((float) data.getTime() / 1000f)) };
		String[] enrichmentSwitch = { this.MARK_ENRICH_SWITCH, data.isEnrichOn() ? "1" : "0" };

		csvWriter.writeNext(switchLine);
		csvWriter.writeNext(timeLine);
		csvWriter.writeNext(getPumpQuantityArray(data));
		csvWriter.writeNext(getPumpPercentArray(data));
		csvWriter.writeNext(enrichmentSwitch);
		csvWriter.writeNext(getEnrichDataArray(data));
		
	}

	private void readSwitch(AccelEnrichmentData data, String value) {
		if ("1".equals(value)) {
			data.setSwitchOn(true);
		} else {
			data.setSwitchOn(false);
		}
	}

	private void readTime(AccelEnrichmentData data, String value) {
		// Reverses the write format: "1.5" times 1000 gives 1500, and the cast drops any fraction
		// left after scaling.
		data.setTime((int) (Float.parseFloat(value) * 1000f));
	}

	private void readEnrichSwitch(AccelEnrichmentData data, String value) {
		if ("1".equals(value)) {
			data.setEnrichOn(true);
		} else {
			data.setEnrichOn(false);
		}
	}

	private void readQuantity(AccelEnrichmentData data, String[] line) {
		// Column i+1 fills index i, stopping at the data count or the end of the row, so a short
		// row leaves later entries unchanged and extra columns are ignored; values parse as float
		// and truncate, so "12.7" stores 12.
		for (int i = 0; i < data.getQuantityDataCount() && i + 1 < line.length; i++) {
			data.setQuantity(i, (int) Float.parseFloat(line[i + 1]));

		}
	}

	private void readPercent(AccelEnrichmentData data, String[] line) {
		int pcDataCount = data.getPercentDataCount();
		// Every percent slot is cleared to 0 first, so slots past pcDataCount or past a short row
		// read as 0, unlike in readQuantity and readEnrichData.
		for( int i = 0; i < data.getPercentDatas().length; i++ ){
			data.setPercent(i, 0);
		}
		
		for (int i = 0; i < pcDataCount && i + 1 < line.length; i++) {
			data.setPercent(i, (int) Float.parseFloat(line[i + 1]));
		}
	}

	private void readEnrichData(AccelEnrichmentData data, String[] line) {
		for (int i = 0; i < data.getEnrichmentDataCount() && i + 1 < line.length; i++) {
			data.setEnrichment(i, (int) Float.parseFloat(line[i + 1]));
		}
	}

	private String[] getPumpQuantityArray(AccelEnrichmentData data) {
		String[] datas = new String[data.getQuantityDataCount() + 1];
		datas[0] = MARK_QUANTITY;
		for (int i = 0; i < data.getQuantityDataCount(); i++) {
			// The row is the marker plus one cell per entry, each int printed with one decimal in
			// Locale.US, so 12 becomes "12.0" and parses back to 12.
			datas[1 + i] = String.format(Locale.US, "%.1f", new Float(data.getQuantity(i)));
		}
		return datas;
	}

	private String[] getPumpPercentArray(AccelEnrichmentData data) {
		String[] datas = new String[data.getPercentDataCount() + 1];
		datas[0] = MARK_PERCENT;
		for (int i = 0; i < data.getPercentDataCount(); i++) {
			datas[1 + i] = String.format(Locale.US, "%.1f", new Float(data.getPercent(i)));
		}
		return datas;
	}

	private String[] getEnrichDataArray(AccelEnrichmentData data) {
		String[] datas = new String[data.getEnrichmentDataCount() + 1];
		datas[0] = MARK_ENRICH_DATA;
		for (int i = 0; i < data.getEnrichmentDataCount(); i++) {
			datas[1 + i] = String.format(Locale.US, "%.1f", new Float(data.getEnrichment(i)));
		}
		return datas;
	}

}
