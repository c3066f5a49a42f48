/*
 * Starts a version check. It builds a flag string, prefixed with "free-" in the free build, and
 * asks the service for version info on an IO thread, handing the result to VersionInfoObserver.
 */
package com.obtenor.draw.activity

import com.obtenor.draw.BaseActivity
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class VersionCheckConsumer(val activity: NoteBaseActivity) : Consumer<Any> {

    override fun accept(o: Any) {

        val flag = StringBuilder().apply {
            if (BaseActivity.FREE) {
                append("free-")
            }

            // For example, the free build yields "free-pad-" followed by the fixed suffix.
            append("pad-")
            append("3d8de93c.b0521a4b")
        }.toString()

        XLog.dbg("check flag = $flag")
        // get version info
        NoteBaseActivity.mService.versionInfo(this.activity.packageName, flag)
            .subscribeOn(Schedulers.io()).subscribe(VersionInfoObserver(this))
    }
}
