// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.media.MediaHttpUploader): the upload
// mode of a create or update request (direct, or in parts; the local drive takes both whole).
package com.huawei.cloud.base.media;

public class MediaHttpUploader {

    private boolean directUploadEnabled;

    public MediaHttpUploader setDirectUploadEnabled(boolean directUploadEnabled) {
        this.directUploadEnabled = directUploadEnabled;
        return this;
    }

    public boolean isDirectUploadEnabled() {
        return directUploadEnabled;
    }
}
