/*
 * Makes the cloud sync view visible without starting its animation, and does nothing when the view
 * is null.
 */
package com.obtenor.draw

import android.view.View
import io.reactivex.functions.Consumer

internal class ShowCloudIconConsumer(private val listener: NoteChangedListener) : Consumer<Any> {

    override fun accept(t: Any?) {
        listener.activity.cloudSyncView?.visibility = View.VISIBLE;
    }

}
