/*
 * Buffers written bytes in an 80 KB (81920-byte) array and hands them to the underlying file
 * stream only when the buffer fills, on flush() or on close(). Single bytes and arrays that fit
 * are copied into the buffer. An array longer than the buffer skips it and goes to the file in
 * buffer-sized chunks. Every accepted byte is added to count, so size() reports the logical total,
 * including bytes not yet on disk.
 */
package com.obtenor.paint.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedFileOutputStream extends FileOutputStream implements OutputSink {

    /**
     * Total bytes accepted by the write methods, including bytes still waiting in the buffer.
     */
    private int count = 0;

    /**
     * Number of buffered bytes not yet passed to the file, which is also the next free index in
     * buffer.
     */
    private int position = 0;

    private byte[] buffer = new byte[80 * 1024];

    private final static int MAX_BUFFER_LEN = 80 * 1024;

    public BufferedFileOutputStream(String path) throws FileNotFoundException {
        super(path);
    }

    public BufferedFileOutputStream(File file) throws FileNotFoundException {
        super(file);

        String strPath = file.getAbsolutePath();
    }

    @Override
    public void close() throws IOException {
        flush();
        super.close();
    }

    @Override
    public void flush() throws IOException {
        // Pending bytes go to the file before the superclass flush; when nothing is buffered,
        // position is 0 and nothing extra is written.
        super.write(buffer, 0, position);
        position = 0;
        super.flush();
    }

    @Override
    public synchronized int size() {
        return count;
    }

    @Override
    public synchronized void write(int oneByte) throws IOException {
        //先放进buffer，buffer满了再往文件写
        buffer[position] = (byte)oneByte;
        ++count;
        ++position;
        //这里不可以就不往下执行写入文件了，buffer只是辅助写快一点，写进buffer，不代表立即写入文件
        if (position >= MAX_BUFFER_LEN) {
            super.write(buffer, 0, position);
            position = 0;
        }
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        //如果buffer还有位置，就先放进buffer，没放下再往文件写
        if(off < 0 || off > b.length || len < 0 || off + len - b.length > 0) {
            throw new IndexOutOfBoundsException();
        }

        //这里必须要再次判断是否够容量放，如果不够就进行写入文件操作
        if (position + len >= MAX_BUFFER_LEN) {
            super.write(buffer, 0, position);
            position = 0;
        }

        //而有时候外层输入的byte也可能大于这里的buffer，这样就可以分段读取分段写入
        if (len > buffer.length) {
            //如果这里的buffer还有内容，也先往文件里写一遍
            super.write(buffer, 0, position);
            position = 0;

            int writeLen = buffer.length;
            int offset = 0;
            // Writes the caller's bytes straight to the file in chunks of at most buffer.length;
            // e.g. 200000 bytes go out as 81920, 81920 and 36160.
            while (offset < len) {
                writeLen = len - offset;
                if (writeLen >= buffer.length) {
                    writeLen = buffer.length;
                }
                super.write(b, off + offset, writeLen);
                offset += writeLen;
            }
        } else {
            System.arraycopy(b, off, buffer, position, len);
            position += len;
            //这里不可以就不往下执行写入文件了，buffer只是辅助写快一点，写进buffer，不代表立即写入文件
            if (position >= MAX_BUFFER_LEN) {
                super.write(buffer, 0, position);
                position = 0;
            }
        }
        count += len;
    }

    @Override
    public OutputStream asOutputStream() {
        return this;
    }
}
