/*
 * Starts with two empty lists and an empty md5 string, so a new instance returns no nulls until a
 * setter replaces them. The getters hand out the live lists, so adding to getPages() changes this
 * object. Nothing keeps pageList and pages in step.
 */
package com.obtenor.paint.gson.user;

import java.util.ArrayList;
import java.util.List;

/** 笔记信息列表 */
public class NoteStorageInfo {
    /** 笔记页ID */
    private List<String> pageList = new ArrayList<>();
    /** 笔记页列表 */
    private List<PageStorageInfo> pages = new ArrayList<>();
    /** 笔记MD5 */
    private String md5 = "";

    public String getMd5() {
        return md5;
    }

    public List<String> getPageList() {
        return pageList;
    }

    public List<PageStorageInfo> getPages() {
        return pages;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPageList(List<String> pageList) {
        this.pageList = pageList;
    }

    public void setPages(List<PageStorageInfo> pages) {
        this.pages = pages;
    }
}
