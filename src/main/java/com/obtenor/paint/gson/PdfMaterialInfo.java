/*
 * Stores a single index that Gson serializes, starting at zero.
 */
package com.obtenor.paint.gson;

public class PdfMaterialInfo {
    public int index;

    public PdfMaterialInfo(){
        index = 0;
    }
}
