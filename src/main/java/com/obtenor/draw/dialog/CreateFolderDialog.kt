/*
 * Configures EditorDialog in init by setting its message and its done-listener. The done-listener
 * turns the typed text into a folder under currentDir and reports the result.
 */
package com.obtenor.draw.dialog

import android.content.Context
import com.obtenor.draw.R
import com.obtenor.paint.PanelManager
import java.io.File

/**
 * Asks for a folder name and creates that folder in the current directory. The listener gets the
 * new folder's path, or null when nothing was created (cancelled, empty name, or mkdirs failed).
 */
class CreateFolderDialog(context: Context) : EditorDialog(context) {

    /**
     * Read when the user finishes, so it may be changed while the dialog is open; it defaults to
     * the note folder.
     */
    private var currentDir: String = PanelManager.NOTE_FILE_DIR
    private var onResultListener: OnResultListener? = null

    init {
        messageResource = R.string.create_new_folder
        onEditorDoneListener = object : OnEditorDoneListener {
            override fun onDone(canceled: Boolean, message: String) {
                val name = message.trim()
                val dir = File(currentDir, name)
                // Checks short-circuit, so mkdirs runs only for a trimmed, non-empty name that was
                // not cancelled. mkdirs also returns false for an existing folder, so a duplicate
                // name reports null, and a name like a/b creates both levels.
                val made = !canceled && name.isNotEmpty() && dir.mkdirs()
                onResultListener?.onResult(if (made) dir.absolutePath else null)
            }
        }
    }

    fun setCurrentDir(dir: String) {
        currentDir = dir
    }

    fun setOnResultListener(listener: OnResultListener) {
        onResultListener = listener
    }

    interface OnResultListener {
        fun onResult(arg: String?)
    }
}
