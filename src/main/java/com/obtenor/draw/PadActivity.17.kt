package com.obtenor.draw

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
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import java.lang.ref.WeakReference

class PadActivity : NoteBaseActivity() {

    enum class PageMenuMode{
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog,
    }

    private inner class ConfigReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("note receiver: $action")
            when(action){
                //系统级别Intent
                "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED"->{
                }
                "com.britefen.capture_done"->{
                    removeFloatCapture()
                }
                "com.britefen.note_capture"->{
                    createFloatingCapture()
                }
                "com.britefen.open_linker_in_window"->{
                    val side = intent.getBooleanExtra("start_side", true)
                    // A missing or unparseable info extra ends handling without opening anything.
                    val gson = intent.getStringExtra("info")?:return
                    (Utils.stringToGson(gson, LinkInfo::class.java)?:return).apply {
                        if (this is LinkInfo) {
                            openNoteInSplitWindow(this@PadActivity, this, side)
                        }
                    }
                }
                "com.britefen.open_note"->{
                    closeSideMenu()
                    val newPath = intent.getStringExtra(NoteConstants.NOTE_PATH)?:return
                    val activatedPanelManager = activatedPanelManager?:return
                    // Asking for the note that is already open does not reload it.
                    if(newPath!= activatedPanelManager.notePath){
                        restoreNote(this@PadActivity, activatedPanelManager, newPath)
                    }
                }
                "com.britefen.settings_set"->{
                    val key = intent.getStringExtra("key")
                    if(SettingsActivity.KEY_PANEL_SWIPE_ORIENTATION==key) {
                        // The setting travels as an enum ordinal; a missing value falls back to
                        // vertical.
                        val v = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
                        // Both boards get the same orientation, and the choice is saved so it
                        // persists.
                        mUserData!!.panelSwipeOrientation = v
                        val s = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                        drawBoard0?.swipeOrientation = s
                        drawBoard1?.swipeOrientation = s
                        saveNoteUserData()
                    }else
                        handleSettingsIntent(intent)
                }
            }
        }
    }

    //方向传感器开关
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver = contentResolver
        fun registerObserver() {
            // Only this exact setting is watched, not URIs beneath it.
            resolver.registerContentObserver( Settings.System.getUriFor("accelerometer_rotation"), false, this )
        }
        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Re-applies the orientation sensor state whenever the system auto-rotate setting
            // changes.
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * -1 is 0xFFFFFFFF, opaque white as an Android color int; message 7 applies it.
     */
    private var drawbgcolor = -1

    var mRedoView:SvgView?= null

    private inner class NetworkChangeReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("wifi receiver: $action")
            // Once signed in, this receiver unregisters itself, so later connectivity changes are
            // ignored.
            if(signed()){
                unregisterReceiverForSign()
                return
            }
            // Sign-in is checked only on a connectivity broadcast while a network is actually
            // connected.
            if(action == ConnectivityManager.CONNECTIVITY_ACTION && Utils.isNetworkConnected(this@PadActivity)) {
                checkSign()
            }
        }
    }

    internal class MessageHandler(activity: PadActivity) : Handler() {
        private var activityRef: WeakReference<PadActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            // Held weakly so a queued message does not keep the activity alive; once it is
            // collected, pending messages do nothing.
            activityRef!!.get()?.let{activity->
            when(msg.what){
                2-> activity.checkNewVersion()
                6->{
                    if(!activity.enableAutoMode)return
                }
                7->{
                    setPanelBackgroundColor(activity, activity.drawbgcolor)
                }
                8->{
                    activity.saveNoteUserDataToFile()
                }
                9->{
                    // A manager still saving reschedules the whole message, so each rerun walks
                    // every manager again and saves only those no longer busy.
                    BaseActivity.panelManagers.forEach{ pm->
                        // a note still being saved is retried a second later
                        if(pm.isSavingCurrentNote){
                            this.sendEmptyMessageDelayed(9, 1000)
                        }else {
                            Utils.runInNewThread(SaveNoteCallback(activity, pm))
                        }
                    }
                }
                10->{
                    val pm = BaseActivity.activatedPanelManager?:return
                    val adapter = activity.notePageAdapater
                    // The page list is refreshed only while it is visible.
                    if (adapter != null && activity.notePageLayout?.visibility == View.VISIBLE) {
                        adapter.notifyPageUpdate(pm.currentPageIndex)
                    }
                }
                11->{
                    activity.updatePageButtonView()
                }
                12->{
                    activity.mPageToolsView?.alpha = 0.3F
                }
                13 ->{
                    BaseActivity.activatedPanelManager?.apply{
                        // The redo button is hidden when nothing is left to redo; this message
                        // never shows it.
                        if(!canRedo()){
                            activity.mRedoView?.apply{
                                hide(this)
                            }
                        }
                    }
                }
                14->{
                    activity.manualTurnPage = false
                }
            }
            }
        }
    }

    companion object{
        val SD_DIR = PanelManager.SD_DIR
        /**
         * System.getenv returns null when the variable is unset.
         */
        val ESD_DIR = System.getenv("EXTERNAL_STORAGE")
        var EVENT_FILE_TMP: String = "$SD_DIR/note/event/"
    }

    lateinit var drawBoard0:PadWhiteBoard
    lateinit var drawBoard1:PadWhiteBoard

    private var mPageToolsView: ViewGroup? = null
    internal var manualTurnPage = false

    var notePageAdapater: NotePageAdapater? = null

}
