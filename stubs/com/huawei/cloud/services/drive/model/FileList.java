// Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.model.FileList): one page of a
// listing, with the cursor of the next page (null on the last).
package com.huawei.cloud.services.drive.model;

import java.util.List;

public class FileList {

    private List<File> files;
    private String nextCursor;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public FileList setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
        return this;
    }
}
