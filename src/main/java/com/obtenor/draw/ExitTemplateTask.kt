/*
 * Background step that takes a PanelManager out of template editing mode and then hides the
 * activity's loading indicator on the UI thread. It passes the manager's last note path when
 * PanelManager accepts it as a note path, and the user data path otherwise, and logs the result of
 * the exit call.
 */
package com.obtenor.draw

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer

internal class ExitTemplateTask(private val manager: PanelManager, private val activity: PadActivity) : Consumer<Any> {

    override fun accept(o: Any?) {
        try {
            // If mUserData is null, the !! throws here; the catch below only logs that exception,
            // and the finally block still runs.
            val path = if (PanelManager.isNotePath(manager.lastNotePath)) manager.lastNotePath else NoteBaseActivity.mUserData!!.path
            XLog.dbg("exit template " + manager.exitTemplateEditingMode(path, true))
        } catch (ex: Exception) {
            XLog.error("exit template", ex)
        } finally {
            // This runs in finally so that the loading indicator is dismissed on the UI thread
            // even when the path lookup or the exit call throws.
            Utils.runInUIThread(Consumer { activity.dismissLoading() })
        }
    }
}
