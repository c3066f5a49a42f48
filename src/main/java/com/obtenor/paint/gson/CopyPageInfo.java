/*
 * Holds a page count, a note type as an int ordinal and a list of PageStorageInfo; count is not
 * tied to pages.size().
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.gson.user.PageStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class CopyPageInfo {
    private int count = 0;
    /**
     * Defaults to the ordinal of NoteInfo.NoteType.infinite, so reordering that enum changes what
     * this default means.
     */
    private int noteType = NoteInfo.NoteType.infinite.ordinal();
    private List<PageStorageInfo> pages = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public int getNoteType() {
        return noteType;
    }

    public List<PageStorageInfo> getPages() {
        return pages;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public void setPages(List<PageStorageInfo> pages) {
        this.pages = pages;
    }
}
