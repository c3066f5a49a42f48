/*
 * Rx consumer that ignores its input and asks the page adapter to recheck the note files under the
 * stored path.
 */
package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater
import io.reactivex.functions.Consumer

internal class CheckNoteFilesConsumer(private val adapter: NotePageAdapater, private val path:String): Consumer<Any> {
    override fun accept(t: Any?) {
        adapter.checkAndUpdateNoteFiles(path);
    }


}
