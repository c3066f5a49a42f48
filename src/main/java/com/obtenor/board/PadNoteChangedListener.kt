/*
 * Receives note and cloud-sync events from panel managers and turns them into UI updates on
 * PadActivity. The sync callbacks log, show a toast on failure, and hand their work to action
 * classes on the UI thread. Content and path changes also close any running search and push slower
 * work onto other threads, some of it with a delay. A page deletion shows an undo snackbar whose
 * action restores the page through UndoPageInsertListener.
 */
package com.obtenor.board

import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.w1

class PadNoteChangedListener(internal val activity: PadActivity) : PanelManager.OnNoteChangedListener() {

    override fun onCloudSyncEnd(success: Boolean, forceReset: Boolean) {
        XLog.dbg("cloud sync end $success")
        if (!success) {
            activity.showToast(R.string.cloud_sync_failed)
        }
        Utils.runInUIThread(CloudSyncEndAction(this, success))
    }

    override fun onCloudSyncLogin() {
        XLog.dbg("cloud sync login")
        Utils.runInUIThread(CloudSyncLoginAction(this))
    }

    override fun onCloudSyncLogout() {
        XLog.dbg("cloud sync logout")
        Utils.runInUIThread(CloudSyncLogoutAction(this))
    }

    override fun onCloudSyncStart() {
        XLog.dbg("cloud syn start")
        Utils.runInUIThread(CloudSyncStartAction(this))
    }

    override fun onNoteContentChanged(manager: PanelManager) {
        XLog.dbg("onNoteContentChanged")
        // The search ends because results found before the change may no longer match the note.
        outSearch(activity)
        Utils.runInNewThread(NoteContentAction(manager))
    }

    override fun onNotePageInfoChanged(manager: PanelManager, page: w1?, pageIndex: Int) {
        Utils.runInUIThread(PageInfoAction(this, page, manager))
    }

    override fun onNotePathChanged(manager: PanelManager, path: String) {
        activity.updateNoteName(true)
        activity.updateCornellButton()
        outSearch(activity)
        if (activity.notePageAdapater != null) {
            Utils.runInUIThread(NotePathUpdateAction(activity.notePageAdapater!!, path))
        }
        // The refresh is queued with delay 1000 and the save with delay 2000, so the save is
        // scheduled after the refresh.
        Utils.runInUIThread(1000, DelayedNoteRefreshAction(this))
        Utils.runInNewThread(2000, NotePathSaveAction(this, path, manager))
    }

    override fun onPageDeleted(manager: PanelManager, pageIndex: Int, page: w1) {
        if (activity.notePageAdapater != null) {
            // The adapter drops the removed item and updateIndex is called before the snackbar is
            // built. With no adapter, both steps are skipped.
            activity.notePageAdapater!!.notifyPageRemove(pageIndex)
        }
        activity.notePageAdapater?.updateIndex()
        val snackbar = Snackbar.Y(
            activity.findViewById(R.id.page_snackbar),
            activity.resources.getString(R.string.page_deleted),
            0
        )
        // The snackbar's text view is restyled to text_color at 20 sp, because a plain float
        // passed to textSize is read in sp.
        val textView = snackbar.C().findViewById(R.id.snackbar_text) as TextView
        textView.setTextColor(activity.resources.getColor(R.color.text_color))
        textView.textSize = 20f
        snackbar.K(8000)
        snackbar.C().setBackgroundColor(activity.resources.getColor(R.color.colorPrimary))
        // The undo restores the page on the same manager that reported the deletion, not on
        // whichever manager is active at that moment.
        snackbar.Z(activity.resources.getString(R.string.undo), UndoPageInsertListener(this, manager))
        snackbar.O()
        snackbar.p(PageDeletedCallback())
    }

    override fun onShapeMatrixMoved(manager: PanelManager) {
        // Each move schedules its own refresh 100 later. NotePageUpdateConsumer checks the touch
        // state when it runs, so a refresh that lands during a touch does nothing.
        Utils.runInUIThread(100, NotePageUpdateConsumer(this, manager))
    }

    /**
     * Size changes need no UI work here.
     */
    override fun onSizedChanged(manager: PanelManager) {}

    override fun onTempPageChanged(pageIndex: Int) {
        activity.updatePageButtonView(pageIndex)
    }

    override fun onWorkModeChanged(manager: PanelManager, mode: PanelManager.WorkMode) {
        activity.refreshWorkMode(manager, mode)
    }
}
