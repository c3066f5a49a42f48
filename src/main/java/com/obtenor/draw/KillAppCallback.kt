/*
 * Consumer that logs the BaseActivity.killApp flag and kills the current process by its own pid
 * only when that flag is true.
 */
package com.obtenor.draw

import android.os.Process
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer

internal object KillAppCallback : Consumer<Any> {
    override fun accept(o: Any?) {
        XLog.dbg("kill app: " + BaseActivity.killApp)
        if (BaseActivity.killApp) {
            Process.killProcess(Process.myPid())
        }
    }
}
