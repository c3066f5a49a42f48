/*
 * A pooled stream wrapper that catches IOExceptions from reads and skips and records the latest
 * one instead of throwing it. j takes an instance from the shared queue, or builds one if the
 * queue is empty, and wraps the given stream; y clears it and puts it back in the queue, after
 * which the caller must stop using it.
 */
package com.bumptech.glide.o;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * A pooled {@link InputStream} that wraps another {@link InputStream} and records any
 * {@link IOException} thrown by reads and skips instead of passing it on. Call {@link #b()} to
 * get the recorded exception.
 */
public class c extends InputStream {
    /**
     * A static pool shared by all instances; each access locks on the queue itself.
     */
    private static final Queue<c> c = h_2.c(0);

    private InputStream a;
    /**
     * The most recent caught exception, replaced by any later failure and cleared only by y.
     */
    private IOException b;

    c() {
        // Do nothing.
    }

    public static c j(InputStream inputStream) {
        c result;
        synchronized (c) {
            result = c.poll();
        }
        if (result == null) {
            result = new c();
        }

        result.A(inputStream);
        return result;
    }

    void A(InputStream inputStream) {
        this.a = inputStream;
    }

    @Override
    public int available() throws IOException {
        return a.available();
    }

    public IOException b() {
        return b;
    }

    @Override
    public void close() throws IOException {
        a.close();
    }

    @Override
    public void mark(int readLimit) {
        a.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return a.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // After a failure the read returns -1, which looks like end of stream, so callers must
        // check b() to tell the two apart.
        int result = -1;
        try {
            result = a.read(buffer);
        } catch (IOException e) {
            b = e;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int data = -1;
        try {
            data = a.read();
        } catch (IOException e) {
            b = e;
        }
        return data;
    }

    @Override
    public synchronized void reset() throws IOException {
        a.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = 0;
        try {
            skipped = a.skip(byteCount);
        } catch (IOException e) {
            b = e;
        }
        // A failed skip reports 0 bytes skipped.
        return skipped;
    }

    /**
     * Clears the wrapped stream and the exception before pooling, so a reused instance never
     * reports an old failure; the wrapped stream is not closed here.
     */
    public void y() {
        b = null;
        a = null;
        synchronized (c) {
            c.offer(this);
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = -1;
        try {
            result = a.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            b = e;
        }
        return result;
    }
}
