/*
 * Handles events from the page list adapter: page taps, path taps, popup menus and deletes, each
 * acting on PadActivity.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

internal class PreviewItemClickListener(val outer: PagePreviewListFactory) : NotePageAdapater.OnItemClickListener {
    override fun onItemClick(view: View?, position: Int) {
        // Removing pending messages first restarts the timer. After several taps, only one
        // MSG_MANUAL_TURN_PAGE stays queued, DELAY_MSG_MANUAL_TURN_PAGE after the last tap.
        outer.activity.mHandle.removeMessages(PadActivity.MSG_MANUAL_TURN_PAGE)
        outer.activity.mHandle.sendEmptyMessageDelayed(PadActivity.MSG_MANUAL_TURN_PAGE, PadActivity.DELAY_MSG_MANUAL_TURN_PAGE)
        outer.activity.manualTurnPage = true
        outer.activity.pageIndex = position
    }

    override fun onPathClick(path: String?) {
        val manager: PanelManager = BaseActivity.getActivatedPanelManager()

        // Path taps made while the activated manager is busy are dropped, not queued.
        if (manager.isBusy) return

        // path must not be null here, or !! throws. RestoreNoteOrNavConsumer decides on a new
        // thread whether the path is a note or a folder.
        Utils.runInNewThread(RestoreNoteOrNavConsumer(this, path!!))
    }

    override fun onPopupMenu(x: Float, y: Float, position: Int, view: View) {
        // The page popup menu appears in every mode except the notes and history lists.
        if (outer.activity.pageMenuMode != PadActivity.PageMenuMode.notes &&
            outer.activity.pageMenuMode != PadActivity.PageMenuMode.history) {
            showPagePopMenu(outer.activity, x, y, position, view)
        }
    }

    override fun onDeleteEvent(deletePosition: Int) {
        outer.activity.deletePage(deletePosition)
    }

}
