/*
 * Makes the cloud sync view visible when it exists.
 */
package com.obtenor.board

import android.view.View

import j.a.p.c as Consumer

class ShowCloudSyncIcon(val outer : NoteChangedHandler) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        outer.activity.cloudSyncView?.visibility = View.VISIBLE
    }

}
