/*
 * Hides the cloud sync view with GONE so it takes no layout space, and does nothing if the view is
 * null.
 */
package com.obtenor.draw

import android.view.View
import io.reactivex.functions.Consumer

internal class HideCloudIconConsumer(private val listener: NoteChangedListener): Consumer<Any>{

    override fun accept(t: Any?) {
        listener.activity.cloudSyncView?.visibility = View.GONE;
    }


}
