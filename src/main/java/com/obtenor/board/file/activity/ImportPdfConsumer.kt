/*
 * Imports a PDF into the activity's current directory through the activated PanelManager. It then
 * switches to the UI thread to hide the loading indicator and open the resulting note.
 */
package com.obtenor.board.file.activity

import com.obtenor.board.BaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import j.a.p.c

internal class ImportPdfConsumer(
        private val activity: BookshelfActivity,
        private val pdfPath: String)
    : c<Any?> {
    override fun accept(t: Any?) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        val notePath = panelManager.importPdf(pdfPath, activity.currentDir, true)
        Utils.runInUIThread(c<Any?> {
            activity.dismissLoading()
            // The note is opened only if importPdf returned a path that PanelManager accepts as a
            // note path.
            if (PanelManager.isNotePath(notePath)) {
                activity.openNote(notePath)
            }
        })
    }

}
