/*
 * Converts an injection-timing model to and from CSV text. Rows before a "MAP" row go to
 * readHeaderLine; after it, a "TIMING" row fills the per-index timing values, and "OpenCam" and
 * "CloseCam" rows each carry one decimal number kept in the model in tenths. Table rows are
 * recognised by label, so their order in a file does not matter, and any other row after the
 * marker is skipped. write emits the header, the marker, the timing row and then the two cam rows.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.model.InjectionTimingModel;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InjectionTimingDataIO extends AbstractDataIO implements InOutDataIO {

    private String MARK = "MAP";
    private String SUB = "TIMING";
    private String SUB2 = "OpenCam";
    private String SUB3 = "CloseCam";


    @Override
    public void read(InOutData data, Reader reader) throws IOException {
        InjectionTimingModel injection = (InjectionTimingModel) data;

        // Whole-cell match of an optional minus sign, up to five digits and at most one decimal
        // digit; cells that fail are skipped and keep their previous value.
        Pattern quantPatt = injectionQuentityPattern();

        CSVReader csvReader = new CSVReader(reader);
        String[] line;
        boolean inTable = false;

        while ((line = csvReader.readNext()) != null) {
            if (inTable) {
                Matcher matcher = null;
                if (SUB.equals(line[0])) {
                    int column = 1;

                    while (line.length > column) {
                        matcher = quantPatt.matcher(line[column]);
                        if (matcher.find()) {
                            float quant = 0;
                            try {
                                quant = Float.valueOf(matcher.group(1));
                            } catch (Exception e) {}

                            // Truncates toward zero, e.g. "7.9" stores 7; a parse failure leaves
                            // 0.
                            int timing = (int) (quant * 1);
                            injection.setValue(timing, column - 1);

                            // Stops after a matched cell at column getCount, so cells past the
                            // model's count are ignored.
                            if ( column >= injection.getCount() ) {
                                break;
                            }
                        }
                        ++column;
                    }
                } else if (SUB2.equals(line[0])) {
                    float inputQuant = 0;
                    int openCam = 0;
                    try {
                        // A missing second cell throws ArrayIndexOutOfBoundsException and a
                        // non-number throws NumberFormatException; both land in the catch and fall
                        // back to the standard value.
                        inputQuant = Float.valueOf(line[1]);
                        // Stored in tenths, so "1.5" becomes 15. Values above getOpenCamMax or
                        // below getOpenCamMin are replaced by getOpenCamStd rather than clamped to
                        // the limit.
                        openCam = (int) (inputQuant * 10);
                        if (openCam > InjectionTimingModel.getOpenCamMax()) {
                            openCam = InjectionTimingModel.getOpenCamStd();
                        }
                        if (openCam < InjectionTimingModel.getOpenCamMin()) {
                            openCam = InjectionTimingModel.getOpenCamStd();
                        }
                    } catch (Exception e) {
                        openCam = InjectionTimingModel.getOpenCamStd();
                    }
                    injection.setOpenCam(openCam);
                } else if (SUB3.equals(line[0])) {
                    float inputQuant = 0;
                    int closeCam = 0;
                    try {
                        inputQuant = Float.valueOf(line[1]);
                        // Same tenths conversion and fallback as the open cam, using the close-cam
                        // limits and standard value.
                        closeCam = (int) (inputQuant * 10);
                        if (closeCam > InjectionTimingModel.getCloseCamMax()) {
                            closeCam = InjectionTimingModel.getCloseCamStd();
                        }
                        if (closeCam < InjectionTimingModel.getCloseCamMin()) {
                            closeCam = InjectionTimingModel.getCloseCamStd();
                        }
                    } catch (Exception e) {
                        closeCam = InjectionTimingModel.getCloseCamStd();
                    }
                    injection.setCloseCam(closeCam);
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
        InjectionTimingModel injection = (InjectionTimingModel) data;

        CSVWriter csvWriter = new CSVWriter(writer);

        // header section
        writeHeader(data, writer);

        // table sub header section
        csvWriter.writeNext(new String[]{MARK});

        // main table data
        csvWriter.writeNext( getArray(injection) );

        // Cams.
        csvWriter.writeNext( new String[]{SUB2, String.format(Locale.US, "%.1f", (float)injection.getOpenCam()/10)} );
        // Cams go out as tenths divided by ten with one decimal and a US locale so the separator
        // is a dot, e.g. 15 writes "1.5", which read turns back into 15.
        csvWriter.writeNext( new String[]{SUB3, String.format(Locale.US, "%.1f", (float)injection.getCloseCam()/10)} );
    }

    private String[] getArray(InjectionTimingModel injection) {
        String[] outLine = new String[ injection.getCount() + 1 ];

        int column = 0;
        outLine[column++] = SUB;
        for( int timingIndex = 0; timingIndex < injection.getCount(); ++timingIndex ) {
            outLine[column++] = injection.getValueForFile(timingIndex);
        }

        return outLine;
    }

    private Pattern injectionQuentityPattern() {
        return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
    }
}
