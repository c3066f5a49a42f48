/*
 * Holds a public list of NoteActionRecord entries that starts empty.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class NoteActionRecorder {
    public List<NoteActionRecord> actions = new ArrayList<>();
}
