/*
 * Hides the activity's cloud sync view; does nothing when that view is null.
 */
package com.obtenor.board

import android.view.View

import j.a.p.c as Consumer

class HideCloudSyncIcon(val outer : NoteChangedHandler) : Consumer<Any>  {
    override fun accept(`object`: Any?) {
        outer.activity.cloudSyncView?.visibility = View.GONE
    }
}
