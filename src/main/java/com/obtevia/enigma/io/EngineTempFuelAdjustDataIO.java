/*
 * Converts an EngineTempFuelAdjustModel to and from CSV. Rows ahead of the "MAP" row go to
 * readHeaderLine; after it, only "SUB2" rows are parsed, with each numeric cell kept as an int in
 * tenths. write produces the header, a "MAP" row on its own and one "SUB2" row from
 * getValueForFile, which is what read looks for.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.model.EngineTempFuelAdjustModel;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineTempFuelAdjustDataIO extends AbstractDataIO implements InOutDataIO {
    private String MARK = "MAP";
    private String SUB = "SUB";
    private String SUB2 = "SUB2";

    @Override
    public void read(InOutData target, Reader reader) throws IOException {
        EngineTempFuelAdjustModel data = (EngineTempFuelAdjustModel) target;
        boolean dataStart = false;
        CSVReader csvReader = new CSVReader(reader);
        String[] nextLine;
        Pattern pattern = injectionQuentityPattern();

        while ((nextLine = csvReader.readNext()) != null) {
            // After MAP, no row reaches readHeaderLine any more, and rows with any marker but SUB2
            // are skipped.
            if (dataStart) {
                if (SUB2.equals(nextLine[0])) {
                    // Cell i maps to index i-1; cells that do not match the pattern are passed
                    // over, keeping that slot's old value.
                    for (int i = 1; i < nextLine.length; i++) {
                        Matcher matcher = pattern.matcher(nextLine[i]);
                        if (matcher.find()) {
                            float value = 0;
                            try {
                                value = Float.valueOf(matcher.group(1));
                            } catch (Exception e) {
                            }
                            // Multiplied by 10 and truncated, so "7.5" stores 75; the loop ends
                            // once a matched cell has filled index count-1.
                            data.setValue((int) (value * 10), i - 1);
                            if (i >= data.getCount()) {
                                break;
                            }
                        }
                    }
                }
            } else if (MARK.equals(nextLine[0])) {
                dataStart = true;
            } else {
                readHeaderLine(target, nextLine);
            }

        }

    }

    @Override
    public void write(InOutData target, Writer writer) throws IOException {
        EngineTempFuelAdjustModel data = (EngineTempFuelAdjustModel) target;
        CSVWriter csvWriter = new CSVWriter(writer);

        writeHeader(target, writer);
        csvWriter.writeNext(new String[]{
                MARK
        });
        csvWriter.writeNext(getArray(data));

    }


    private String[] getArray(EngineTempFuelAdjustModel data) {
        String[] datas = new String[data.getCount() + 1];
        datas[0] = this.SUB2;
        for (int i = 0; i < data.getCount(); i++) {
            datas[i + 1] = data.getValueForFile(i);
        }
        return datas;
    }

    private Pattern injectionQuentityPattern() {
        // Matches an optional minus, one to five digits, an optional point and at most one decimal
        // digit, for example "-3" or "40.5".
        return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
    }
}
