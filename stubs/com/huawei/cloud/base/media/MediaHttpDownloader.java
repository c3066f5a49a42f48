// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.media.MediaHttpDownloader): downloads a
// byte range of a drive file's content (whole, or in 4 MiB parts when not direct) and reports the
// progress after each part.
package com.huawei.cloud.base.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MediaHttpDownloader {

    private static final int PART_SIZE = 4 * 1024 * 1024;

    private long firstByte = 0;
    private long lastByte = -1;
    private boolean directDownloadEnabled;
    private MediaHttpDownloaderProgressListener progressListener;
    private long bytesDownloaded;
    private long bytesTotal;

    /** Bytes first..last, both included; a last byte before the first means up to the end. */
    public MediaHttpDownloader setContentRange(long first, long last) {
        this.firstByte = Math.max(0, first);
        this.lastByte = last;
        return this;
    }

    public MediaHttpDownloader setDirectDownloadEnabled(boolean directDownloadEnabled) {
        this.directDownloadEnabled = directDownloadEnabled;
        return this;
    }

    public MediaHttpDownloader setProgressListener(MediaHttpDownloaderProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /** Share of the range written so far, 0 to 1. */
    public double getProgress() {
        return bytesTotal == 0 ? 1.0 : (double) bytesDownloaded / bytesTotal;
    }

    /** Writes the set range of {@code content} to {@code out}; the caller closes {@code out}. */
    public void download(File content, OutputStream out) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(content, "r")) {
            long length = in.length();
            long end = lastByte < firstByte ? length - 1 : Math.min(lastByte, length - 1);
            bytesTotal = Math.max(0, end - firstByte + 1);
            bytesDownloaded = 0;
            in.seek(Math.min(firstByte, length));
            long part = directDownloadEnabled ? Math.max(bytesTotal, 1) : PART_SIZE;
            byte[] buffer = new byte[64 * 1024];
            do {
                long partEnd = Math.min(bytesTotal, bytesDownloaded + part);
                while (bytesDownloaded < partEnd) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, partEnd - bytesDownloaded));
                    if (n < 0) {
                        throw new IOException("content ended early: " + content.getName());
                    }
                    out.write(buffer, 0, n);
                    bytesDownloaded += n;
                }
                out.flush();
                if (progressListener != null) {
                    progressListener.progressChanged(this);
                }
            } while (bytesDownloaded < bytesTotal);
        }
    }
}
