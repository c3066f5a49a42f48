/*
 * Lists NoteItem entries, each a path and a directory flag, under an id that starts empty.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FileList {
    public static class NoteItem {
        public String path = "";
        public boolean isDir = false;

        public String getPath() {
            return path;
        }

        public boolean isDirectory() {
            return isDir;
        }
    }

    public List<NoteItem> files = new ArrayList<>();
    public String id = "";

    /**
     * Replaces id with a fresh Utils.getUUID32() value on every call, discarding the old one.
     */
    public void generalId() {
        id = Utils.getUUID32();
    }
}
