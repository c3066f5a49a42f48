/*
 * Base activity for the note screens, with shared settings state and helpers that subclasses build
 * on. The companion object holds state every subclass shares: the in-memory user settings, the
 * cached history note and the network service. It also holds static helpers for sharing notes,
 * opening the app market and showing the privacy and agreement dialogs. On the instance side,
 * initNoteUserData loads the settings from the JSON file, or migrates them once from the older
 * SharedPreferences. handleSettingsIntent then applies each changed setting to every panel manager
 * and saves it in the background. The rest wires the side drawer menu, the capture notification,
 * note package import, resumable downloads checked by MD5, the random version check, the upload
 * manager and a loading dialog that closes itself after a timeout.
 */
package com.obtenor.draw.activity

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.StrictMode
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.britefen.user.mobile.activity.MeetingDetailsActivity
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.britefen.user.mobile.activity.MobilePayProActivity
import com.britefen.user.mobile.activity.MobileProDetailActivity
import com.britefen.user.mobile.activity.UserInfoSettingActivity
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BuildConfig
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.dialog.AboutMeDialog
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.file.reciever.NotificationReceiver
import com.obtenor.draw.gson.HistoryNote
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.draw.views.PadLoadingDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.NoteConstants2
import com.obtenor.paint.getTrialRemainingDays
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.qiniu.android.dns.NetworkInfo
import com.qiniu.android.dns.local.Resolver
import com.xujiaji.happybubble.BubbleDialog

import com.qiniu.android.storage.UploadManager

import io.reactivex.functions.Consumer

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Random

/**
 * 应用基类，包含应用设置读取和保存。
 */

open class NoteBaseActivity : BaseActivity() {

