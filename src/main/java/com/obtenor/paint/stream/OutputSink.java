/*
 * Common byte destination for file and memory streams, with asOutputStream() giving callers a
 * plain OutputStream view.
 */
package com.obtenor.paint.stream;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputSink {

    OutputStream asOutputStream();

    void close() throws IOException;

    void flush() throws IOException;

    int size();

    void write(int oneByte) throws IOException;

    void write(byte[] b) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;
}
