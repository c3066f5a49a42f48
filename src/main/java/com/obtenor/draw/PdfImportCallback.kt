/*
 * UI-thread completion step of PdfImportTask. It refreshes the adapter's note files only when the
 * import returned a path, and then always dismisses the loading indicator.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class PdfImportCallback(private val path: String?, private val task: PdfImportTask) : Consumer<Any> {
    override fun accept(o: Any?) {
        if (path != null) {
            task.activity.notePageAdapater?.updateNoteFiles()
        }
        task.activity.dismissLoading()
    }
}
