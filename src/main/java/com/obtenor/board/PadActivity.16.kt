/*
 * Handles outside events for the note-board activity and turns them into actions on its panels,
 * views and saved user data. NoteActionReceiver acts on broadcasts for floating capture, opening a
 * note, opening a link in a split window and settings changes. WifiReceiver retries signing on
 * network changes until signed. SettingsObserver re-applies the orientation sensor when the
 * rotation setting changes. ActivityHandler runs queued messages that save data, refresh the page
 * list, fade or hide page views and clear the manual page-turn flag. The handler and receivers
 * share drawBoard0, drawBoard1, mUserData, notePageAdapater and manualTurnPage.
 */
package com.obtenor.board

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.file.activity.SettingsActivity
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import java.lang.ref.WeakReference

class PadActivity : NoteBaseActivity() {

    /**
     * Set to 0.3 alpha when MSG_HINT_PAGE_MENU_BUTTON arrives.
     */
    private var mPageToolsView: ViewGroup? = null

    /**
     * Colour put back on the panel when MSG_PEN_HAVER_TIMEOUT arrives.
     */
    private var drawbgcolor = 0
    /**
     * Hidden by MSG_INIT_REDO_FLAG when the active panel manager cannot redo; nothing in this
     * class shows it again.
     */
    var mRedoView: SvgView? = null

