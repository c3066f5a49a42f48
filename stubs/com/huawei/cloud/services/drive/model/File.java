// Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.model.File): the metadata of
// one drive file or folder (folders have the mime type application/vnd.huawei-apps.folder).
// In a request only the fields that are set count; the drive fills every field it answers with.
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.DateTime;

import java.util.List;
import java.util.Map;

public class File {

    private String id;
    private String fileName;
    private String mimeType;
    private List<String> parentFolder;
    private Map<String, String> appSettings;
    private DateTime editedTime;
    private Long size;
    private Boolean recycled;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public File setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParentFolder() {
        return parentFolder;
    }

    public File setParentFolder(List<String> parentFolder) {
        this.parentFolder = parentFolder;
        return this;
    }

    public Map<String, String> getAppSettings() {
        return appSettings;
    }

    public File setAppSettings(Map<String, String> appSettings) {
        this.appSettings = appSettings;
        return this;
    }

    public DateTime getEditedTime() {
        return editedTime;
    }

    public File setEditedTime(DateTime editedTime) {
        this.editedTime = editedTime;
        return this;
    }

    /** Content length in bytes; null for folders. */
    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    public Boolean getRecycled() {
        return recycled;
    }

    public File setRecycled(Boolean recycled) {
        this.recycled = recycled;
        return this;
    }

    @Override
    public String toString() {
        return "File{" + id + ", " + fileName + ", " + mimeType + ", recycled=" + recycled + "}";
    }
}
