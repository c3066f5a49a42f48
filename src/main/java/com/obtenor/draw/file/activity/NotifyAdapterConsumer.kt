/*
 * Tells the note book adapter its whole data set changed, so every visible row is rebound.
 */
package com.obtenor.draw.file.activity

import com.obtenor.draw.file.adapter.NoteBookAdapter
import io.reactivex.functions.Consumer

class NotifyAdapterConsumer(private val adapter: NoteBookAdapter) : Consumer<Any> {

    override fun accept(any: Any?) {
        adapter.notifyDataSetChanged()
    }
}
