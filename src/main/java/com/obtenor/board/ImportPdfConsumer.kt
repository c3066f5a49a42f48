/*
 * Imports the PDF at path into the folder the note page adapter is showing, then passes the
 * returned path to ImportPdfDoneConsumer through Utils.runInUIThread.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils

import j.a.p.c

import java.io.File

class ImportPdfConsumer<in T>(
        val activity: PadActivity,
        private val path: String
) : c<T> {

    override fun accept(t: T) {
        // With no active panel or no current path, nothing is imported and dismissLoading is not
        // reached.
        val notePanel = BaseActivity.getActivatedPanelManager()
        if (notePanel != null) {
            val currentDirPath = activity.notePageAdapater?.currentPath
            if (currentDirPath != null) {
                // Import next to the current note when the current path is a file
                val dirPath = currentDirPath.let { currentPath ->
                    File(currentPath).let { file ->
                        if (file.isDirectory) currentPath else file.parent
                    }
                }
                if (dirPath != null) {
                    // importedPath may be null, which tells the done step not to refresh the list.
                    val importedPath: String? = notePanel.importPdf(path, dirPath, true)
                    Utils.runInUIThread(ImportPdfDoneConsumer<Any>(importedPath, this))
                }
            }
        }
    }
}
