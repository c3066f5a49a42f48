/*
 * Collects written bytes in a growable in-memory array and exposes itself as an OutputSink.
 */
package com.obtenor.paint.stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class MemoryOutputStream extends ByteArrayOutputStream implements OutputSink {

    @Override
    public OutputStream asOutputStream() {
        return this;
    }
}