    /**
     * Companion members are static, so every subclass instance sees the same mUserData, history
     * note and service; changing them in one activity changes them for all.
     */
    companion object {
        const val PERMISSION_CODE = 22
        /**
         * Request code passed by showImportPdfSelector; ACTIVITY_RESULT_FIND_PDF is passed by
         * showRefindPdfSelector instead, so onActivityResult can tell which of the two identical
         * selections returned.
         */
        const val ACTIVITY_RESULT_PDF = 257
        const val ACTIVITY_RESULT_FIND_PDF = 258

        /**
         * Name of a SharedPreferences file. If it still holds LAST_NOTE_PATH, initNoteUserData
         * treats the stored data as the old format and migrates it through loadOldUserData.
         */
        const val LAST_NOTE_INFO = "lastNoteInfo"
        const val LAST_NOTE_PATH = "lastNotePath"

        /**
         * SharedPreferences file holding the old per-slot pen settings below; only loadOldUserData
         * reads it, during migration.
         */
        private const val PEN_INFO = "penInfo"
        /**
         * Each pen type in the old format had three slots (VIEW1..VIEW3), each with its own size
         * key and its own colour key.
         */
        private const val NITE_WRITER_PEN_SIZE_VIEW1 = "niteWriterPenSizeView1"
        private const val NITE_WRITER_PEN_SIZE_VIEW2 = "niteWriterPenSizeView2"
        private const val NITE_WRITER_PEN_SIZE_VIEW3 = "niteWriterPenSizeView3"
        private const val NITE_WRITER_PEN_COLOR_VIEW1 = "niteWriterPenColorView1"
        private const val NITE_WRITER_PEN_COLOR_VIEW2 = "niteWriterPenColorView2"
        private const val NITE_WRITER_PEN_COLOR_VIEW3 = "niteWriterPenColorView3"

        private const val PEN_SIZE_VIEW1 = "penSizeView1"
        private const val PEN_SIZE_VIEW2 = "penSizeView2"
        private const val PEN_SIZE_VIEW3 = "penSizeView3"

        private const val PEN_COLOR_VIEW1 = "penColorView1"
        private const val PEN_COLOR_VIEW2 = "penColorView2"
        private const val PEN_COLOR_VIEW3 = "penColorView3"

        private const val BRUSH_SIZE_VIEW1 = "brushSizeView1"
        private const val BRUSH_SIZE_VIEW2 = "brushSizeView2"
        private const val BRUSH_SIZE_VIEW3 = "brushSizeView3"
        private const val BRUSH_COLOR_VIEW1 = "brushColorView1"
        private const val BRUSH_COLOR_VIEW2 = "brushColorView2"
        private const val BRUSH_COLOR_VIEW3 = "brushColorView3"

        /**
         * Built once, when the companion object is first initialised. The string passed in carries
         * a fixed prefix, the SDK level and the device model between bars.
         */
        val mService: XService = XServiceImpl.getXService(
                "Note/1.0.1.3d8de93c.b0521a4b Android/" + Build.VERSION.SDK_INT
                        + " |${Build.MODEL}| pad")

        const val SETTINGS_GUIDE_SHOW_PEN_COLOR = "guide_show_pen_color"
        const val SETTINGS_GUIDE_ADD_PAGE = "guide_add_page2"
        const val SETTINGS_GUIDE_EDIT_TEXT = "guide_edit_text"
        const val SETTINGS_GUIDE_LONG_PRESSED_FOR_DELETE_COLOR = "guide_long_delete_color"
        const val SETTINGS_GUIDE_SYNC_LOCATION = "guide_sync_location"
        const val SETTINGS_GUIDE_DRAG_PAGE_LIST = "guide_drag_page_list"
        const val SETTINGS_GUIDE_DRAG_FOR_SPLIT_NOTE = "guide_drag_for_split_note"
        const val SETTINGS_GUIDE_LOGIN_WECHAT = "guide_login_wechat"
        /**
         * loadOldUserData reads the two pressure-erase keys from
         * NoteConstants.SHARED_PREFERENCES_NAME, while it reads the stylus and auto-recognition
         * keys from the LAST_NOTE_INFO preferences.
         */
        const val SETTINGS_PRESSURE_ERASE = "pressure_erase"
        const val SETTINGS_STYLUS = "stylus"
        const val SETTINGS_AUTO_RECOGNITION = "auto_recognition"
        const val SETTINGS_PRESSURE_ERASE_THRESHOLD = "pressure_erase_threshold"

        /**
         * Notification channel id used only by sendUpgradeMSG; the capture notification uses
         * captureNotificationChannel instead.
         */
        private const val CHANNELID = "upgrade"

        /**
         * Backing field for the historyNote getter. It is public and mutable, so setting it to
         * null makes the next historyNote access read the file again.
         */
        var _historyNote: HistoryNote? = null

        var activityStatus = 0

        /**
         * In-memory user settings; null until initNoteUserData runs. Most instance methods
         * dereference it with !!, so calling them before initialisation throws
         * NullPointerException.
         */
        var mUserData: NoteUserData? = null

        /**
         * JSON file read by initNoteUserData; the save consumers run in a background thread and
         * presumably write back to it.
         */
        var mNoteUserDataFile = PanelManager.NOTE_DIR + "user.json"

        /**
         * Ready-made filter array for text fields that take file names, so callers can pass it
         * straight to setFilters.
         */
        val fileNameFilter2: InputFilter = FileNameInputFilter
        var fileNameInputFilters = arrayOf(fileNameFilter2)

        /**
         * Checks only the read-storage permission; the write permission is not tested here.
         */
        fun checkReadFilePermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Lazily reads the history note from disk on first access and caches it in _historyNote;
         * later calls reuse the cached object until the field is reset.
         */
        val historyNote: HistoryNote
            get() {
                if (_historyNote == null) {
                    _historyNote = HistoryNote.readFromFile()
                }
                return _historyNote!!
            }

        /**
         * Recolours a pen icon built from SVG paths. Every path gets the pen colour as its stroke,
         * unless that colour is near the dialog background; then the text colour is used so the
         * outline stays visible. Paths named "path" are filled with the real pen colour, "active"
         * paths are filled and stroked with the app colour, and all others are filled with the
         * background colour.
         */
        fun activedPenView(resources: Resources, view: SvgView, color0: Int) {
            val rpList = view.findAllRichPaths()
            val backgroundColor = resources.getColor(R.color.dialog_background_color)
            val appColor = resources.getColor(R.color.app_color)
            var color1 = color0
            if (Utils.HSV.nearColor(color1, backgroundColor)) {
                color1 = resources.getColor(R.color.text_color)
            }
            for (rp in rpList) {
                rp.setStrokeColor(color1)
                if ("path" == rp.name) {
                    rp.setFillColor(color0)
                } else if ("active" == rp.name) {
                    rp.setFillColor(appColor)
                    rp.setStrokeColor(appColor)
                } else {
                    rp.setFillColor(backgroundColor)
                }
            }
        }

        fun getMimeType(filePath: String): String {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(filePath)
                val mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                if (mime != null) {
                    return mime
                }
            } catch (ex: RuntimeException) {
            }
            return "*/*"
        }


        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Any failure, such as
         * no app handling market URIs, ends in a toast instead of a crash.
         */
        fun launchMarket(context: Context) {
            try {
                val uri = Uri.parse("market://details?id=" + context.packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(goToMarket)
            } catch (e: Exception) {
                BaseActivity.showToast(context, R.string.no_app_store)
            }
        }

        /**
         * Packs the given files into a single .np archive in TEMP_DIR and shares that archive.
         * Returns false only for an empty list. It throws IllegalStateException when packaging
         * fails, and startActivityExcludingOwnApp can throw ActivityNotFoundException, so callers
         * must catch both.
         */
        fun shareFile(context: Context, files: List<String>): Boolean {
            if (files.isEmpty()) {
                return false
            }
            // The action depends only on the number of input files, even though a single archive
            // is always sent.
            val intent = if (files.size == 1) {
                Intent(Intent.ACTION_SEND)
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE)
            }
            val first = files.firstOrNull()
            if (first == null) {
                return false
            }
            var title = ""
            // Archive title: for one file, the note's own name if it is a note path and its info
            // can be read, else the file name without its suffix. For several files it is the
            // folder of the first one, e.g. ["/sd/Notes/a.ncc", "/sd/Notes/b.ncc"] gives "Notes"
            // and so TEMP_DIR/Notes.np.
            if (files.size == 1) {
                val noteInfo = if (PanelManager.isNotePath(first)) {
                    NoteFileUtils.getNoteInfo(first)
                } else {
                    null
                }
                if (noteInfo != null) {
                    title = noteInfo.name
                } else {
                    title = FileUtils.getFileNameWithoutSuffix(first)
                }
            } else {
                XLog.dbg("parentFile: $first")
                val parent = File(first).parentFile
                title = parent.name
            }
            // An earlier archive with the same title in TEMP_DIR is overwritten or reused
            // according to NoteHelper.packageNotes.
            val tempNote = "${PanelManager.TEMP_DIR}/${title}.np"
            XLog.dbg("tempNote: $tempNote")
            if (!NoteHelper.packageNotes(files, tempNote)) {
                throw IllegalStateException("package note error")
            }
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context,
                        "com.britefen.cloudboard.fileprovider", File(tempNote))
                context.grantUriPermission(context.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(File(tempNote))
            }
            // A multi-send carries its streams as a list, here the one archive.
            if (files.size == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri))
            }
            intent.type = getMimeType(tempNote)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, intent, context.resources.getString(R.string.share))
            return true
        }

        /**
         * 启动能处理该 intent 的其他应用，排除当前 activity 自身
         */
        fun startActivityExcludingOwnApp(context: Context, intent: Intent, title: String?) {
            // Builds one explicit intent per resolving activity, skipping only an activity whose
            // class name equals the caller's class. A Context that is not that activity therefore
            // excludes nothing. If the system's default target is among the kept packages, the
            // original intent is started directly; otherwise a chooser opens with the first target
            // as its main intent and the rest as initial intents.
            val packageManager = context.packageManager
            val targets = ArrayList<Intent>()
            val packages = HashSet<String>()
            for (resolveInfo in packageManager.queryIntentActivities(intent, 0)) {
                if (resolveInfo.activityInfo.name != context.javaClass.name) {
                    val target = Intent(intent)
                    target.setPackage(resolveInfo.activityInfo.packageName)
                    val activityInfo = resolveInfo.activityInfo
                    target.setClassName(activityInfo.packageName, activityInfo.name)
                    packages.add(resolveInfo.activityInfo.packageName)
                    targets.add(target)
                }
            }
            // When several apps can handle the intent and none is the default, resolveActivity
            // returns the system resolver. Its package is not among the collected targets, so the
            // chooser branch runs.
            val defaultInfo = packageManager.resolveActivity(intent, 0)
            // Nothing left after filtering, or nothing resolvable at all, is reported the same way
            // a failed startActivity would be.
            if (defaultInfo == null || packages.isEmpty()) {
                throw ActivityNotFoundException()
            }
            if (packages.contains(defaultInfo.activityInfo.packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // removeAt(0) cannot fail here: packages is non-empty, and every package added
                // came with a target.
                val intentChooser = Intent.createChooser(targets.removeAt(0), title)
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toTypedArray<Parcelable>())
                intentChooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intentChooser)
            }
        }

        /**
         * With showOk true this is a read-only policy dialog with only a confirm button. With
         * showOk false it becomes a permission request: the permission layout and cancel button
         * appear, the title changes to the app-permission string, and the confirm button reads
         * "agree". The listeners receive showOk so they can act on the mode.
         */
        fun showPrivacyPolicy(context: Activity, w: Int, h: Int, showOk: Boolean = true) {
            val customView = LayoutInflater.from(context).inflate(
                    R.layout.privacy_policy_dialog, null)
            val resources = context.resources

            val title = customView.findViewById<TextView>(R.id.title)
            val appName = resources.getString(R.string.app_name)

            val titleTail = resources.getString(R.string.privacy_policy)

            var titleText = appName + " " + titleTail
            if (!showOk) {
                titleText = resources.getString(R.string.app_permission)
            }

            title.text = titleText
            val webView = customView.findViewById<WebView>(R.id.webview)
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            var height = resources.getDimensionPixelOffset(R.dimen.privacy_policy_height)
            var width = resources.getDimensionPixelOffset(R.dimen.privacy_policy_width)
            val permissionLayout: View = customView.findViewById(R.id.permission)
            if (!showOk) {
                permissionLayout.show()
            }
            // The bundled asset page is used in permission mode and whenever there is no network;
            // the remote page is loaded only for the online read-only case.
            var error = !showOk
            if (!error) { // 无网络情况
                if (!Utils.isNetworkConnected(context)) {
                    error = true
                }
            }
            var url = "http://log.notes.example/cloudboard/board_privacy.html"
            if (error) {
                url = "file:///android_asset/privacy.html";
            }

            // Not cancelable, so only the buttons close the dialog; in permission mode this forces
            // an explicit choice.
            dialog.setCancelable(false);
            dialog.show();

            // The content view is set after show() because AlertDialog installs its own layout
            // when first shown; setting it earlier would be replaced.
            val window = dialog.window;
            if (window != null) {
                // An empty BitmapDrawable clears the default dialog frame, so only the custom
                // layout's own background shows.
                window.setBackgroundDrawable(BitmapDrawable());
                window.setContentView(customView);
            }
            webView.loadUrl(url)
            webView.webViewClient = PrivacyPolicyWebViewClient(url)
            val confirm = customView.findViewById<Button>(R.id.ok)
            val cancel = customView.findViewById<Button>(R.id.cancel)
            if (showOk) {
                cancel.visibility = View.GONE
                confirm.setText(R.string.confirm)
            } else {
                confirm.setText(R.string.agree)
                cancel.visibility = View.VISIBLE
            }
            confirm.setOnClickListener(PrivacyAgreeClickListener(context, dialog, showOk))
            cancel.setOnClickListener(DialogDismissListener(showOk, dialog))
        }

        /**
         * Always loads the remote agreement page, with no offline fallback, and only the confirm
         * button gets a listener that dismisses. When showOk is false the confirm button keeps the
         * text from the layout.
         */
        fun showUserAgreement(context: Context, w: Int, h: Int, showOk: Boolean = true) {
            val customView = LayoutInflater.from(context).inflate(
                    R.layout.privacy_policy_dialog, null)
            val resources = context.resources

            val title = customView.findViewById<TextView>(R.id.title)
            val appName = resources.getString(R.string.app_name)
            val titleTail = resources.getString(R.string.user_agreement)

            val serviceAgreement = appName + titleTail
            val webView = customView.findViewById<WebView>(R.id.webview)
            title.text = serviceAgreement;
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()

            webView.loadUrl("http://log.notes.example/board/board_user_agreement.html")
            webView.webViewClient = UserAgreementWebViewClient("http://log.notes.example/board/board_user_agreement.html")
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setContentView(customView)
            }
            val confirm = customView.findViewById<Button>(R.id.ok)
            val cancel = customView.findViewById<Button>(R.id.cancel)
            if (showOk) {
                cancel.visibility = View.GONE
                confirm.setText(R.string.confirm)
            } else {
                cancel.visibility = View.VISIBLE
            }
            customView.findViewById<View>(R.id.ok).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    dialog.dismiss()
                }
            })
        }

    }


    /**
     * Created on first access, which must happen on the UI thread because it builds a dialog;
     * ShowLoadingTask and dismissLoading both touch it only inside runInUIThread.
     */
    val loading: PadLoadingDialog by lazy {
        PadLoadingDialog(this)
    }

    val versionName: String by lazy {
        BuildConfig.VERSION_NAME
    }


    private var drawerLayout: DrawerLayout? = null


    /**
     * True while a shown loading dialog is waiting for its timeout. dismissLoading clears it, and
     * the timeout task checks it so it does nothing once the dialog was already dismissed.
     */
    @JvmField
    var requestShowLoading = false

    /**
     * Both the show path and the dismiss path dispose this and reset it to null, so it never
     * outlives one loading cycle.
     */
    @JvmField
    var mLoadingDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Used both as the notification id and as the PendingIntent request code for the capture
     * notification.
     */
    var captureNotificationId = 1
    var captureNotificationChannel = "capture"

    /**
     * Set once checkNewVersion passes its gates; while true, further calls return at once, so only
     * one check runs.
     */
    var checkingVersion = false

    private var tvUserName: TextView? = null

    /**
     * Cached handle to the PEN_INFO preferences, fetched on first use by loadOldUserData.
     */
    private var penSharedPreferences: SharedPreferences? = null

    /**
     * Non-null only while the about dialog is showing; its dismiss listener resets it, which lets
     * showAboutMeDialog open a single instance.
     */
    private var aboutMeDialog: AboutMeDialog? = null

    /** 侧滑菜单 */
    private var leftMenulayout: View? = null


    /**
     * Upload credentials and manager. initImageServer fills them on a background thread about 200
     * ms after onCreate, so before then uploadAuth and uploadManager return null.
     */
    var mToken: String? = null

    var mUploadManager: UploadManager? = null

    var mAuth: com.qiniu.util.Auth? = null

    val uploadAuth: com.qiniu.util.Auth? get() = mAuth

    val uploadManager: UploadManager? get() = mUploadManager

    /**
     * Returns false whenever initLeftMenuView has not run yet, since the drawer is only looked up
     * there.
     */
    fun isSideMenuOpen(): Boolean {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            return true
        }
        return false
    }

    /**
     * The Boolean result tells the caller whether a drawer was closed, e.g. so a back press can be
     * consumed only in that case.
     */
    fun closeSideMenu(): Boolean {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout!!.closeDrawers()
            return true
        }
        return false
    }

    fun showSideMenu() {
        // Opening from code still works even though initLeftMenuView locks the drawer closed,
        // because the lock only blocks the user's swipe.
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    fun isFullScreen(): Boolean {
        val currentWindow = window
        // Tests bit 0x400 of the window flags; comparing the masked value with 1024, which equals
        // 0x400, makes this true exactly when that bit is set.
        return currentWindow != null && (currentWindow.attributes.flags and 0x400) == 1024
    }

    /**
     * Opens the in-app file selector; the result comes back to onActivityResult under
     * ACTIVITY_RESULT_PDF. Any failure to start is only logged, so the caller gets no signal.
     */
    fun showImportPdfSelector() {
        try {
            val extraIntent = Intent()
            extraIntent.setComponent(ComponentName(this, MobileFileSelectActivity::class.java))
            extraIntent.putExtra("select_items", 32)
            startActivityForResult(extraIntent, ACTIVITY_RESULT_PDF)
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    /**
     * Identical to showImportPdfSelector except for the request code, which lets the result
     * handler treat this as re-finding a PDF.
     */
    fun showRefindPdfSelector() {
        try {
            val extraIntent = Intent()
            extraIntent.setComponent(ComponentName(this, MobileFileSelectActivity::class.java))
            extraIntent.putExtra("select_items", 32)
            startActivityForResult(extraIntent, ACTIVITY_RESULT_FIND_PDF)
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }


    /**
     * Open so subclasses can add work around the save; by default it only starts the asynchronous
     * file write.
     */
    open fun saveNoteUserData() {
        saveNoteUserDataToFile()
    }

    /**
     * Runs SaveUserDataConsumer on a new thread and returns at once, so a read of the file right
     * after this call may still see the previous content.
     */
    open fun saveNoteUserDataToFile() {
        Utils.runInNewThread(SaveUserDataConsumer)
    }

    /**
     * Variant that saves the given data object rather than relying on whatever
     * SaveUserDataConsumer uses.
     */
    open fun saveNoteUserDataToFile(data: NoteUserData) {
        Utils.runInNewThread(SaveNoteDataConsumer(data))
    }

    /**
     * Order matters. It starts from a default NoteUserData, reads the JSON file (any read error
     * becomes an empty string), then either migrates old preferences or parses the JSON. Only
     * after that does it show the capture notification if enabled. It must run before any other
     * method that uses mUserData!!.
     */
    fun initNoteUserData() {
        mUserData = NoteUserData()
        var json: String
        try {
            json = Utils.readFromFile(mNoteUserDataFile)
        } catch (e: Exception) {
            XLog.error("get user data", e)
            json = ""
        }
        val sharedPreferences = getSharedPreferences(LAST_NOTE_INFO, 0)
        // A stored LAST_NOTE_PATH marks settings from the old format; in that case the JSON read
        // above is ignored.
        if (sharedPreferences.getString(LAST_NOTE_PATH, null) != null) {
            // 旧版本的设置保存在 SharedPreferences 中，迁移后删除
            loadOldUserData()
            val editor = sharedPreferences.edit()
            editor.remove(LAST_NOTE_PATH)
            // commit() writes synchronously, so the marker is gone before anything else runs and
            // the migration happens only once; the next launch takes the JSON branch.
            editor.commit()
        } else {
            try {
                // Empty or malformed JSON either throws or gives a non-NoteUserData result; both
                // cases keep the default object and give it a freshly generated note path.
                val data = Utils.stringToGson(json, NoteUserData::class.java)
                if (data is NoteUserData) {
                    mUserData = data
                } else {
                    mUserData!!.setPath(generalNewNotePath())
                }
            } catch (e: Exception) {
                mUserData!!.setPath(generalNewNotePath())
            }
            // Pads the pen list up to three pen types, each new pen taking its type from its slot
            // index. Example: a stored file with one pen gets pens for indexes 1 and 2; index 1
            // receives niteWriterColors and index 2 receives the resource colours. Lists with
            // three or more pens are left as they are.
            val pens = mUserData!!.pens
            var size = pens.size
            val colors = intArrayOf(resources.getColor(R.color.color15),
                    resources.getColor(R.color.color4),
                    resources.getColor(R.color.color9))
            val niteWriterColors = intArrayOf(-5317, -43230, -14575885)
            // Every padded pen gets the same three widths: small, medium and large.
            val widths = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
            if (size < 3) {
                while (size <= 2) {
                    val pen = NoteUserData.Pen()
                    pen.setType(PanelManager.PenType.get(size))
                    for (i in 0..2) {
                        if (size == 1) {
                            pen.setColors(niteWriterColors)
                        } else {
                            pen.setColors(colors)
                        }
                        pen.setWidths(widths)
                    }
                    pens.add(pen)
                    size++
                }
            }
        }
        // Runs after both branches, so a migrated profile and a JSON profile both restore the
        // ongoing notification.
        if (mUserData!!.isCaptureNotification) {
            showCaptureNotification()
        }
    }

    /**
     * Rebuilds the settings from the old SharedPreferences. It creates three pens in a fixed
     * order: steel pen, nite writer and brush. Each has three colour and three width slots,
     * defaulting to the resource colours or -1 and to the small/medium/large widths. It then
     * copies the pressure-erase, stylus and auto-recognition flags, replaces the pen list and
     * saves to the JSON file.
     */
    private fun loadOldUserData() {
        val sharedPreferences = getSharedPreferences(LAST_NOTE_INFO, 0)
        val path = sharedPreferences.getString(LAST_NOTE_PATH, null)
        // The caller only gets here after finding this key, so the path it reads is the one that
        // triggered the migration.
        mUserData!!.setPath(path)
        if (penSharedPreferences == null) {
            penSharedPreferences = getSharedPreferences(PEN_INFO, 0)
        }
        val pens = ArrayList<NoteUserData.Pen>()
        val pen = NoteUserData.Pen()
        val defaultColors = intArrayOf(resources.getColor(R.color.color15),
                resources.getColor(R.color.color4),
                resources.getColor(R.color.color9))
        val penColors = IntArray(3)
        penColors[0] = penSharedPreferences!!.getInt(PEN_COLOR_VIEW1, defaultColors[0])
        penColors[1] = penSharedPreferences!!.getInt(PEN_COLOR_VIEW2, defaultColors[1])
        penColors[2] = penSharedPreferences!!.getInt(PEN_COLOR_VIEW3, defaultColors[2])
        pen.setType(PanelManager.PenType.TYPE_STEEL_PEN)
        pen.setColors(penColors)
        val penWidths = FloatArray(3)
        penWidths[0] = penSharedPreferences!!.getFloat(PEN_SIZE_VIEW1, NoteConstants.PEN_SMALL)
        penWidths[1] = penSharedPreferences!!.getFloat(PEN_SIZE_VIEW2, NoteConstants.PEN_MEDIUM)
        penWidths[2] = penSharedPreferences!!.getFloat(PEN_SIZE_VIEW3, NoteConstants.PEN_LARGE)
        pen.setWidths(penWidths)
        pens.add(pen)

        val niteWriterPen = NoteUserData.Pen()
        val niteWriterColors = IntArray(3)
        niteWriterColors[0] = penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW1, -1)
        niteWriterColors[1] = penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW2, -1)
        niteWriterColors[2] = penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW3, -1)
        niteWriterPen.setType(PanelManager.PenType.TYPE_NITE_WRITER)
        niteWriterPen.setColors(niteWriterColors)
        val niteWriterWidths = FloatArray(3)
        niteWriterWidths[0] = penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW1, NoteConstants.PEN_SMALL)
        niteWriterWidths[1] = penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW2, NoteConstants.PEN_MEDIUM)
        niteWriterWidths[2] = penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW3, NoteConstants.PEN_LARGE)
        niteWriterPen.setWidths(niteWriterWidths)
        pens.add(niteWriterPen)

        val brush = NoteUserData.Pen()
        val brushColors = IntArray(3)
        brushColors[0] = penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW1, -1)
        brushColors[1] = penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW2, -1)
        brushColors[2] = penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW3, -1)
        brush.setType(PanelManager.PenType.TYPE_BRUSH)
        brush.setColors(brushColors)
        val brushWidths = FloatArray(3)
        brushWidths[0] = penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW1, NoteConstants.PEN_SMALL)
        brushWidths[1] = penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW2, NoteConstants.PEN_MEDIUM)
        brushWidths[2] = penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW3, NoteConstants.PEN_LARGE)
        brush.setWidths(brushWidths)
        pens.add(brush)

        val settings = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0)
        val pressureErase = settings.getBoolean(SETTINGS_PRESSURE_ERASE, false)
        // Default 0.45f matches the default that handleSettingsIntent uses for KEY_ERASER_VALUE.
        val pressureEraseThreshold = settings.getFloat(SETTINGS_PRESSURE_ERASE_THRESHOLD, 0.45f)
        mUserData!!.setPressureErase(pressureErase)
        mUserData!!.setPressureEraseThreshold(pressureEraseThreshold)
        // These two flags are read from the LAST_NOTE_INFO preferences passed in by the caller,
        // not from the settings file used just above.
        val stylus = sharedPreferences.getBoolean(SETTINGS_STYLUS, false)
        val autoRecognition = sharedPreferences.getBoolean(SETTINGS_AUTO_RECOGNITION, true)
        mUserData!!.setAutoShape(autoRecognition)
        mUserData!!.setStylusMode(stylus)
        mUserData!!.setPens(pens)
        // Persists the migrated result at once, so later launches no longer depend on the old
        // preferences.
        saveNoteUserDataToFile()
    }

    /**
     * Applies a single setting change sent as "key" plus "value" extras. Each branch stores the
     * value in mUserData, saves it in the background, and where it takes effect live, pushes it to
     * every panel manager from getPanelManagers. An unknown or missing key changes nothing. A
     * missing value extra falls back to the default given in that branch. mUserData must already
     * be initialised.
     */
    fun handleSettingsIntent(intent: Intent) {
        val key = intent.getStringExtra("key")
        when (key) {
            SettingsActivity.KEY_AUTOSHAPE -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setAutoShape(value)
                for (m in BaseActivity.getPanelManagers()) {
                    // Reads the value back from mUserData rather than using the local, so the
                    // managers receive exactly what was stored.
                    m.setSupportStopShape(mUserData!!.isAutoShape)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_ERASER -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setPressureErase(value)
                for (m in BaseActivity.getPanelManagers()) {
                    m.setEnablePressureEraser(mUserData!!.isPressureErase)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_ERASER_VALUE -> {
                val value = intent.getFloatExtra("value", 0.45f)
                mUserData!!.setPressureEraseThreshold(value)
                for (m in BaseActivity.getPanelManagers()) {
                    m.setPressureEraserThreshold(value)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_PAGE_BUTTONS -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setShowPageButtons(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_LAUNCH_BOOTSHELF -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setLaunchBookshelf(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_DARK_MODE -> {
                val value = intent.getIntExtra("value", -1)
                mUserData!!.setDarkMode(value)
                // Applies the night mode right away for the whole app process, besides storing it
                // for the next launch.
                AppCompatDelegate.setDefaultNightMode(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_PEN_CURVE -> {
                val value = intent.getIntExtra("value", NoteConstants2.defaultMode)
                mUserData!!.setPenCurveLevel(value)
                for (manager in BaseActivity.getPanelManagers()) {
                    manager.setPenCurveLevel(value)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_ERASE_BACK -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setEraseBack(value)
                saveNoteUserData()
                for (m in BaseActivity.getPanelManagers()) {
                    m.setEraseBack(value)
                }
            }
            SettingsActivity.KEY_AUTO_SYNC_NOTE_LATEST -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setAutoSyncNoteLatest(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_BEYOND_THE_PAPER -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setBeyondPaper(value)
                saveNoteUserData()
                // The background task receives the new value after the setting has been queued for
                // saving.
                Utils.runInNewThread(BeyondPaperConsumer(value))
            }
            SettingsActivity.KEY_CLICK_JUMP_LINK -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setClick4Jump(value)
                for (manager in BaseActivity.getPanelManagers()) {
                    manager.setClickLinkJump(value)
                }
                XLog.dbg("click jump: $value")
                saveNoteUserData()
            }
            SettingsActivity.KEY_DOUBLE_CLICK_FOR_UNDO -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setDoubleClickForUndo(value)
                for (manager in BaseActivity.getPanelManagers()) {
                    manager.setDoubleClickForUndo(value)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_ADD_PAGE_AND_SET -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setAddPageAndSet(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_DOUBLE_CLICK_ZOOM -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setEnableDoubleClickZoom(value)
                for (manager in BaseActivity.getPanelManagers()) {
                    manager.setEnableDoubleClickZoom(value)
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_PEN_BUTTON_MODE -> {
                val value = intent.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
                mUserData!!.setPenButtonEraseMode(value)
                saveNoteUserData()
                for (m in BaseActivity.getPanelManagers()) {
                    // Both modes are pushed: the auto flag taken from mUserData.eraseMode, then
                    // the mode enum built from the raw int.
                    m.penButtonForAuto = mUserData!!.eraseMode
                    m.setPenButtonMode(PanelManager.SmartMode.valueOf(value))
                }
            }
            SettingsActivity.KEY_PEN_PRESSURE_MODE -> {
                val value = intent.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
                mUserData!!.setPenPressureEraseMode(value)
                saveNoteUserData()
                for (m in BaseActivity.getPanelManagers()) {
                    // Same pattern as the pen-button case, using the pressure-mode fields of each
                    // manager.
                    m.penPressureForAuto = mUserData!!.eraseMode
                    m.setPenPressureMode(PanelManager.SmartMode.valueOf(value))
                }
            }
            SettingsActivity.KEY_HAND_WRITE_MODE -> {
                val value = intent.getIntExtra("value", PanelManager.HandWriteMode.RIGHT_HAND.ordinal)
                mUserData!!.setHandWriteMode(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_CAPTURE_NOTIFICATION -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setCaptureNotification(value)
                // The notification follows the switch at once rather than waiting for the next
                // initNoteUserData.
                if (value) {
                    showCaptureNotification()
                } else {
                    cancelCaptureNotification()
                }
                saveNoteUserData()
            }
            SettingsActivity.KEY_PEN_FLOAT_MENU -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setShowPenMenu(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_CONTINOUS_PAGES -> {
                val value = intent.getBooleanExtra("value", false)
                mUserData!!.setContinousPages(value)
                saveNoteUserData()
                for (m in BaseActivity.getPanelManagers()) {
                    // Switching between continuous and single-page layout redraws the background
                    // and content. Moving to page 0 and back to the saved index then sets the
                    // current page anew under the new layout.
                    m.setContinuousPages(value)
                    m.reDrawBackground()
                    m.reDraw()
                    val currentPageIndex = m.getCurrentPageIndex()
                    m.setPage(0)
                    m.setPage(currentPageIndex)
                }
            }
            SettingsActivity.KEY_PANEL_SWIPE_ORIENTATION -> {
                val value = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
                mUserData!!.setPanelSwipeOrientation(value)
                saveNoteUserData()
            }
            SettingsActivity.KEY_SWITCH_PAGE_ON_EDGE -> {
                val value = intent.getBooleanExtra("value", true)
                mUserData!!.setMoveAnyWhere(value)
                for (m in BaseActivity.getPanelManagers()) {
                    m.setMoveAnyWhere(value)
                }
                saveNoteUserData()
            }
        }
    }

    /**
     * Builds the path of a new untitled note under SD_DIR/NOTE_FILE_DIR with the .ncc extension.
     * If that file already exists, a time suffix from pattern yyyyMMddkmms is added in the same
     * folder. k, m and s are unpadded hour (1-24), minute and second, so 9:05:07 ends the suffix
     * with "957".
     */
    fun generalNewNotePath(restricted: Boolean = false): String {
        val name = resources.getString(R.string.no_title_note)
        var path = PanelManager.SD_DIR + "/" + PanelManager.NOTE_FILE_DIR + name + ".ncc"
        val pathFile = File(path)
        if (pathFile.exists()) {
            val date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("yyyyMMddkmms")
            val nameSuffix = sdf.format(date)
            path = pathFile.parent + "/" + name + "_" + nameSuffix + ".ncc"
        }
        return path
    }

    /**
     * Builds an upload key of the form what/versionName/time.html, where time uses
     * yyyy-MM-dd-k-mm-s. For example, what "feedback" with version "2.0" at 14:03:09 gives
     * "feedback/2.0/<date>-14-03-9.html".
     */
    fun createFeedbackQiniuKey(what: String): String {
        val date = Date(System.currentTimeMillis())
        val time = SimpleDateFormat("yyyy-MM-dd-k-mm-s").format(date)
        return "$what/$versionName/$time.html"
    }


    /**
     * Inflates the side menu into left_menu_content only on the first call and locks the drawer
     * closed, so it opens only through showSideMenu. The click listeners below are attached again
     * on every call. The layout must contain left_menu_content and drawerLayout, or the casts
     * throw.
     */
    protected fun initLeftMenuView() {
        if (leftMenulayout == null) {
            val mLayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            leftMenulayout = mLayoutInflater.inflate(R.layout.side_menu, null) as ViewGroup
            val leftMenuContent = findViewById<View>(R.id.left_menu_content) as FrameLayout
            leftMenuContent.addView(leftMenulayout)
            tvUserName = leftMenulayout!!.findViewById<View>(R.id.user_name) as TextView

            drawerLayout = findViewById<View>(com.britefen.cloudboard.R.id.drawerLayout) as DrawerLayout
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout!!.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerOpened(drawerView: View) {
                    // The drawer is fully open here, so the isSideMenuOpen check inside
                    // updateUserName passes. Raising the drawer to the front and requesting a
                    // layout keeps it drawn above the content.
                    updateUserName()
                    (drawerLayout as ViewGroup).bringChildToFront(drawerView)
                    (drawerLayout as DrawerLayout).requestLayout()
                }

                override fun onDrawerClosed(drawerView: View) {

                }

                override fun onDrawerStateChanged(newState: Int) {
                }
            })
        }

        val userInfoLayout = leftMenulayout!!.findViewById<View>(R.id.user_info)
        userInfoLayout.setOnClickListener {
            // Does nothing without an activated panel manager; otherwise it opens the user
            // settings when logged in and the login screen when not.
            val panelManager = BaseActivity.getActivatedPanelManager()
            panelManager?.let {
                val login = it.getPanelUserManager()?.isLogin() ?: false
                if (login) {
                    val intent = Intent()
                    intent.setComponent(ComponentName(this@NoteBaseActivity,
                            UserInfoSettingActivity::class.java))
                    startActivity(intent)
                } else {
                    val intent = Intent()
                    intent.setComponent(ComponentName(this@NoteBaseActivity,
                            MobileLoginActivity::class.java))
                    startActivity(intent)
                }
                startActivityTransition()
            }
        }

        val proUpgradeLayout = leftMenulayout!!.findViewById<View>(R.id.vip_layout)
        // Shows a bubble hint to the right of the tapped row and decides where to go only once the
        // bubble is dismissed.
        proUpgradeLayout.setOnClickListener { view ->
            val panelManager = BaseActivity.getActivatedPanelManager()
            panelManager?.let { manager ->
                val tv = TextView(this@NoteBaseActivity)
                tv.setTextColor(Color.BLACK)
                tv.setText(R.string.pro_version_hint)

                val bd = BubbleDialog(this@NoteBaseActivity)
                bd.setBubbleContentView(tv)
                bd.setClickedView(view)
                bd.setPosition(BubbleDialog.Position.RIGHT)
                bd.show()
                bd.setOnDismissListener {
                    // Login is checked on the manager captured at click time, while the VIP check
                    // fetches the activated manager again at dismiss time. A VIP user, or no
                    // manager, returns early and skips the transition.
                    if (manager.getPanelUserManager()?.isLogin() ?: false) {
                        val activatedManager = BaseActivity.getActivatedPanelManager()
                        if (activatedManager == null || activatedManager.isVipUser())
                            return@setOnDismissListener
                        try {
                            val intent = Intent()
                            intent.setComponent(ComponentName(this@NoteBaseActivity,
                                    MobilePayProActivity::class.java))
                            startActivity(intent)
                        } catch (e: Exception) {
                            showToast(resources.getString(R.string.failed) + ". " + e.javaClass.toString())
                        }
                    } else {
                        try {
                            val intent = Intent()
                            intent.setComponent(ComponentName(this@NoteBaseActivity,
                                    MobileLoginActivity::class.java))
                            startActivity(intent)
                        } catch (e: Exception) {
                            showToast(resources.getString(R.string.failed) + ". " + e.javaClass.toString())
                        }

                    }
                    startActivityTransition()
                }

            }
        }

        val myNoteLayout = leftMenulayout!!.findViewById<View>(R.id.open_note_layout)
        myNoteLayout.setOnClickListener {
            // The drawer is closed first so it is not left open behind the note manager when the
            // user comes back.
            drawerLayout!!.closeDrawers()
            startNoteManagerActivity()
        }

        val settingsLayout = leftMenulayout!!.findViewById<View>(R.id.settings_layout)
        settingsLayout.setOnClickListener {
            val intent = Intent()
            intent.setComponent(ComponentName(this@NoteBaseActivity, SettingsActivity::class.java))
            // The settings screen receives the whole current settings object serialised to JSON
            // under "data".
            intent.putExtra("data", Utils.gsonToString(mUserData))
            startActivity(intent)
            startActivityTransition()
        }

        val videoMeetingLayout = leftMenuChildView(R.id.video_meeting_layout
        ) {
            drawerLayout!!.closeDrawers()
            val intent = Intent(this@NoteBaseActivity, MeetingDetailsActivity::class.java)
            // Starts the meeting screen for a result with request code 10.
            this@NoteBaseActivity.startActivityForResult(intent, 10, null)
            startActivityTransition()
        }

        val ratingLayout = leftMenuChildView(R.id.rating_layout
        ) {
            launchMarket(this@NoteBaseActivity)
        }

        val networkDiskLayout = leftMenuChildView(R.id.network_disk_sync_layout
        ) {
            drawerLayout!!.closeDrawers()
            val intent = Intent(this@NoteBaseActivity, CloudSyncSettingsActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        }

        val aboutNoteLayout = leftMenuChildView(R.id.about_note_layout
        ) { showAboutMeDialog() }

        val versionUpgradeLayout = leftMenuChildView(R.id.version_upgrade_layout
        ) {
            val intent = Intent(this@NoteBaseActivity, MobileProDetailActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        }

        initExitDialog()
    }

    /**
     * Finds a menu row by id, forwards its clicks to the given lambda and returns the row;
     * leftMenulayout must already be inflated.
     */
    private fun leftMenuChildView(id: Int, call: (View) -> Unit): View {
        val v: View = leftMenulayout!!.findViewById(id)
        v.setOnClickListener { view -> call(view) }
        return v
    }

    private fun initExitDialog() {
        // Saves the active note only if it has unsaved changes, then finishes this activity.
        leftMenulayout?.findViewById<View>(R.id.logout_layout)?.setOnClickListener {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null && panelManager.isDirty()) {
                panelManager.saveNote()
            }
            finish()
        }
    }

    /**
     * Refreshes the account and trial rows, but only while the drawer is open and inflated. The
     * displayed name falls back from user name to mobile number to email when each is null or
     * empty; logged-out users see the login prompt.
     */
    protected fun updateUserName() {
        if (!isSideMenuOpen()) {
            return
        }
        if (null == leftMenulayout)
            return

        val panelManager = BaseActivity.getActivatedPanelManager()
        panelManager?.let { manager ->
            val vipLayout = leftMenulayout!!.findViewById<View>(R.id.vip_layout)
            val trialLayout = leftMenulayout!!.findViewById<View>(R.id.trial_layout)

            val login = manager.getPanelUserManager().isLogin()
            tvUserName?.let {
                if (login) {
                    var name: CharSequence? = manager.getPanelUserManager().getUserName()
                    if (name == null || name.isEmpty()) {
                        name = manager.getPanelUserManager().getMobile()
                    }
                    if (name == null || name.isEmpty()) {
                        name = manager.getPanelUserManager().getEmail()
                    }
                    it.text = name
                } else {
                    it.text = resources.getString(R.string.login_or_register)
                }
            }
            // The VIP and trial rows appear only for the single-version build when the user is not
            // VIP; in every other case they are hidden.
            if (manager.isSingleVersion() && !manager.isVipUser()) {
                vipLayout.show()
                trialLayout.show()
                val trialTextView = leftMenulayout!!.findViewById<View>(R.id.trial_textview) as TextView?
                if (null == trialTextView)
                    return
                if (manager.canUseProFeature()) {
                    val template = resources.getString(R.string.trial_hint)
                    val right = getTrialRemainingDays(this)
                    // The trial template gets the remaining trial days from getTrialRemainingDays;
                    // once pro features are no longer usable, the expired text is shown instead.
                    val text = String.format(template, right)
                    trialTextView.text = text
                } else {
                    trialTextView.setText(R.string.trial_expired)
                }

            } else {
                vipLayout.hide()
                trialLayout.hide()
            }
        }
    }


    /**
     * Opens at most one about dialog at a time; a second tap while it is showing does nothing.
     */
    private fun showAboutMeDialog() {
        if (aboutMeDialog != null) {
            return
        }
        val dialog = AboutMeDialog(this)
        dialog.show()
        dialog.setOnDismissListener { aboutMeDialog = null }

        aboutMeDialog = dialog
    }

    /**
     * Builds the ongoing capture notification. Its tap sends a broadcast to NotificationReceiver,
     * with request code captureNotificationId and FLAG_UPDATE_CURRENT so repeated builds reuse one
     * PendingIntent. On Android O and later the channel is created first, which is harmless when
     * it already exists; older versions ignore the channel id and show the capture text as content
     * instead.
     */
    fun getNotification(manager: NotificationManager): Notification {
        val intent = Intent(this, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = resources.getString(R.string.app_name)
            val description = resources.getString(R.string.capture_note)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(captureNotificationChannel, name, importance)
            notificationChannel.description = description
            manager.createNotificationChannel(notificationChannel)
            val builder = NotificationCompat.Builder(this, captureNotificationChannel)
            builder.setContentTitle(notificationChannel.description)
            // Ongoing, so the user cannot swipe it away; only cancelCaptureNotification removes
            // it.
            builder.setOngoing(true)
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(R.mipmap.note_icon)
            return builder.build()
        } else {
            val builder = NotificationCompat.Builder(this, captureNotificationChannel)
            builder.setSmallIcon(R.mipmap.note_icon)
            builder.setOngoing(true)
            builder.setContentIntent(pendingIntent)
            builder.setContentText(resources.getString(R.string.capture_note))
            return builder.build()
        }


    }

    fun showCaptureNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = getNotification(manager)
        // Uses the fixed captureNotificationId, so calling this again replaces the existing
        // notification instead of adding another.
        manager.notify(captureNotificationId, notification)
    }

    fun cancelCaptureNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(captureNotificationId)
    }

    /**
     * Imports a note or a note package into noteDir and returns the path of the first resulting
     * note, or null on failure. The manager is marked busy for the whole call, and the finally
     * block clears that on every path, including early returns. Exceptions are logged and turned
     * into null, including NoSuchElementException from first() when no note is found.
     */
    fun importNotePackage(panelManager: PanelManager, notePath: String, noteDir: String): String? {
        try {
            panelManager.setBusy(true)
            // Something already in note format is copied as is; only packages go through the
            // unpacking below.
            if (PanelManager.isNotePath(notePath)) {
                val result = panelManager.copyNotes(notePath, noteDir)
                showToast(R.string.done)
                return result
            }
            val retName = FileUtils.getFileNameWithoutSuffix(notePath)
            var index = 2
            var newNotePath = "${noteDir}/${retName}"

            val fileNoteLists = File(newNotePath)
            val parentFile = fileNoteLists.parentFile

            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    return null
                }
            }
            // Picks a free folder name by counting up from 2. E.g. importing "Math.np" when "Math"
            // and "Math-2" exist unpacks into "Math-3".
            while (File(newNotePath).exists()) {
                newNotePath = "${noteDir}/${retName}-$index"
                index++
            }
            FileUtils.unpackageNotes(notePath, newNotePath)

            showToast(R.string.done)
            val notes = NoteFileUtils.syncNodeFiles(newNotePath)
            return notes.first()
        } catch (e: Exception) {
            XLog.error("UnZipFolder error", e)
            return null
        } finally {
            panelManager.setBusy(false)
        }
    }

    /**
     * 启动笔记管理activity
     */
    fun startNoteManagerActivity() {
        // The "main" extra tells the bookshelf whether it was opened as the launch screen, and the
        // transition animation is chosen to match.
        val intent = Intent()
        intent.setComponent(ComponentName(this, BookshelfActivity::class.java))
        val launchBookshelf = mUserData!!.isLaunchBookshelf
        intent.putExtra("main", launchBookshelf)
        startActivity(intent)
        if (launchBookshelf) {
            outActivityTransition()
        } else {
            startActivityTransition()
        }
    }


    /**
     * 按已下载的长度断点续传，下载完成后校验 md5
     */
    open fun saveWebFile(body: ResponseBody, url: String, md5: String, toFile: String): Boolean {
        // Resumes a download. after is the size of the partial file, and total is the content
        // length of the body the caller already received. Equal sizes count as done without an MD5
        // check. Otherwise a second request asks for the remaining byte range and appends it to
        // the file. A null body returns false, an IOException is logged and returns false, and an
        // MD5 mismatch throws IllegalStateException to the caller.
        val saveFile = File(toFile)
        saveFile.parentFile.mkdirs()

        XLog.dbg("save file to " + saveFile.absolutePath)
        var after: Long = 0
        if (saveFile.exists()) {
            after = saveFile.length()
        }
        val total = body.contentLength()
        if (total == after) {
            XLog.dbg("download done")
            return true
        }
        val builder = Request.Builder()
        builder.addHeader("RANGE", "bytes=$after-$total")

        builder.url(url)
        val request = builder.build()
        // The client is created on first use and kept on the instance for later downloads.
        if (okHttpClient == null) {
            okHttpClient = OkHttpClient.Builder().build()
        }
        okHttpClient?.let {
            val call = it.newCall(request)
            try {
                val bodyRes = call.execute().body
                bodyRes?.let {
                    val input = bodyRes.byteStream()
                    input?.let {
                        val fos = FileOutputStream(saveFile, true)
                        val bufferSize = 1024 * 8
                        val buf = ByteArray(bufferSize)
                        var len: Int
                        var sum = after
                        // Progress starts from the resumed offset; e.g. after 2,000,000 of
                        // 8,000,000 bytes it starts at 25%.
                        var percent = after * 100 / total
                        var lastpercent = percent
                        XLog.dbg("download %d%%, %d/%d", percent, after, total)
                        XLog.dbg(String.format("download %d%%", percent))
                        do {
                            len = input.read(buf)
                            if (len == -1) {
                                break
                            }
                            fos.write(buf, 0, len)
                            sum += len.toLong()
                            percent = sum * 100 / total
                            // Logs only when the integer percentage changes, not for every 8 KiB
                            // buffer.
                            if (lastpercent != percent) {
                                XLog.dbg("download %d%%, %d/%d", percent, sum, total)
                                lastpercent = percent
                            }
                        } while (len != -1)
                        fos.flush()

                        XLog.dbg("write done = $sum")
                        fos.close()
                        input.close()
                        val md5filename = Utils.getFileMD5(saveFile)
                        XLog.dbg("File md5: $md5filename")
                        XLog.dbg("serv md5: $md5")
                        // Only a computed hash equal to the server's value counts as success; a
                        // null hash takes the same error path as a mismatch.
                        if (md5filename != null && md5filename == md5) {
                            XLog.dbg("file good")
                            return true
                        }
                        throw IllegalStateException(String.format(
                                "download file error. (%d, %d)",
                                saveFile.length(), total))
                    }
                }
                return false
            } catch (e: IOException) {
                XLog.error("save web file", e)
                return false
            }
        }


        return false
    }

    fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun checkHwModel() {
        XLog.dbg("check model")
    }

    /**
     * Despite the name, returns the archive's versionCode. It gives -1 when the file cannot be
     * parsed or belongs to another package, so a stray APK never counts as an update.
     */
    fun getVersionNameFromApk(context: Context, archiveFilePath: String): Int {
        val packInfo: PackageInfo? = context.packageManager.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES)
        XLog.dbg("packInfo =  $packInfo")
        if (packInfo != null) {
            XLog.dbg("name: ${packInfo.packageName},  ${context.packageName}")
            XLog.dbg("version : ${packInfo.versionCode}, 3790")
        }
        return if (packInfo != null && packInfo.packageName == context.packageName) packInfo.versionCode else -1
    }

    /**
     * Runs roughly every second call: rand.nextInt() % 2 is -1, 0 or 1, and abs maps it to 0 or 1,
     * with only 1 going on. It returns at once while a check is already running. If a downloaded
     * APK with versionCode above 3790 is present, it posts the install notification. Otherwise it
     * starts VersionCheckConsumer after a 5000 delay.
     */
    fun checkNewVersion() {
        val rand = Random(System.currentTimeMillis())
        val r = Math.abs(rand.nextInt() % 2)
        XLog.dbg("check: $checkingVersion, $r")
        if (checkingVersion) {
            return
        }
        if (r != 1) {
            return
        }
        val apk = BaseActivity.TMP_APK
        val version = getVersionNameFromApk(this, apk)

        checkingVersion = true
        if (version > 3790) { // 安装新版本
            sendUpgradeMSG()
        } else { // 检查新版本
            Utils.runInNewThread(5000, VersionCheckConsumer(this))
        }
    }

    /**
     * Posts an auto-cancelling notification that opens the package installer on TMP_APK. On
     * Android N and later the file is exposed through the FileProvider with a read grant; older
     * versions use a plain file URI. The channel is created first on Android O and later.
     */
    fun sendUpgradeMSG() {
        val upgradeIntent = Intent()
        upgradeIntent.action = Intent.ACTION_VIEW
        val apkUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            apkUri = FileProvider.getUriForFile(this,
                    "com.britefen.cloudboard.fileprovider", File(BaseActivity.TMP_APK))
            grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            apkUri = Uri.fromFile(File(BaseActivity.TMP_APK))
        }
        upgradeIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        upgradeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        upgradeIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val pi = PendingIntent.getActivity(this, 0,
                upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = resources.getString(R.string.upgrade)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(CHANNELID, name, importance)
            nm.createNotificationChannel(notificationChannel)
        }

        val builder = NotificationCompat.Builder(this, CHANNELID)
        builder.setContentTitle(resources.getString(R.string.message_update))
        builder.setWhen(System.currentTimeMillis())
        builder.setSmallIcon(R.mipmap.note_icon)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.note_icon))
        builder.setAutoCancel(true)
        builder.setContentIntent(pi)

        // Uses notification id 1 on the upgrade channel.
        nm.notify(1, builder.build())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Upload setup runs on a new thread with a 200 delay, so it does not slow onCreate; until
        // it finishes, mAuth and mUploadManager are null.
        Utils.runInNewThread(200, Consumer<Any> { initImageServer() })
    }

    /**
     * Creates the upload auth from keys held by PaintView, then the upload manager. It uses 256
     * KiB chunks, a 512 KiB put threshold, a 10 connect timeout and a 60 response timeout, with
     * the DNS from buildDefaultDns. If the system property draw.qiniu.host is set, uploads go to
     * that single host over plain HTTP.
     */
    fun initImageServer() {
        mAuth = com.qiniu.util.Auth.create(PaintView.getQiniuAccessKey(),
                PaintView.getQiniuSecretKey())
        val configBuilder = com.qiniu.android.storage.Configuration.Builder()
        configBuilder.chunkSize(256 * 1024)
        configBuilder.putThreshhold(512 * 1024)
        configBuilder.connectTimeout(10)
        configBuilder.responseTimeout(60)
        configBuilder.dns(buildDefaultDns())
        System.getProperty("draw.qiniu.host")?.let { configBuilder.zone(com.qiniu.android.common.FixedZone(arrayOf(it))).useHttps(false) }
        val config = configBuilder.build()
        mUploadManager = UploadManager(config)
    }

    /**
     * 上传使用的 DNS：系统解析和 114 公共 DNS
     */
    fun buildDefaultDns(): com.qiniu.android.http.Dns? {
        // Each resolver is added in its own try, so a failure building one still keeps the other;
        // the system resolver comes first.
        val resolvers = ArrayList<com.qiniu.android.dns.IResolver>(2)
        try {
            resolvers.add(com.qiniu.android.dns.local.AndroidDnsServer.defaultResolver())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            resolvers.add(Resolver(InetAddress.getByName("114.114.114.114")))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no resolver at all this returns null, and initImageServer passes that null to the
        // configuration builder as is.
        if (resolvers.size == 0) {
            return null
        }
        val dnsManager = com.qiniu.android.dns.DnsManager(NetworkInfo.normal, resolvers.toTypedArray())
        return DnsResolverWrapper(dnsManager)
    }

    /**
     * Posts ShowLoadingTask to the UI thread; time is the delay after which the dialog closes
     * itself, passed on to Utils.runInNewThread. Posting failures are only logged.
     */
    fun showLoading(time: Int = 100000) {
        try {
            Utils.runInUIThread(ShowLoadingTask(this, time))
        } catch (e: Exception) {
            XLog.dbg("show loading exception")
        }
    }

    fun dismissLoading() {
        try {
            // Clears the request flag so a pending timeout becomes a no-op. The dialog is
            // dismissed only while the activity is alive, since dismissing after its window is
            // gone can throw. Any tracked disposable is then released.
            Utils.runInUIThread(Consumer<Any> {
                if (requestShowLoading) {
                    requestShowLoading = false
                }
                if (loading.isShowing && !isFinishing && !isDestroyed) {
                    loading.dismiss()
                }
                mLoadingDisposable?.let {
                    if (!it.isDisposed()) {
                        it.dispose()
                    }
                }
                mLoadingDisposable = null
            })
        } catch (e: Exception) {
            XLog.dbg("loading dialog exception")
        }
    }

    /**
     * Shared by downloads on this instance; saveWebFile creates it on first use.
     */
    var okHttpClient: OkHttpClient? = null

    /**
     * Shows the loading dialog and arranges its automatic dismissal. It does nothing when the
     * activity is finishing or destroyed, or when the dialog is already showing, so repeated calls
     * neither stack dialogs nor restart the timer.
     */
    inner class ShowLoadingTask(private val activity: NoteBaseActivity, private val time: Int = 100000) : Consumer<Any> {
        override fun accept(param: Any) {
            if (activity.isFinishing || activity.isDestroyed || activity.loading.isShowing) {
                return
            }
            activity.requestShowLoading = true
            activity.loading.show()
            activity.mLoadingDisposable?.let {
                if (!it.isDisposed()) {
                    it.dispose()
                }
            }
            activity.mLoadingDisposable = null
            // 超时后自动关闭
            Utils.runInNewThread(time, Consumer<Any> {
                // Skips the dismissal when the activity is gone or when dismissLoading already
                // cleared the flag.
                if (activity.isFinishing || activity.isDestroyed || !activity.requestShowLoading) {
                    return@Consumer
                }
                activity.requestShowLoading = false
                activity.dismissLoading()
            })
        }
    }


}
