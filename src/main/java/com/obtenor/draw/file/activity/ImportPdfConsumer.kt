/*
 * Imports a PDF as a note in the activity's current folder, then queues OpenImportedNoteConsumer
 * on the UI thread to open the result.
 */
package com.obtenor.draw.file.activity

import com.obtenor.draw.BaseActivity
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

class ImportPdfConsumer(val activity: BookshelfActivity, private val pdfPath: String) : Consumer<Any> {

    override fun accept(any: Any?) {
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val result = manager.importPdf(pdfPath, activity.currentDir, true)
        Utils.runInUIThread(OpenImportedNoteConsumer(result, this))
    }
}
