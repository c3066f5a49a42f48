/*
 * Ends the cloud sync animation and, when a sync icon path exists, starts a colour flash 200 ms
 * later that shows the result.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils

import j.a.p.c as Consumer

class CloudSyncCheck(val outer : NoteChangedHandler, val synced : Boolean) : Consumer<Any>  {
    override fun accept(`object`: Any?) {
        cancelCloudSyncAnmation(outer.activity)

        val path = outer.activity.cloudSyncRichPath
        // With no path only the animation is cancelled.
        if (path != null) {
            Utils.runInUIThread(200, CloudSyncFlash(path, this))
        }
    }
}
