/*
 * Shows the cloud sync view when it exists, then starts the sync animation.
 */
package com.obtenor.board

import android.view.View

import j.a.p.c as Consumer

class ShowCloudSyncAnimation(val outer : NoteChangedHandler) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        outer.activity.cloudSyncView?.visibility = View.VISIBLE
        startCloudSyncAnimation(outer.activity)
    }

}
