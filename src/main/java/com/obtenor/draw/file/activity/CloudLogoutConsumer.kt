/*
 * Hides the cloud view with GONE, so it takes no layout space, after a cloud sync logout.
 */
package com.obtenor.draw.file.activity

import android.view.View
import io.reactivex.functions.Consumer

class CloudLogoutConsumer(private val owner: NoteChangedListener) : Consumer<Any> {

    override fun accept(any: Any?) {
        val view = owner.activity.cloudView
        view?.visibility = View.GONE
    }
}
