/*
 * Colours the sync icon path with one fixed colour when the sync succeeded and another when it did
 * not. Then, 1.5 seconds later on the UI thread, it sets the activity's normal colour again.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils
import com.richpath.RichPath

import j.a.p.c as Consumer

class CloudSyncFlash(val path : RichPath, val check : CloudSyncCheck) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        if (check.synced) {
            path.setFillColor(0xFF00C853.toInt())
        } else {
            path.setFillColor(0xFFFF1744.toInt())
        }

        Utils.runInUIThread(1500, Consumer<Any> {
            path.setFillColor(check.outer.activity.cloudSyncNormalColor)
        })
    }
}
