/*
 * Keeps a list of opened note paths, oldest first, stored relative to the note directory and saved
 * as JSON in history.json under PanelManager.NOTE_DIR. readFromFile loads it, add records a path,
 * getHistoryNotes returns existing notes as absolute paths newest first, and updateToFile writes
 * the list back; add does not save by itself.
 */
package com.obtenor.draw.gson;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryNote {

    public static final int MAX_HISTORY = 20;
    public static final String filePath = PanelManager.NOTE_DIR + "/history.json";
    private List<String> notes = new ArrayList<>();


    /**
     * Falls back to an empty history when the file is missing, unreadable, unparsable or not a
     * HistoryNote; failures are logged, not thrown.
     */
    public static HistoryNote readFromFile() {
        HistoryNote result = null;
        if (new File(filePath).exists()) {
            try {
                final String content = Utils.readFromFile(filePath);
                Object parsed = Utils.stringToGson(content, HistoryNote.class);
                if (null != parsed && (parsed instanceof HistoryNote)) {
                    result = (HistoryNote) parsed;
                }
            } catch (Exception e) {
                XLog.error("read history notes", e);
            }
        }
        if (null == result) {
            result = new HistoryNote();
        }
        return result;
    }

    public void add(String path) {
        final String removeNoteDir = PanelManager.removeNoteDir(path);
        // Removing an earlier copy first keeps each path listed once and moves a reopened note to
        // the end.
        int index = this.notes.indexOf(removeNoteDir);
        if (index >= 0) {
            this.notes.remove(index);
        }
        // Trims the oldest entry only when the list already holds more than MAX_HISTORY.
        if (this.notes.size() > MAX_HISTORY) {
            notes.remove(0);
        }
        notes.add(PanelManager.removeNoteDir(path));
    }


    public List<String> getHistoryNotes() {
        List<String> result = new ArrayList<>();
        if (!notes.isEmpty()) {
            // Walks backwards so the newest comes first, and skips entries whose file no longer
            // exists without removing them from notes.
            for (int i = notes.size() - 1; i >= 0; i--) {
                final String p = PanelManager.addNoteDir(notes.get(i));
                File f = new File(p);
                if (f.exists()) {
                    result.add(f.getAbsolutePath());
                }
            }
        }
        return result;
    }

    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public void updateToFile() {
        try {
            final String json = Utils.gsonToString(this);
            Utils.writeToFile(filePath, json);
        } catch (IOException e) {
            XLog.error("udpate history note", e);
        }

    }
}
