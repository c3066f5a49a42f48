/*
 * Callback taking two strings; the implementer decides what each item title does.
 */
package com.obtenor.draw.crop.util;

/** The text menu of a web page was used: the item's title and the selected text. */
public interface ActionSelectListener {
    void onClick(String title, String contents);
}
