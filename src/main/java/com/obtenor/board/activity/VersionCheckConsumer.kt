/*
 * Builds a check flag, "free-pad-5b8dbecd.47f6dad0" when BaseActivity.FREE is true and
 * "pad-5b8dbecd.47f6dad0" otherwise. It then asks the shared service for version info for this
 * package and hands the result to VersionInfoObserver.
 */
package com.obtenor.board.activity

import com.obtenor.board.BaseActivity
import com.obtenor.paint.utils.XLog

import j.a.p.c
import j.a.s.a

class VersionCheckConsumer(val activity: NoteBaseActivity) : c<Any> {
    override fun accept(o: Any) {
        val checkFlag = (if (BaseActivity.FREE) "free-" else "") + "pad-" + "5b8dbecd.47f6dad0"
        XLog.dbg("check flag = $checkFlag")
        NoteBaseActivity.mService.versionInfo(activity.packageName, checkFlag).x(a.b()).a(VersionInfoObserver(this))
    }
}
