/*
 * Describes one stored page: five numeric positions and counts, an id, a PDF path and its list of
 * materials. All fields start non-null, at 0L, empty strings and an empty list, and each getter
 * and setter only reads or writes its own field.
 */
package com.obtenor.paint.gson.user;

import com.obtenor.paint.gson.MaterialStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class PageStorageInfo {
    /** 开始位置 */
    private Long start = 0L;
    /** 数量 */
    private Long count = 0L;
    /** 自定义背景的起始位置 */
    private Long customBackgroundStart = 0L;
    /** 自定义背景信息的起始位置 */
    private Long customBackgroundInfoStart = 0L;
    /** 自定义背景的结束位置 */
    private Long customBackgroundEnd = 0L;
    /** id */
    private String id = "";
    /** PDF 路径 */
    private String pdfPath = "";
    /** 素材列表 */
    private List<MaterialStorageInfo> materials = new ArrayList<>();

    /**
     * The numeric fields are boxed Long, so comparing two of these getters with == checks identity
     * and only matches reliably for values from -128 to 127. Use equals, or unbox, which throws
     * NullPointerException if a setter stored null.
     */
    public Long getCount() {
        return count;
    }

    public Long getCustomBackgroundEnd() {
        return customBackgroundEnd;
    }

    public Long getCustomBackgroundInfoStart() {
        return customBackgroundInfoStart;
    }

    public Long getCustomBackgroundStart() {
        return customBackgroundStart;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the live list, so adding to it changes this page directly.
     */
    public List<MaterialStorageInfo> getMaterials() {
        return materials;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public Long getStart() {
        return start;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setCustomBackgroundEnd(Long customBackgroundEnd) {
        this.customBackgroundEnd = customBackgroundEnd;
    }

    public void setCustomBackgroundInfoStart(Long customBackgroundInfoStart) {
        this.customBackgroundInfoStart = customBackgroundInfoStart;
    }

    public void setCustomBackgroundStart(Long customBackgroundStart) {
        this.customBackgroundStart = customBackgroundStart;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaterials(List<MaterialStorageInfo> materials) {
        this.materials = materials;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setStart(Long start) {
        this.start = start;
    }
}
