/*
 * Creates the requested notes and folders through one PanelManager and frees it in a finally
 * block. It then creates the info file so the start screen treats the notes as current. It returns
 * the paths it made, leaving out any folder that newDir refused.
 */
package com.obtenor.draw

import android.content.Context
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import java.io.File

/**
 * Notes and folders a user made earlier, in the notes folder: "Note 1".."Note N" and
 * "Folder 1".."Folder N", made through a PanelManager as the bookshelf's "new note" and "new
 * folder" make them. Notes this version made are marked as such by the info file the start screen
 * writes on its first start, so a start over them offers no conversion.
 */
object StartNotes {

    fun make(context: Context, notes: Int, folders: Int): List<String> {
        // Zero of both returns at once, without touching PanelManager or creating the info file.
        if (notes + folders == 0) {
            return emptyList()
        }
        val root = File(PanelManager.NOTE_FILE_DIR).absolutePath
        PanelManager.setCustomer("pad")
        val manager = PanelManager().setPhone(true).setSignelVersion(false).create(context, true)
        val made = ArrayList<String>()
        try {
            for (i in 1..notes) {
                val info = NoteInfo()
                info.type = NoteInfo.NoteType.infinite
                info.name = "Note $i"
                made.add(manager.newNote(NoteInfo.NoteType.limited, root, info, true).filePath)
            }
            for (i in 1..folders) {
                val dir = "$root/Folder $i"
                if (manager.newDir(dir)) {
                    made.add(dir)
                }
            }
        } finally {
            manager.free()
        }
        // Runs after the manager is freed. createNewFile leaves an existing file as it is.
        File(PanelManager.getNoteWareInfoFilePath()).createNewFile()
        return made
    }
}
