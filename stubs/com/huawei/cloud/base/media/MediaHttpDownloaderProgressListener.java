// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.media.MediaHttpDownloaderProgressListener):
// told after each part a download writes.
package com.huawei.cloud.base.media;

import java.io.IOException;

public interface MediaHttpDownloaderProgressListener {
    void progressChanged(MediaHttpDownloader downloader) throws IOException;
}
