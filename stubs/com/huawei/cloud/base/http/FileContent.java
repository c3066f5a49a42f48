// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.http.FileContent): a local file sent as
// the content of a drive file, with its media type (null: the drive guesses it).
package com.huawei.cloud.base.http;

import java.io.File;

public class FileContent {

    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
