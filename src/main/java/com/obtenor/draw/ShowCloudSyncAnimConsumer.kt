/*
 * Shows the cloud sync view and starts its animation; the animation call runs even if the view
 * reference is null.
 */
package com.obtenor.draw

import android.view.View
import io.reactivex.functions.Consumer

internal class ShowCloudSyncAnimConsumer(private val listener: NoteChangedListener): Consumer<Any> {

    override fun accept(t: Any?) {
        listener.activity.cloudSyncView?.visibility = View.VISIBLE;
        listener.activity.startCloudSyncAnimation();
    }

}
