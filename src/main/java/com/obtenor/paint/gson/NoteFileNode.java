/*
 * Carries a folder's ordered entry names for Gson. getFiles puts back an empty list whenever the
 * field is null, which a null in the JSON or a call to setFiles(null) can cause.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson form of a folder's node file: the names of its notes and sub-folders in display order.
 */
public class NoteFileNode {

    private List<String> files = new ArrayList<>();

    /**
     * The live list, never null, so callers may change it in place and write the node back.
     */
    public List<String> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }

    /**
     * Stores the given list itself, not a copy, so later changes made by the caller show up here.
     */
    public void setFiles(List<String> files) {
        this.files = files;
    }
}
