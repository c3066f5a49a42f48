package com.obtenor.board

import com.obtenor.paint.PanelManager
import j.a.p.c

internal class PathRestoreConsumer(
    private val listener: PagePreviewItemClickListener,
    private val path: String
) : c<Any> {

    /**
     * Started through Utils.runInNewThread by a path tap in the preview list.
     */
    override fun accept(value: Any?) {
        // A note path opens the note; any other path is navigated to
        if (PanelManager.isNotePath(path)) {
            restoreNote(
                listener.controller.activity,
                BaseActivity.getActivatedPanelManager(),
                path
            )
        } else {
            listener.controller.activity.navPath = path
        }
    }
}
