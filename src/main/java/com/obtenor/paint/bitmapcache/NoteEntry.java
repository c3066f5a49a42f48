/*
 * Holds a note together with a page index and a revision, both starting at zero.
 */
package com.obtenor.paint.bitmapcache;

import com.obtenor.paint.gson.NoteInfo;

public class NoteEntry {
    public NoteInfo note;
    public int pageIndex = 0;
    public int revision = 0;
}
