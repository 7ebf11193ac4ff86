/*
 * Converts an injection-delay model to and from CSV text. Reading passes each row before a "MAP"
 * row to readHeaderLine; after that marker it parses only the row labelled "SUB2", turning each
 * numeric cell into an integer delay at index column minus one. Writing emits the header, the
 * marker row and one "SUB2" row from getArray, the same layout read expects.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.model.InjectionDelayModel;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InjectionDelayDataIO extends AbstractDataIO implements InOutDataIO {
    private String MARK = "MAP";
    private String SUB = "SUB";
    private String SUB2 = "SUB2";

    @Override
    public void read(InOutData data, Reader reader) throws IOException {
        InjectionDelayModel injection = (InjectionDelayModel) data;

        // Matches a whole cell of an optional minus sign, one to five digits, an optional dot and
        // at most one decimal digit; "12.5" matches but "12.55" does not, and a non-matching cell
        // leaves its index unchanged.
        Pattern quantPatt = injectionQuentityPattern();

        CSVReader csvReader = new CSVReader(reader);
        String[] line;
        // Becomes true at the marker row and never resets, so no later row is read as a header.
        boolean inTable = false;

        while ((line = csvReader.readNext()) != null) {
            if (inTable) {
                Matcher matcher = null;
                if (SUB2.equals(line[0])) {
                    int column = 1;

                    while (line.length > column) {
                        matcher = quantPatt.matcher(line[column]);
                        if (matcher.find()) {
                            float quant = 0;
                            try {
                                quant = Float.valueOf(matcher.group(1));
                            } catch (Exception e) {}

                            // The cast truncates toward zero, so "12.5" stores 12 and "-3.7"
                            // stores -3; if parsing threw, quant stays 0.
                            int delay = (int) (quant * 1);
                            injection.setValue(delay, column - 1);

                            // Stops after a matched cell at column getCount; with a count of 4,
                            // cells 1 to 4 fill indices 0 to 3 and further cells are ignored.
                            if ( column >= injection.getCount() ) {
                                break;
                            }
                        }
                        ++column;
                    }
                }
                continue;
            }

            if (MARK.equals(line[0])) {
                inTable = true;
                continue;
            }
            readHeaderLine(data, line);
        }
    }

    @Override
    public void write(InOutData data, Writer writer) throws IOException {
        InjectionDelayModel injection = (InjectionDelayModel) data;

        CSVWriter csvWriter = new CSVWriter(writer);

        // header section
        writeHeader(data, writer);

        // table sub header section
        csvWriter.writeNext(new String[]{MARK});

        // main table data
        csvWriter.writeNext( getArray(injection) );
    }

    private String[] getArray(InjectionDelayModel injection) {
        // One slot for the label plus one per value, e.g. a count of 3 gives ["SUB2", v0, v1, v2].
        String[] outLine = new String[ injection.getCount() + 1 ];

        int column = 0;
        outLine[column++] = SUB2;
        for( int delayIndex = 0; delayIndex < injection.getCount(); ++delayIndex ) {
            outLine[column++] = injection.getValueForFile(delayIndex);
        }

        return outLine;
    }

    private Pattern injectionQuentityPattern() {
        return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
    }
}
