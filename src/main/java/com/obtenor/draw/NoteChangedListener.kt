/*
 * Receives note, page and cloud-sync events from PanelManager and reflects them in PadActivity. UI
 * work is posted through Utils.runInUIThread, sometimes with a delay. Slower work, such as
 * restoring a note or checking the cloud, runs on a new thread. Each piece of work is a small
 * Consumer holding this listener so it can reach the activity.
 */
package com.obtenor.draw

import android.widget.TextView
import app.cloud.HuaweiDriveStorage
import com.google.android.material.snackbar.Snackbar
import com.obtenor.paint.NotePage
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class NoteChangedListener(val activity: PadActivity) : PanelManager.OnNoteChangedListener() {

    override fun onCloudSyncStart() {
        XLog.dbg("cloud syn start")
        Utils.runInUIThread(ShowCloudSyncAnimConsumer(this))
    }

    override fun onCloudSyncEnd(success: Boolean, finished: Boolean) {
        XLog.dbg("cloud sync end $success")
        // On failure, if the sync manager is a HuaweiDriveStorage with no unionId, sign-in starts
        // with request code 1013. The failure toast is shown either way.
        if (!success) {
            (PanelManager.getNetSyncManager() as? HuaweiDriveStorage)?.apply {
                if (unionId.isNullOrEmpty())
                    HuaweiDriveStorage.startSignIn(this@NoteChangedListener.activity, 1013)
            }

            activity.showToast(R.string.cloud_sync_failed)
        }

        // Posted on both success and failure, with the success flag passed along.
        Utils.runInUIThread(CloudSyncStartConsumer(this, success))

    }

    override fun onCloudSyncLogout() {
        XLog.dbg("cloud sync logout")
        Utils.runInUIThread(HideCloudIconConsumer(this))
    }

    override fun onCloudSyncLogin() {
        XLog.dbg("cloud sync login")
        Utils.runInUIThread(ShowCloudIconConsumer(this))
    }

    override fun onNoteContentChanged(manager: PanelManager) {
        XLog.dbg("onNoteContentChanged")
        // Search results are dropped before the note is restored in the background.
        activity.outSearch()
        Utils.runInNewThread(RestoreNoteConsumer(manager))
    }

    override fun onNotePathChanged(manager: PanelManager, path: String) {
        activity.updateNoteName(true)
        activity.updateCornellButton()
        activity.outSearch()
        activity.notePageAdapater?.apply {
            Utils.runInUIThread(CheckNoteFilesConsumer(this, path))
        }
        // The catalog update waits 1000 ms and the cloud check 2000 ms. The file check is posted
        // at once, and only when the adapter exists.
        Utils.runInUIThread(1000, UpdatePageCatalogConsumer(this))
        Utils.runInNewThread(2000, CloudCheckConsumer(this, path, manager))
    }

    override fun onNotePageInfoChanged(manager: PanelManager, page: NotePage?, pageIndex: Int) {
        Utils.runInUIThread(RefreshPageUiConsumer(this, page, manager))
    }

    override fun onSizedChanged(manager: PanelManager) {}

    override fun onShapeMatrixMoved(manager: PanelManager) {
        // Runs after a 100 ms delay. NotePageRefreshConsumer skips the refresh if the manager is
        // still being touched.
        Utils.runInUIThread(100, NotePageRefreshConsumer(this, manager))
    }

    override fun onWorkModeChanged(manager: PanelManager, workMode: PanelManager.WorkMode) {
        activity.refreshWorkMode(manager, workMode)
    }

    override fun onPageDeleted(manager: PanelManager, deletedPageIndex: Int, notePage: NotePage) {
        // The removed item is notified first, then the remaining indices are renumbered.
        activity.notePageAdapater?.notifyPageRemove(deletedPageIndex)
        activity.notePageAdapater?.updateIndex()
        val snackbar =
            Snackbar.make(activity.findViewById(R.id.page_snackbar), activity.resources.getString(R.string.page_deleted), Snackbar.LENGTH_LONG)

        val v = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text) as TextView
        v.setTextColor(activity.resources.getColor(R.color.text_color))
        v.textSize = 20f

        // The 8000 ms duration replaces the LENGTH_LONG passed to make.
        snackbar.setDuration(8000)
        snackbar.getView().setBackgroundColor(activity.resources.getColor(R.color.colorPrimary))
        // Undo runs InsertPageClickListener with this listener and the manager of the deleted
        // page.
        snackbar.setAction(activity.resources.getString(R.string.undo), InsertPageClickListener(this, manager))
        snackbar.show()

        val callback = PageDeletedSnackbarCallback()
        snackbar.addCallback(callback)
    }

    override fun onTempPageChanged(original: Int) {
        activity.updatePageButtonView(original)
    }

}
