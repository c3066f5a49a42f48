/*
 * Runs after a PDF import: hides the loading indicator, then opens the imported note only when
 * PanelManager.isNotePath accepts its path.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

class OpenImportedNoteConsumer(private val notePath: String?, private val parent: ImportPdfConsumer) : Consumer<Any> {

    override fun accept(any: Any?) {
        val activity = parent.activity
        activity.dismissLoading()
        if (PanelManager.isNotePath(notePath)) {
            activity.openNote(notePath!!)
        }
    }
}