    /**
     * Both boards get every swipe orientation change, so they keep the same setting.
     */
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard
    /**
     * Cleared by MSG_RESET_MANUAL.
     */
    protected var manualTurnPage = false
    /**
     * Told the current page index on MSG_PAGE_UPDATED, but only while notePageLayout is visible.
     */
    var notePageAdapater: NotePageAdapater? = null

    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, history, catalog
    }

    /**
     * 处理各类广播通知
     * 悬浮截图
     * 打开超链接（分屏）
     * 设置项
     */
    private inner class NoteActionReceiver : BroadcastReceiver() {

        /**
         * Broadcasts with a null action are ignored, and the stylus double-press action is
         * accepted but does nothing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("note receiver: $action")
            if (action != null) when (action) {
                "com.britefen.note_capture" -> createFloatingCapture()
                "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED" -> {
                }
                "com.britefen.capture_done" -> removeFloatCapture()
                "com.britefen.open_note" -> {
                    // The side menu closes first, and restoreNote runs only when the path differs
                    // from the open note, so reopening the current note leaves it as it is.
                    closeSideMenu()
                    val panelManager = activatedPanelManager
                    if (panelManager != null) {
                        intent.getStringExtra(NoteConstants.NOTE_PATH)?.let {
                            if (it != panelManager.notePath) {
                                restoreNote(this@PadActivity, panelManager, it)
                            }
                        }
                    }
                }
                "com.britefen.open_linker_in_window" -> {
                    // When the extra is absent, side defaults to true.
                    val side = intent.getBooleanExtra("start_side", true)
                    intent.getStringExtra("info")?.let {
                        // Because let is inline, this return leaves onReceive when the JSON cannot
                        // be parsed.
                        val gson = Utils.stringToGson(it, LinkInfo::class.java) ?: return
                        if (gson is LinkInfo) {
                            val linkInfo = gson as LinkInfo?
                            openNoteInSplitWindow(this@PadActivity, linkInfo!!, side)
                        }
                    }
                }
                "com.britefen.settings_set" -> {
                    when (intent.getStringExtra("key")) {
                        SettingsActivity.KEY_PANEL_SWIPE_ORIENTATION -> {
                            // Defaults to the VERTICAL ordinal. It is kept as an int in user data
                            // and turned back into an orientation by toPanelSwipeOrientation.
                            val selected =
                                intent.getIntExtra(
                                    "value",
                                    PanelManager.SwipeOrientation.VERTICAL.ordinal
                                )
                            mUserData!!.panelSwipeOrientation = selected
                            drawBoard0?.setSwipeOrientation(
                                toPanelSwipeOrientation(
                                    mUserData!!.panelSwipeOrientation
                                )
                            )
                            drawBoard1?.setSwipeOrientation(
                                toPanelSwipeOrientation(
                                    mUserData!!.panelSwipeOrientation
                                )
                            )
                            // Saved only after both boards have the new orientation.
                            saveNoteUserData()
                        }
                        else -> handleSettingsIntent(intent)
                    }
                }
            }

        }
    }


    /* 监听网络连接变化, 未签名时检查签名 */
    private inner class WifiReceiver : BroadcastReceiver() {
        /**
         * Once signed() is true, the receiver unregisters itself. Until then, every connectivity
         * change with a live network calls checkSign again.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("wifi receiver: $action")
            if (signed()) {
                unregisterReceiverForSign()
                return
            }
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (Utils.isNetworkConnected(this@PadActivity)) {
                    checkSign()
                }
            }
        }
    }


    /**
     * Watches only the accelerometer rotation setting, with notifyForDescendants false. register
     * and unregister must be called in pairs on the same resolver.
     */
    private inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver = contentResolver
        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep it alive.
     * Messages that arrive after it is collected are dropped.
     */
    private class ActivityHandler(activity: PadActivity) : Handler() {
        private val activityRef: WeakReference<PadActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity != null) {
                when (msg.what) {
                    MSG_CHECK_NEW_VERSION -> activity.checkNewVersion()
                    MSG_NEW_GESTURE -> {
                        if (!activity.enableAutoMode) {
                            return
                        }
                    }
                    MSG_PEN_HAVER_TIMEOUT -> {
                        setPanelBackgroundColor(activity, activity.drawbgcolor)
                    }
                    MSG_SAVE_NOTE_UER_DATA -> activity.saveNoteUserDataToFile()
                    MSG_SAVE_NOTE_SHEET -> {
                        // A manager that is still saving causes MSG_SAVE_NOTE_SHEET to be posted
                        // again 1000 ms later. Idle managers are saved by SaveTask on a new
                        // thread, away from the handler's thread.
                        val iterator: Iterator<*> = getPanelManagers().iterator()
                        while (iterator.hasNext()) {
                            val manager = iterator.next() as PanelManager
                            if (manager.isSavingCurrentNote) {
                                sendEmptyMessageDelayed(MSG_SAVE_NOTE_SHEET, 1000)
                            } else {
                                Utils.runInNewThread(SaveTask(activity, manager))
                            }
                        }
                    }
                    MSG_PAGE_UPDATED -> {
                        // Stops when no panel manager is active.
                        val panelManager = activatedPanelManager ?: return
                        if (activity.notePageAdapater != null && activity.notePageLayout != null
                            && activity.notePageLayout?.visibility == View.VISIBLE
                        ) {
                            activity.notePageAdapater!!.notifyPageUpdate(panelManager.currentPageIndex)
                        }
                    }
                    MSG_WIDGET_PEN -> {
                        activity.updatePageButtonView()
                    }
                    MSG_HINT_PAGE_MENU_BUTTON -> {
                        activity.mPageToolsView?.alpha = 0.3f
                    }
                    MSG_INIT_REDO_FLAG -> {
                        // Only hides the redo view; showing it again is left to other code.
                        val activatedPanelManager = activatedPanelManager
                        if (activatedPanelManager != null
                            && !activatedPanelManager.canRedo()
                        ) {
                            activity.mRedoView?.hide()
                        }
                    }
                    MSG_RESET_MANUAL -> {
                        activity.manualTurnPage = false
                    }
                }
            }
        }
    }


    /**
     * Holds the storage paths and the message codes that handleMessage matches on msg.what.
     * EVENT_FILE_TMP is built from SD_DIR, and ESD_DIR is null when the EXTERNAL_STORAGE variable
     * is unset.
     */
    companion object {
        val SD_DIR = PanelManager.SD_DIR
        var EVENT_FILE_TMP =
            SD_DIR + "/note/event/"
        val ESD_DIR = System.getenv("EXTERNAL_STORAGE")

        private const val MSG_SAVE_NOTE_UER_DATA = 0x08
        private const val MSG_SAVE_NOTE_SHEET = 0x09
        private const val MSG_PAGE_UPDATED = 0x0A
        private const val MSG_WIDGET_PEN = 0x0B
        private const val MSG_HINT_PAGE_MENU_BUTTON = 0x0C
        private const val MSG_CHECK_NEW_VERSION = 0x02
        private const val MSG_PEN_HAVER_TIMEOUT = 0x07
        private const val MSG_NEW_GESTURE = 0x6
        private const val MSG_RESET_MANUAL = 0x0E
        private const val MSG_INIT_REDO_FLAG = 0x0D
    }
}
