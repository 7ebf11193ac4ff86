package com.obtevia.enigma.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes one kind of data file.
 */
public interface InOutDataIO {

    /**
     * Fills an existing data object. The callers here open and close the reader and writer.
     */
    void read(InOutData data, Reader reader) throws IOException;

    void write(InOutData data, Writer writer) throws IOException;
}
