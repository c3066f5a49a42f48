/*
 * Imports a PDF into the folder the note page adapter is showing, using the parent folder when the
 * current path is a file. It then posts a PdfImportCallback with the import's result to the UI
 * thread.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer
import java.io.File

internal class PdfImportTask(val activity: PadActivity, private val pdfPath: String) : Consumer<Any> {
    override fun accept(o: Any?) {
        // When there is no active panel manager or no current path, the import is skipped and no
        // callback is posted.
        val manager = BaseActivity.getActivatedPanelManager()

        manager?.let { m ->
            var path = activity.notePageAdapater?.currentPath
            path?.let { p ->
                val file = File(p)
                // For example, a current path naming a file inside a folder becomes that folder,
                // while a directory path is used as it is.
                if (!file.isDirectory) {
                    path = file.parent
                }

                path?.let {
                    // The result may be null, and PdfImportCallback then skips refreshing the note
                    // list.
                    val res = m.importPdf(pdfPath, it, true)
                    Utils.runInUIThread(PdfImportCallback(res, this@PdfImportTask))
                }
            }
        }
    }
}
