package com.obtenor.paint;

import android.graphics.pdf.PdfRenderer;

import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PdfCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one open document. renderer and catalog start null, and pages starts empty.
 */
public class DocumentInfo {
    public PdfRenderer renderer;
    public PdfCatalog catalog;

    /**
     * the document info.
     */
    public NoteInfo noteInfo = new NoteInfo();

    /**
     * all board notes
     */
    public List<NotePage> pages = new ArrayList<>();

    /**
     * The current board index
     */
    public int currentPageIndex;

    /**
     * The file full path
     */
    public String filePath;

    /**
     * file name
     */
    public String fileName;

    /**
     * A new document starts unmodified with autosave on, and lastAccessTime is 0 until it is set.
     */
    public boolean modified = false;
    public boolean autoSave = true;

    public long lastAccessTime = 0;
}
