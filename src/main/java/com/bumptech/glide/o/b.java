/*
 * Wraps a stream, counts the bytes it reads and throws IOException if the stream ends before the
 * expected length has been read.
 */
package com.bumptech.glide.o;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Throws an {@link IOException} when the wrapped stream ends before the expected number of bytes
 * has been read.
 */
public final class b extends FilterInputStream {
    private final long a;
    private int b;

    b(InputStream in, long expectedLength) {
        super(in);
        this.a = expectedLength;
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and the wrapped stream's estimate; for
        // example, expected 100, read 40 and wrapped 0 gives 60.
        return (int) Math.max(a - b, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        return a(value);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0 /*byteOffset*/, buffer.length /*byteCount*/);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int bytes = super.read(buffer, byteOffset, byteCount);
        return a(bytes);
    }

    /**
     * At end of stream (a negative count), the read is accepted only if nothing is still owed; for
     * example, expected 100 and read 90 throws, while read 100 returns -1 normally.
     */
    private int a(int bytes) throws IOException {
        if (bytes >= 0) {
            b += bytes;
        } else {
            long remainingExpectedBytes = a - b;
            if (remainingExpectedBytes > 0) {
                throw new IOException("Failed to read all expected data"
                        + ", expected: " + a + ", but read: " + b);
            }
        }
        return bytes;
    }

    public static InputStream b(InputStream other, long expectedLength) {
        return new b(other, expectedLength);
    }
}
