/*
 * Extends the PDF library's random-access reader so it also serves as a DataReader, and keeps the
 * path a file source was opened from; byte-array sources keep an empty path.
 */
package com.obtenor.paint.stream;

import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.IOException;

public class FileSource extends RandomAccessFileOrArray implements DataReader {

    private String path = "";

    public FileSource(String path) throws IOException {
        // Files under 100 MB (104857600 bytes) pass true as the library's force-read flag, so they
        // are read fully into memory.
        super(path, new File(path).length() < 100*1024*1024, false);
        this.path = path;
    }

    public FileSource(byte data[])
    {
        super(data);
    }

    public String getPath() {
        return path;
    }

    public FileSource(String path, boolean flag, boolean docopy) throws IOException {
        super(path, flag, docopy);
        this.path = path;
    }

    public long length2() throws IOException {
        return length();
    }

}
