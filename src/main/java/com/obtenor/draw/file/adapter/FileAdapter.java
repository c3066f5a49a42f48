/*
 * Adds nothing to FileAdapter2: its only constructor passes every argument straight through, so
 * all behaviour lives in the superclass.
 */
package com.obtenor.draw.file.adapter;

import android.content.Context;

import app.filepicker.adapter.FileAdapter2;
import app.filepicker.model.FileItem;

import java.util.List;

/**
 * The draw pickers' name for app.filepicker's FileAdapter2: the same adapter and arguments (the
 * last one is true for the grids, which hide the path).
 */
public class FileAdapter extends FileAdapter2 {

    public FileAdapter(Context context, int layoutId, List<FileItem> datas, int mode, boolean isGrid) {
        super(context, layoutId, datas, mode, isGrid);
    }
}
