/*
 * Logs BaseActivity.killApp and, only when it is true, kills the current process.
 */
package com.obtenor.board

import com.obtenor.paint.utils.XLog

import j.a.p.c

internal object KillAppConsumer : c<Any> {

    override fun accept(t: Any?) {
        XLog.dbg("kill app: " + BaseActivity.killApp)
        if (BaseActivity.killApp) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
