/*
 * A node of a PDF outline tree whose kids nest to any depth, with page -1 until set.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PdfCatalog {
    public String title;
    public List<PdfCatalog> kids;
    public int page;

    public PdfCatalog() {
        kids = new ArrayList<PdfCatalog>();
        title = "";
        page = -1;
    }
}
