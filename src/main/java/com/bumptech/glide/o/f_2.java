package com.bumptech.glide.o;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the number of bytes that can be consumed after a call to
 * {@link #mark(int)} to the most recently read.
 *
 * <p>This class is not threadsafe.
 */
public class f_2 extends FilterInputStream {

    /** Available bytes before the mark becomes invalid, or Integer.MIN_VALUE for no limit. */
    private int a = Integer.MIN_VALUE;

    public f_2(InputStream in) {
        super(in);
    }

    @Override
    public int available() throws IOException {
        // Integer.MIN_VALUE means no mark is set, so nothing is capped.
        if (a == Integer.MIN_VALUE) {
            return super.available();
        }
        return Math.min(a, super.available());
    }

    @Override
    public void mark(int readLimit) {
        super.mark(readLimit);
        // The mark's read limit becomes the byte budget for later reads and skips.
        a = readLimit;
    }

    @Override
    public int read() throws IOException {
        if (b(1) == -1) {
            return -1;
        }

        int value = super.read();
        j(1);

        return value;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // After reset the stream may be read freely until the next mark.
        a = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        byteCount = b(byteCount);

        // A spent budget makes skip return -1 rather than 0.
        if (byteCount == -1) {
            return -1;
        }

        long value = super.skip(byteCount);
        j(value);

        return value;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        byteCount = (int) b(byteCount);

        if (byteCount == -1) {
            return -1;
        }

        byteCount = super.read(buffer, byteOffset, byteCount);
        j(byteCount);

        return byteCount;
    }

    /**
     * Get the number of bytes allowed to be read.
     *
     * <p>If the current limit indicates the mark is invalid, -1 is returned.
     * Otherwise, the lesser value between the requested limit and the current
     * limit is returned.
     */
    private long b(long requested) {
        // A budget of 0 means the mark is used up, so reads report end of stream.
        if (a == 0) {
            return -1;
        } else if (a == Integer.MIN_VALUE || requested <= a) {
            return requested;
        } else {
            return a;
        }
    }

    /** Decrease the limit based on number of bytes read. */
    private void j(long bytesRead) {
        // An end-of-stream -1 must not be subtracted, or it would raise the budget by one.
        if (a != Integer.MIN_VALUE && bytesRead != -1) {
            a -= bytesRead;
        }
    }
}
