/*
 * Converts a two-dimensional injection map, plus optional single-row tables, to and from CSV. Rows
 * before a "MAP" row go to readHeaderLine; after it, rows labelled with a throttle percentage such
 * as "50%" hold one value per engine-speed step, a "SUB" row holds dwell values or, when the data
 * has no dwell, volt values, "SUB2" holds temperature values and "SUB3" rate values. Each cell is
 * multiplied by its matching point-adjust factor into an integer on read and divided by it on
 * write. write emits throttle rows from minimum to maximum position, then only the optional rows
 * the data reports having.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapFileDataIO extends AbstractDataIO implements InOutDataIO {

    private String MARK = "MAP";
    private String SUB = "SUB";
    private String SUB2 = "SUB2";
    private String SUB3 = "SUB3";

    @Override
    public void read(InOutData data, Reader reader) throws IOException {
        InjectionData injection = (InjectionData) data;

        Pattern posPatt = throttlePositionPattern();
        Pattern quantPatt = injectionQuentityPattern();

        CSVReader csvReader = new CSVReader(reader);
        String[] line;
        // Set at the marker row and never cleared, so every later row is parsed as table data.
        boolean inTable = false;

        while ((line = csvReader.readNext()) != null) {
            if (inTable) {
                // A row label of one to three digits followed by a percent sign; a label without
                // the sign falls through to the SUB checks.
                Matcher matcher = posPatt.matcher(line[0]);
                if (matcher.find()) {
                    // The captured group holds only digits, so Integer.valueOf on it cannot fail,
                    // e.g. "50%" gives position 50.
                    int position = Integer.valueOf(matcher.group(1));
                    // Cells map to engine speeds starting at minEngineSpeed; only a matched cell
                    // advances rpm, so a cell that fails the pattern gives its speed to the next
                    // matched cell.
                    int rpm = injection.minEngineSpeed();
                    int column = 1;

                    while (line.length > column) {
                        matcher = quantPatt.matcher(line[column]);
                        if (matcher.find()) {
                            float quant = 0;
                            try {
                                quant = Float.valueOf(matcher.group(1));
                            } catch (Exception e) {}
                            // Stored as the cell value times pointAdjust, cast toward zero;
                            // getDataArray divides by the same factor when writing.
                            int injq = (int) (quant * injection.pointAdjust());
                            injection.setInjection(injq, position, rpm);

                            rpm += injection.scaleOfEngineSpeed();
                            // Stops once rpm passes maxEngineSpeed: with a minimum of 1000, a step
                            // of 500 and a maximum of 3000, five cells are read, for 1000 through
                            // 3000.
                            if (rpm > injection.maxEngineSpeed()) {
                                break;
                            }
                        }
                        ++column;
                    }
                } else if (SUB.equals(line[0])) {
                    // Dwell takes the SUB row ahead of volt, matching write, which emits one or
                    // the other. Here rpm only limits how many cells are taken; each value goes to
                    // index column minus one.
                    if (injection.hasDwell()) {
                        int rpm = injection.minEngineSpeed();
                        int column = 1;

                        while (line.length > column) {
                            matcher = quantPatt.matcher(line[column]);
                            if (matcher.find()) {
                                float quant = 0;
                                try {
                                    quant = Float.valueOf(matcher.group(1));
                                } catch (Exception e) {}
                                int dwellq = (int) (quant * injection.dwellPointAdjust());
                                injection.setDwellWithIndex(dwellq, column - 1);

                                rpm += injection.scaleOfEngineSpeed();
                                if (rpm > injection.maxEngineSpeed()) {
                                    break;
                                }
                            }
                            ++column;
                        }
                    } else if (injection.hasVolt()){
                        // Volt cells are bounded by getVoltCount instead of engine speed; reading
                        // stops at the first matched cell whose index exceeds that count.
                        int columnMax = injection.getVoltCount();
                        int column = 1;

                        while (line.length > column) {
                            matcher = quantPatt.matcher(line[column]);
                            if (matcher.find()) {
                                float quant = 0;
                                try {
                                    quant = Float.valueOf(matcher.group(1));
                                } catch (Exception e) {}
                                int voltq = (int) (quant * injection.voltPointAdjust());

                                int index = column - 1;
                                if (index <= columnMax ) {
                                    injection.setVoltWithIndex(voltq, index);
                                } else {
                                    break;
                                }
                            }
                            ++column;
                        }
                    }
                } else if (SUB2.equals(line[0])) {
                    // Temperature and rate rows follow the volt rule, bounded by getTempCount and
                    // getRateCount, and are read only when hasTemp or hasRate is true.
                    if (injection.hasTemp()) {
                        int column = 1;

                        while (line.length > column) {
                            matcher = quantPatt.matcher(line[column]);
                            if (matcher.find()) {
                                float quant = 0;
                                try {
                                    quant = Float.valueOf(matcher.group(1));
                                } catch (Exception e) {}
                                int tempq = (int) (quant * injection.tempPointAdjust());

                                int index = column - 1;
                                if (index <= injection.getTempCount() ) {
                                    injection.setTempWithIndex(tempq, index);
                                } else {
                                    break;
                                }
                            }
                            ++column;
                        }
                    }
                } else if (SUB3.equals(line[0])) {
                    if (injection.hasRate()) {
                        int column = 1;

                        while (line.length > column) {
                            matcher = quantPatt.matcher(line[column]);
                            if (matcher.find()) {
                                float quant = 0;
                                try {
                                    quant = Float.valueOf(matcher.group(1));
                                } catch (Exception e) {}
                                int rateq = (int) (quant * injection.ratePointAdjust());

                                int index = column - 1;
                                if (index <= injection.getRateCount() ) {
                                    injection.setRateWithIndex(rateq, index);
                                } else {
                                    break;
                                }
                            }
                            ++column;
                        }
                    }
                }
                // Table rows with any other label are ignored.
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
        InjectionData injection = (InjectionData) data;

        CSVWriter csvWriter = new CSVWriter(writer);

        // header section
        writeHeader(data, writer);

        // table sub header section
        csvWriter.writeNext(new String[]{MARK});

        // main table data
        for (int position = injection.minThrottlePosition();
             position <= injection.maxThrottlePosition();
             position += injection.scaleOfThrottlePosition()) {
            // One row per throttle step, e.g. minimum 0, maximum 100 and step 25 give rows "0%",
            // "25%", "50%", "75%" and "100%".
            csvWriter.writeNext(getDataArray(injection, position));
        }

        // Same precedence as read: the SUB row carries dwell if present, otherwise volt.
        if (injection.hasDwell()) {
            csvWriter.writeNext(getDwellArray(injection));
         } else if(injection.hasVolt()) {
            csvWriter.writeNext(getVoltArray(injection));
        }
        if (injection.hasTemp()) {
            csvWriter.writeNext(getTempArray(injection));
        }
        if (injection.hasRate()) {
            csvWriter.writeNext(getRateArray(injection));
        }
    }

    private String[] getDataArray(InjectionData injection, int position) {
        // Width comes from getColumnCount while speeds advance from minEngineSpeed by
        // scaleOfEngineSpeed, the same stepping read uses to place each cell.
        int numQuants = injection.getColumnCount();
        String[] prepLine = new String[numQuants + 1];

        int column = 0;

        prepLine[column++] = formatThrottlePosition(position);

        int rpm = injection.minEngineSpeed();
        for (int a = 0; a < numQuants; ++a) {
            int q = injection.getInjecton(position, rpm);
            String quant = formatInjectionQuentity(q / injection.pointAdjust());

            prepLine[column++] = quant;

            rpm += injection.scaleOfEngineSpeed();
        }

        return prepLine;
    }

    /**
     * The dwell row uses the map's column count, so it lines up with the engine-speed columns; the
     * label slot makes the array one longer.
     */
    private String[] getDwellArray(InjectionData injection) {
        int currentCount = injection.getColumnCount();
        String[] prepLine = new String[currentCount + 1];

        int column = 0;
        prepLine[column++] = SUB;
        for (int index = 0; index < currentCount; index++) {
            int q = injection.getDwellWithIndex(index);
            String quant = formatInjectionQuentity(q / injection.dwellPointAdjust());
            prepLine[column++] = quant;
        }

        return prepLine;
    }

    /**
     * Temperature and rate rows use their own counts, not the map's column count.
     */
    private String[] getTempArray(InjectionData injection) {
        int currentCount = injection.getTempCount();
        String[] prepLine = new String[currentCount + 1];

        int column = 0;
        prepLine[column++] = SUB2;
        for (int index = 0; index < currentCount; index++) {
            int q = injection.getTempWithIndex(index);
            String quant = formatInjectionQuentity(q / injection.tempPointAdjust());
            prepLine[column++] = quant;
        }

        return prepLine;
    }

    /**
     * Shares the SUB label with dwell; read tells them apart only by hasDwell and hasVolt.
     */
    private String[] getVoltArray(InjectionData injection) {
        int currentCount = injection.getVoltCount();
        String[] prepLine = new String[currentCount + 1];

        int column = 0;
        prepLine[column++] = SUB;
        for (int index = 0; index < currentCount; index++) {
            int q = injection.getVoltWithIndex(index);
            String quant = formatInjectionQuentity(q / injection.voltPointAdjust());
            prepLine[column++] = quant;
        }

        return prepLine;
    }

    private String[] getRateArray(InjectionData injection) {
        int currentCount = injection.getRateCount();
        String[] prepLine = new String[currentCount + 1];

        int column = 0;
        prepLine[column++] = SUB3;
        for (int index = 0; index < currentCount; index++) {
            int q = injection.getRateWithIndex(index);
            String quant = formatInjectionQuentity(q / injection.ratePointAdjust());
            prepLine[column++] = quant;
        }

        return prepLine;
    }

    private Pattern throttlePositionPattern() {
        return Pattern.compile("^([0-9]{1,3})%$");
    }

    private Pattern injectionQuentityPattern() {
        return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
    }

    /**
     * Inverse of the position pattern: 50 becomes "50%".
     */
    private String formatThrottlePosition(int position) {
        return Integer.toString(position) + "%";
    }

    /**
     * One decimal digit with a US locale, so the output uses a dot and keeps the single fractional
     * digit the read pattern allows, e.g. 2.46 writes "2.5".
     */
    private String formatInjectionQuentity(float quantity) {
        return String.format(Locale.US, "%.1f", quantity);
    }
}
