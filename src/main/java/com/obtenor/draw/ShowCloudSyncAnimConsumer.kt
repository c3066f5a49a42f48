package com.obtenor.draw

import android.view.View
import io.reactivex.functions.Consumer as c

internal class ShowCloudSyncAnimConsumer(private val listener: OnNoteChangedListener): c<Any> {

    override fun accept(t: Any?) {
        // The icon is made visible before its animation starts.
        listener.activity.cloudSyncView?.visibility = View.VISIBLE;
        startCloudSyncAnimation(listener.activity);
    }

}
