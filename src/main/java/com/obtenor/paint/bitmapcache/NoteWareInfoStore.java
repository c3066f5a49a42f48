/*
 * Reads and rewrites the note-ware index kept in network storage, going through a local temporary
 * file whose name is built from the current time. Adding an entry downloads the index, parses it,
 * appends the entry only when no listed file has the same path, serializes it back and uploads it
 * over the old copy. Saving skips the download and uploads a freshly serialized index. Both
 * methods return true only when the upload itself reports success.
 */
package com.obtenor.paint.bitmapcache;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.NoteWareFileInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.utils.Utils;

import app.cloud.NetStorage;

import java.io.File;
import java.io.IOException;

public class NoteWareInfoStore {

    public static boolean addFileEntry(NetStorage storage, NoteWareFileInfo newEntry) {
        NoteWareInfo noteware;
        noteware = null;
        String tmpFile = PanelManager.TEMP_DIR + Utils.currentTime();
        File tmp = new File(tmpFile);
        boolean success = false;

        if (storage.download(PanelManager.getNoteWareInfoFileRelativePath(), tmp)) {
            noteware = NoteFileUtils.getNoteWareInfoFromFile(tmpFile);
            if (noteware != null) {
                boolean canAdd = true;
                // A duplicate path leaves the index untouched: nothing is uploaded and the method
                // returns false.
                for (NoteWareFileInfo file : noteware.files) {
                    if (newEntry.path.equals(file.path)) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd) {
                    try {
                        noteware.files.add(newEntry);
                        Utils.writeToFile(tmpFile, Utils.gsonToString(noteware));
                        success = storage.upload(PanelManager.getNoteWareInfoFileRelativePath(), tmp);
                    } catch (Exception e) {
                        success = false;
                    }
                }
            }
        }

        // The download may have failed before creating the file, so it is deleted only if it is
        // there.
        if (tmp.exists()) {
            tmp.delete();
        }
        return success;
    }

    public static boolean saveNoteWareInfo(NetStorage storage, NoteWareInfo info) {
        boolean success = false;

        try {
            String tmpFile = PanelManager.TEMP_DIR + Utils.currentTime();
            File tmp = new File(tmpFile);
            // A leftover file with the same name is removed so the serialized index is written
            // into an empty file.
            if (tmp.exists()) {
                tmp.delete();
            }
            tmp.createNewFile();
            Utils.writeToFile(tmpFile, Utils.gsonToString(info));

            success = storage.upload(PanelManager.getNoteWareInfoFileRelativePath(), tmp);

            tmp.delete();
        } catch (IOException e) {
            success = false;
        }

        return success;
    }
}
