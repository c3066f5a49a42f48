/*
 * Ends an import by refreshing the note file list only when a path came back, always dismissing
 * loading.
 */
package com.obtenor.board

import j.a.p.c

class ImportPdfDoneConsumer<in T>(
        private val importedPath: String?,
        private val listener: ImportPdfConsumer<*>
) : c<T> {

    override fun accept(t: T) {
        if (importedPath != null) {
            listener.activity.notePageAdapater?.updateNoteFiles()
        }
        listener.activity.dismissLoading()
    }
}
