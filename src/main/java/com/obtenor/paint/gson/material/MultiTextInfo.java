/*
 * Holds one text item's style and content as public mutable fields: white stroke, fill color 0
 * (transparent as an Android color int), empty text, plain style, no link, and the size MultiText
 * reports when the object is built.
 */
package com.obtenor.paint.gson.material;

import android.graphics.Color;

import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.LinkInfo;

public class MultiTextInfo {
    public int color = Color.WHITE;
    public int fillColor = 0;
    public float width = 2.0F;
    public String text = "";
    public int angle = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public int id = 0;
    public LinkInfo linkInfo = null;
    public boolean isLinker = false;
    public float textSize = MultiText.Companion.getTextSize();
}
