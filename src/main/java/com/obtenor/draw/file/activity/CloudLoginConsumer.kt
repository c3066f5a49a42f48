/*
 * Makes the activity's cloud view visible; NoteChangedListener queues it on the UI thread after a
 * cloud sync login.
 */
package com.obtenor.draw.file.activity

import android.view.View
import io.reactivex.functions.Consumer

class CloudLoginConsumer(private val owner: NoteChangedListener) : Consumer<Any> {

    override fun accept(any: Any?) {
        val view = owner.activity.cloudView
        view?.visibility = View.VISIBLE
    }
}
