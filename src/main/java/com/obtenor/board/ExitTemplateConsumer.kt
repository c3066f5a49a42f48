/*
 * On any accepted value, exits template editing mode for the current note, then hides the
 * activity's loading indicator.
 */
package com.obtenor.board

import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.p.c

internal class ExitTemplateConsumer<T>(private val manager: PanelManager, private val activity: PadActivity) : c<Any> {

    override fun accept(t: Any?) {
        try {
            try {
                // Prefers the last note path when it is a note path; otherwise mUserData must be
                // non-null, and a null there throws and is logged below.
                val path = if (PanelManager.isNotePath(manager.lastNotePath)) manager.lastNotePath else NoteBaseActivity.mUserData!!.path
                XLog.dbg("exit template " + manager.exitTemplateEditingMode(path, true))
            } catch (e: Exception) {
                XLog.error("exit template", e)
            }

        } finally {
            // Inside finally, so loading is hidden on the UI thread even after a failure.
            Utils.runInUIThread { activity.dismissLoading() }
        }
    }
}
