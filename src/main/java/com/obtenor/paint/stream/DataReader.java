/*
 * Declares the four calls needed to jump to an absolute offset and pull bytes from there. Reads
 * continue from the position seek sets, and length bounds the valid positions.
 */
package com.obtenor.paint.stream;

import java.io.IOException;

/**
 * Random-access read side of the note files; OutputSink is the write side. FileSource gets these
 * methods from RandomAccessFileOrArray, so the signatures follow that class (length is an int
 * there). Utils.readInputStream* read the values written by Utils.writeToStream and friends.
 */
public interface DataReader {

    /**
     * Fills as much of b as is available and returns the count, or -1 at the end.
     */
    int read(byte[] b) throws IOException;

    /**
     * Fills b from index off with at most len bytes and returns the count, or -1 at the end.
     */
    int read(byte[] b, int off, int len) throws IOException;

    /**
     * Moves to an absolute byte position from the start.
     */
    void seek(long pos) throws IOException;

    /**
     * Total length in bytes.
     */
    int length() throws IOException;
}
