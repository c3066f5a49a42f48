/*
 * Routes the page preview adapter's item events to the activity: delete, page selection, path
 * click and popup menu. Path restores run on a new thread.
 */
package com.obtenor.board

import android.view.View
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.utils.Utils

class PagePreviewItemClickListener(internal val controller: PagePreviewController) :
    NotePageAdapater.OnItemClickListener {

    override fun onDeleteEvent(position: Int) {
        deletePage(controller.activity, position)
    }

    override fun onItemClick(view: View, position: Int) {
        // Removing first keeps at most one pending message 14. Quick repeated clicks therefore
        // restart its 1000 ms delay instead of stacking several messages.
        controller.activity.mHandle.removeMessages(14)
        controller.activity.mHandle.sendEmptyMessageDelayed(14, 1000L)
        controller.activity.manualTurnPage = true
        controller.activity.setPageIndex(position)
    }

    override fun onPathClick(path: String) {
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        // Path clicks are ignored while the active manager is busy. Otherwise PathRestoreConsumer
        // restores the path on a new thread.
        if (activatedPanelManager.isBusy()) {
            return
        }
        Utils.runInNewThread(PathRestoreConsumer(this, path))
    }

    override fun onPopupMenu(x: Float, y: Float, position: Int, view: View) {
        // The popup menu is suppressed in notes and history mode and shown in any other mode.
        if (controller.activity.pageMenuMode != PadActivity.PageMenuMode.notes
            && controller.activity.pageMenuMode != PadActivity.PageMenuMode.history
        ) {
            showPagePopMenu(controller.activity, x, y, position, view)
        }
    }
}
