/*
 * Serves as the open base activity for the note screens. It loads and saves the shared
 * NoteUserData settings object, builds the side drawer menu, prepares an upload manager with its
 * DNS resolvers, and offers download, import, share, notification and dialog helpers. Settings
 * live in the companion's mUserData, which initNoteUserData must fill before most other members
 * run, since they dereference it with !!. Changes from SettingsActivity arrive through
 * handleSettingsIntent, which updates mUserData, pushes each value to the panel managers and hands
 * a JSON write of the whole object to SaveUserDataTask. onCreate passes initImageServer to
 * Utils.runInNewThread, so the upload fields stay null until it has run.
 */
package com.obtenor.board.activity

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
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.StrictMode
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout

import com.britefen.user.mobile.activity.MeetingDetailsActivity
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.britefen.user.mobile.activity.MobilePayProActivity
import com.britefen.user.mobile.activity.MobileProDetailActivity
import com.britefen.user.mobile.activity.UserInfoSettingActivity
import com.obtenor.board.BaseActivity
import com.obtenor.board.NoteConstants
import com.obtenor.board.R
import com.obtenor.board.dialog.AboutMeDialog
import com.obtenor.board.file.activity.BookshelfActivity
import com.obtenor.board.file.activity.MobileFileSelectActivity
import com.obtenor.board.file.activity.SettingsActivity
import com.obtenor.board.file.reciever.NotificationReceiver
import com.obtenor.board.gson.HistoryNote
import com.obtenor.board.gson.NoteUserData
import com.obtenor.board.views.PadLoadingDialog
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.a2
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.p2.u
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.x1
import com.obtenor.paint.y1
import com.qiniu.android.dns.g_2
import com.qiniu.android.dns.j.f_2
import com.xujiaji.happybubble.BubbleDialog

import i.f.a.d.i_2

import j.a.p.c

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

import n.c0
import n.e0
import n.h0

open class NoteBaseActivity: BaseActivity() {
    /**
     * Side menu view, inflated once by initLeftMenuView. initExitDialog binds nothing while it is
     * null, and updateUserName returns early.
     */
    private var leftMenulayout: View? = null
    /**
     * Drawer looked up in initLeftMenuView. The side-menu helpers treat null as closed or do
     * nothing, but the row click handlers dereference it with !!.
     */
    private var drawerLayout: DrawerLayout? = null
    /**
     * Header label in the side menu. updateUserName fills it with the user's name, mobile or
     * email, or with a login prompt.
     */
    private var tvUserName: TextView? = null
    /**
     * Channel id for the capture notification, used on API 26 and later.
     */
    var captureNotificationChannel: String = "capture"
    /**
     * Serves both as the notify/cancel id and as the PendingIntent request code in
     * getNotification. Changing it between show and cancel leaves the earlier notification in
     * place.
     */
    var captureNotificationId: Int = 1
    /**
     * Read from XServiceImpl on first access and reused. The feedback key builder puts it into the
     * upload path.
     */
    val versionName: String by lazy { XServiceImpl.getInstance()
            .versionName
    }
    /**
     * Created on first access. showLoading and dismissLoading share this one dialog and only touch
     * it inside Utils.runInUIThread callbacks.
     */
    val loading: PadLoadingDialog by lazy { PadLoadingDialog(this) }
    /**
     * Non-null while an about dialog is showing. showAboutMeDialog uses it to refuse a second
     * dialog, and the dismiss listener clears it.
     */
    private var aboutMeDialog: AboutMeDialog? = null
    /**
     * Lets checkNewVersion skip a call while a check is in progress. It is set before the first
     * comparison and cleared in the finally block of the delayed re-check.
     */
    var checkingVersion: Boolean = false

    /**
     * Opened lazily by loadOldUserData, then reused for all the per-pen color and size reads.
     */
    private var penSharedPreferences: SharedPreferences? = null
    var mToken: String? = null

    /**
     * The upload manager and its auth are set by initImageServer. The client is created on demand
     * by saveWebFile. Each stays null until its setter has run.
     */
    var mUploadManager: i_2? = null
    var mAuth: i.f.c.a? = null
    var okHttpClient: c0? = null

    /**
     * Only dismissLoading reads this here. It disposes the value unless b() returns true, then
     * sets the field to null.
     */
    @JvmField
    var mLoadingDisposable: j.a.n.b? = null
    /**
     * showLoading sets this and dismissLoading clears it, both inside UI-thread callbacks.
     */
    @JvmField
    var requestShowLoading: Boolean = false

    /**
     * Binds the side menu's logout row. The active note is saved if its panel manager reports
     * unsaved changes, then the activity finishes. It must run after leftMenulayout exists;
     * otherwise the safe call skips the binding without any signal.
     */
    private fun initExitDialog() {
        val layout = leftMenulayout?.findViewById<View>(R.id.logout_layout)
        layout?.setOnClickListener {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null && panelManager.isDirty()) {
                // Saving comes before finish so a dirty note is written while the activity is
                // still alive.
                panelManager.saveNote()
            }
            finish()
        }
    }

    /**
     * Moves settings kept in SharedPreferences into mUserData: the last note path, three pens with
     * three colors and three widths each, pressure erase and its threshold, and the stylus and
     * auto-shape flags. It then saves the result to the JSON file. initNoteUserData calls it only
     * while the LAST_NOTE_PATH preference exists, and mUserData must already be non-null.
     */
    private fun loadOldUserData() {
        val lastNoteInfoPref = getSharedPreferences(LAST_NOTE_INFO, Context.MODE_PRIVATE)
        val path = lastNoteInfoPref.getString(LAST_NOTE_PATH, null)
        mUserData!!.setPath(path)

        if (penSharedPreferences == null) {
            penSharedPreferences = getSharedPreferences(PEN_INFO, Context.MODE_PRIVATE)
        }

        // The list is built in a fixed order: steel pen first, then nite writer, then brush.
        val pens: MutableList<NoteUserData.Pen> = ArrayList()
        val pen0 = NoteUserData.Pen()
        // Each color slot falls back to a resource color if the preference was never written. For
        // example, slot 2 reads PEN_COLOR_VIEW2 or else color4.
        val defaultPenColors = intArrayOf(
                resources.getColor(R.color.color15),
                resources.getColor(R.color.color4),
                resources.getColor(R.color.color9))
        val penColors = intArrayOf(
                penSharedPreferences!!.getInt(PEN_COLOR_VIEW1, defaultPenColors[0]),
                penSharedPreferences!!.getInt(PEN_COLOR_VIEW2, defaultPenColors[1]),
                penSharedPreferences!!.getInt(PEN_COLOR_VIEW3, defaultPenColors[2]))
        pen0.setType(PanelManager.PenType.TYPE_STEEL_PEN)
        pen0.setColors(penColors)

        // Widths default to the small, medium and large constants by slot. The same defaults are
        // reused for the other two pens.
        val defaultSizes = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
        val penWidths = floatArrayOf(
                penSharedPreferences!!.getFloat(PEN_SIZE_VIEW1, defaultSizes[0]),
                penSharedPreferences!!.getFloat(PEN_SIZE_VIEW2, defaultSizes[1]),
                penSharedPreferences!!.getFloat(PEN_SIZE_VIEW3, defaultSizes[2]))
        pen0.setWidths(penWidths)

        pens.add(pen0)


        val pen1 = NoteUserData.Pen()
        // Unlike the steel pen, nite writer and brush colors default to white in every slot.
        val niteWriterPenColors = intArrayOf(
                penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW1, Color.WHITE),
                penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW2, Color.WHITE),
                penSharedPreferences!!.getInt(NITE_WRITER_PEN_COLOR_VIEW3, Color.WHITE))
        pen1.setType(PanelManager.PenType.TYPE_NITE_WRITER)
        pen1.setColors(niteWriterPenColors)
        val niteWriterPenSizes = floatArrayOf(
                penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW1, defaultSizes[0]),
                penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW2, defaultSizes[1]),
                penSharedPreferences!!.getFloat(NITE_WRITER_PEN_SIZE_VIEW3, defaultSizes[2]))

        pen1.setWidths(niteWriterPenSizes)
        pens.add(pen1)

        val pen2 = NoteUserData.Pen()
        val brushColors = intArrayOf(
                penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW1, Color.WHITE),
                penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW2, Color.WHITE),
                penSharedPreferences!!.getInt(BRUSH_COLOR_VIEW3, Color.WHITE))
        pen2.setType(PanelManager.PenType.TYPE_BRUSH)
        pen2.setColors(brushColors)
        val brushSizes = floatArrayOf(
                penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW1, defaultSizes[0]),
                penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW2, defaultSizes[1]),
                penSharedPreferences!!.getFloat(BRUSH_SIZE_VIEW3, defaultSizes[2]))
        pen2.setWidths(brushSizes)
        pens.add(pen2)


        // The pressure-erase pair comes from the NoteConstants preference file. The stylus and
        // auto-shape flags below come from LAST_NOTE_INFO instead.
        val sp = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val pressureErase = sp.getBoolean(SETTINGS_PRESSURE_ERASE, false)
        // 0.45 is used when no threshold was stored; handleSettingsIntent uses the same default.
        val pressureEraseThreshold = sp.getFloat(SETTINGS_PRESSURE_ERASE_THRESHOLD, 0.45f)
        mUserData!!.isPressureErase = pressureErase
        mUserData!!.pressureEraseThreshold = pressureEraseThreshold

        val isStylus = lastNoteInfoPref.getBoolean(SETTINGS_STYLUS, false)
        // Auto-shape defaults to on and stylus mode to off when never stored.
        val isAutoShape = lastNoteInfoPref.getBoolean(SETTINGS_AUTO_RECOGNITION, true)
        mUserData!!.isAutoShape = isAutoShape
        mUserData!!.isStylusMode = isStylus
        mUserData!!.pens = pens

        // Once the migrated data is on disk, the next start can read the JSON file. The caller
        // then removes LAST_NOTE_PATH so migration does not repeat.
        saveNoteUserDataToFile()
    }

    /**
     * handleSettingsIntent calls this after each change. It returns as soon as the save task is
     * handed to Utils.runInNewThread, before the file is written.
     */
    open fun saveNoteUserData() {
        saveNoteUserDataToFile()
    }

    /**
     * Saves the given object instead of mUserData. The task stores the reference, not a copy, so
     * edits made to data before the task runs are also written.
     */
    open fun saveNoteUserDataToFile(data: NoteUserData) {
        Utils.runInNewThread(SaveUserDataTask(data))
    }

    open fun saveNoteUserDataToFile() {
        val r = SaveUserDataTask()
        Utils.runInNewThread(r)
    }

    /**
     * Turns either its own userData or, when built with the no-argument constructor, the companion
     * mUserData into JSON at run time and writes it to mNoteUserDataFile. Locking on the class
     * object makes all instances write one at a time, so two saves never interleave in the file;
     * the one that takes the lock last decides the final content.
     */
    private class SaveUserDataTask(): Runnable {
        lateinit var userData: NoteUserData

        constructor(userData: NoteUserData): this() {
            this.userData = userData
        }

        override fun run() {
            // The path is read when the task runs, so changing mNoteUserDataFile after scheduling
            // still takes effect.
            val filePath: String = mNoteUserDataFile
            var userDataCopy: NoteUserData? = null
            synchronized(SaveUserDataTask::class.java) {
                // isInitialized tells the two constructors apart, because only the secondary one
                // sets the lateinit field.
                if (this::userData.isInitialized) {
                    userDataCopy = userData
                } else{
                    userDataCopy = mUserData
                }
                // If mUserData is null, nothing is written and the old file stays as it was.
                if (userDataCopy != null) {
                    val str = Utils.gsonToString(userDataCopy)

                    try {
                        Utils.writeToFile(str, filePath)
                    } catch (e: Exception) {
                        XLog.error("save userdata", e)
                    }
                }
            }

        }

    }

    private fun showAboutMeDialog() {
        if (aboutMeDialog != null) {
            return
        }
        val dialog = AboutMeDialog(this)
        dialog.show()
        // Clearing the field on dismiss lets the menu row open a new dialog next time.
        dialog.setOnDismissListener { aboutMeDialog = null }
        aboutMeDialog = dialog
    }

    /**
     * Builds the DNS provider for the upload configuration from at most two resolvers: the one
     * returned by the library's a() factory and one bound to a fixed address. Each is created
     * inside its own try, so one failure does not block the other. If both fail, it returns null,
     * and initImageServer passes that null on to the configuration builder.
     */
    fun buildDefaultDns(): i.f.a.c.b? {
        val resolvers: MutableList<com.qiniu.android.dns.d_2> = ArrayList(2)

        try {
            val dnsIp = com.qiniu.android.dns.j.a.a()
            resolvers.add(dnsIp)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            val ip114: com.qiniu.android.dns.d_2 = f_2(InetAddress.getByName("114.114.114.114"))
            resolvers.add(ip114)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (resolvers.isEmpty()) { return null }

        // The resolvers are passed in the order they were added.
        val dnsManager = com.qiniu.android.dns.b(
                g_2.c, resolvers.toTypedArray())
        return DnsProvider(dnsManager)
    }

    // Resolves upload hosts through the given dns manager.
    private class DnsProvider(private val dnsManager: com.qiniu.android.dns.b) : i.f.a.c.b {
        /**
         * Wraps the hostname in a Domain and converts the address array returned by the manager
         * into a list.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            return dnsManager.queryInetAdress(com.qiniu.android.dns.Domain(hostname)).toList()
        }
    }

    /**
     * Resumes a download into toFile. It compares the local file's length with
     * body.contentLength() and returns true at once if they match. Otherwise it requests the
     * remaining range from url, appends it to the file and checks the whole file against md5. body
     * is only used for its length; the bytes come from a second request. IO errors or an empty
     * response give false, but a checksum mismatch throws IllegalStateException, which the
     * IOException catch does not handle.
     */
    open fun saveWebFile(body: h0, url: String, md5: String, toFile: String): Boolean {
        val file = File(toFile)
        // The mkdirs result is ignored. If the folder cannot be made, opening the output stream
        // later throws an IOException, which leads to false.
        file.parentFile.mkdirs()
        XLog.dbg("save file to ${file.absolutePath}")

        // A partial file from an earlier run supplies the resume offset. For example, 3000 bytes
        // already present with a length of 10000 gives the header value bytes=3000-10000.
        var localFileLen: Long = if (file.exists()) file.length() else 0

        val len = body.contentLength()
        // Equal lengths count as finished without checking the checksum.
        if (len == localFileLen) {
            XLog.dbg("download done")
            return true
        }

        val requestBuilder = e0.a()
        requestBuilder.a("RANGE", "bytes=$localFileLen-$len")
        requestBuilder.o(url)
        val request = requestBuilder.b()
        // The client is created once and kept on the instance for later downloads.
        if (okHttpClient == null) {
            okHttpClient = c0.a().d()
        }

        if (okHttpClient == null) { return false }

        val call = okHttpClient!!.a(request)

        try {
            val responseBody = call.U().b()
            if (responseBody == null) { return false }
            val iss = responseBody.byteStream()
            if (iss == null) { return false }

            // Opened in append mode so the new bytes follow the existing partial content.
            val fos = FileOutputStream(file, true)
            val buf = ByteArray(8192)
            var ch = 0
            val totalLen = len
            val currentSize = localFileLen

            // Progress is a whole percent of the full length, counting bytes already on disk. For
            // example, 3000*100/10000 starts the log at 30.
            var progress = currentSize * 100 / totalLen
            var lastProgress = progress
            XLog.dbg("download %d%%, %d/%d", progress, currentSize, totalLen)
            val format = String.format("download %d%%", progress)
            XLog.dbg(format)
            while (iss.read(buf).also { ch = it } != -1) {
                fos.write(buf, 0, ch)
                localFileLen += ch

                progress = localFileLen * 100 / totalLen
                // Logs only when the whole percent changes, not once per buffer.
                if (lastProgress != progress) {
                    XLog.dbg("download %d%%, %d/%d", progress, localFileLen, totalLen)
                    lastProgress = progress
                }
            }
            fos.flush()
            XLog.dbg("write done = $localFileLen")
            fos.close()
            iss.close()

            // The checksum covers the whole file, including bytes from earlier runs, so a damaged
            // partial prefix also fails the check.
            val savedFileMd5 = Utils.getFileMD5(file)
            XLog.dbg("File md5: $savedFileMd5")
            XLog.dbg("serv md5: $md5")
            if (savedFileMd5 == null || savedFileMd5 != md5) {
                // the downloaded file does not match the md5 from the server.
                throw IllegalStateException("download file error. (%d, %d)".format(file.length(), len))
            }

            XLog.dbg("file good")
        } catch (e: IOException) {
            XLog.error("save web file", e)
            return false
        }

        return true
    }

    /**
     * Fills the companion mUserData at startup. If the LAST_NOTE_PATH preference exists,
     * loadOldUserData migrates the settings and the key is then removed. Otherwise the JSON file
     * is parsed, with a fallback to an empty NoteUserData holding a fresh note path, and the pen
     * list is padded to three entries. Finally the capture notification is posted if enabled. It
     * must run before any member that dereferences mUserData with !!.
     */
    fun initNoteUserData() {
        mUserData = NoteUserData()
        var jsonUserData: String?

        try {
            jsonUserData = Utils.readFromFile(mNoteUserDataFile)
        } catch (e: Exception) {
            XLog.error("get user data", e)
            jsonUserData = ""
        }

        val noteInfoPref = getSharedPreferences(LAST_NOTE_INFO, Context.MODE_PRIVATE)
        if (noteInfoPref.getString(NoteBaseActivity.LAST_NOTE_PATH, null) != null) {
            loadOldUserData()
            val editor = noteInfoPref.edit()
            editor.remove(NoteBaseActivity.LAST_NOTE_PATH)
            // commit writes synchronously, so the key is gone before anything else reads it.
            editor.commit()
        } else {
            try {
                val userData: NoteUserData? = Utils.stringToGson(jsonUserData, NoteUserData::class.java) as? NoteUserData
                if (userData != null) {
                    mUserData = userData
                } else {
                    mUserData!!.setPath(generalNewNotePath())
                }
            } catch (e: Exception) {
                mUserData!!.setPath(generalNewNotePath())
            }

            // The list is changed in place, so the padding below lands directly in mUserData.
            val pens: MutableList<NoteUserData.Pen> = mUserData!!.pens
            var len = pens.size

            val defaultPenColors = intArrayOf(
                    resources.getColor(R.color.color15),
                    resources.getColor(R.color.color4),
                    resources.getColor(R.color.color9))
            val defaultHightlightColor = intArrayOf(-5317, -43230, -14575885)
            val defaultPenSize = floatArrayOf(NoteConstants.PEN_SMALL,
                    NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
            var colorSet: IntArray
            // Pads the list up to three pens, using each slot index as the PenType. For example, a
            // stored list of one pen gains slot 1 with the highlight colors and slot 2 with the
            // default pen colors, both with the default widths.
            if (len < 3) {
                while (len <= 2) {
                    val pen = NoteUserData.Pen()
                    pen.setType(PanelManager.PenType.get(len))
                    for (i in 0..2) {
                        colorSet = if (len == 1) defaultHightlightColor else defaultPenColors
                        pen.setColors(colorSet)
                        pen.setWidths(defaultPenSize)
                    }
                    pens.add(pen)
                    ++len
                }
            }
        }

        // Posts the capture notification whenever the saved setting is on, whichever branch filled
        // mUserData.
        if (mUserData!!.isCaptureNotification()) {
            showCaptureNotification()
        }
    }

    /**
     * Inflates the side menu into the left_menu_content container on the first call and attaches a
     * drawer listener. Every call rebinds the click handler of each row, so calling it again
     * replaces the listeners rather than adding more. isTV hides the video meeting row. The
     * activity's layout must contain both the container and the drawer, and most handlers assume
     * mUserData is set.
     */
    protected fun initLeftMenuView(isTV: Boolean = false) {
        if (leftMenulayout == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            leftMenulayout = inflater.inflate(R.layout.side_menu, null) as ViewGroup
            val container: FrameLayout = findViewById<View>(R.id.left_menu_content) as FrameLayout
            container.addView(leftMenulayout)
            // The label and the drawer are looked up only on the first call; later calls reuse
            // them.
            tvUserName = leftMenulayout!!.findViewById<View>(R.id.user_name) as TextView

            drawerLayout = findViewById<View>(com.britefen.cloudboard.R.id.drawerLayout) as DrawerLayout
            // locked closed
            drawerLayout!!.setDrawerLockMode(1)

            // Each time the drawer opens, the header is refreshed and the menu is brought in front
            // of the content. A layout request follows so the new child order is applied.
            drawerLayout!!.a(object: DrawerLayout.d_2 {
                override fun onDrawerSlide(view: View, v: Float) { }
                override fun onDrawerStateChanged(i: Int) { }
                override fun onDrawerOpened(view: View) {
                    updateUserName()
                    drawerLayout!!.bringChildToFront(view)
                    drawerLayout!!.requestLayout()
                }
                override fun onDrawerClosed(view: View) { }
            })
        }

        // Opens user settings when the active panel manager reports a login, and the login screen
        // otherwise. With no active panel manager the tap does nothing.
        leftMenulayout!!.findViewById<View>(R.id.user_info).setOnClickListener {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null) {
                val loggedIn = panelManager.panelUserManager != null && panelManager.panelUserManager.isLogin
                if (loggedIn) {
                    val intent = Intent()
                    intent.setComponent(ComponentName(this@NoteBaseActivity, UserInfoSettingActivity::class.java))
                    startActivity(intent)
                } else {
                    val intent = Intent()
                    intent.setComponent(ComponentName(this@NoteBaseActivity, MobileLoginActivity::class.java))
                    startActivity(intent)
                }

                startActivityTransition()
            }
        }

        // Shows a hint bubble next to the tapped row; the real action happens when the bubble is
        // dismissed. A logged-in non-VIP user goes to the pay screen and a logged-out user to
        // login. A VIP user, or a missing manager at dismiss time, returns without navigating.
        leftMenulayout!!.findViewById<View>(R.id.vip_layout).setOnClickListener { v ->
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null) {
                val bubbleTextView = TextView(this)
                bubbleTextView.setTextColor(Color.BLACK)
                bubbleTextView.setText(R.string.pro_version_hint)

                val bubbleDialog = BubbleDialog(this)
                        .setBubbleContentView(bubbleTextView)
                        .setClickedView(v)
                        .setPosition(BubbleDialog.e_2.RIGHT)
                bubbleDialog.show()
                bubbleDialog.setOnDismissListener {
                    val loggedIn = panelManager.panelUserManager != null && panelManager.panelUserManager.isLogin
                    if (loggedIn) {
                        // The active manager is fetched again at dismiss time, since it may no
                        // longer be the one captured when the bubble opened.
                        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
                        if (activatedPanelManager == null || activatedPanelManager.isVipUser) {
                            return@setOnDismissListener
                        }
                        try {
                            val intent = Intent()
                            intent.setComponent(ComponentName(this@NoteBaseActivity, MobilePayProActivity::class.java))
                            startActivity(intent)
                        } catch (e: Exception) {
                            showToast(resources.getString(R.string.failed) + ". " + e.javaClass.toString())
                        }
                    } else {
                        try {
                            val intent = Intent()
                            intent.setComponent(ComponentName(this@NoteBaseActivity, MobileLoginActivity::class.java))
                            startActivity(intent)
                        } catch (e: Exception) {
                            showToast(resources.getString(R.string.failed) + ". " + e.javaClass.toString())
                        }

                    }

                    // Runs after either start attempt, even when it failed and a toast was shown.
                    // Only the VIP early return skips it.
                    startActivityTransition()
                }
            }
        }

        leftMenulayout!!.findViewById<View>(R.id.open_note_layout).setOnClickListener {
            drawerLayout!!.f()
            startNoteManagerActivity()
        }

        leftMenulayout!!.findViewById<View>(R.id.settings_layout).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(this@NoteBaseActivity, SettingsActivity::class.java)
            // SettingsActivity receives a JSON copy, so its edits never touch mUserData directly;
            // handleSettingsIntent is where changes are applied here.
            intent.putExtra("data",  Utils.gsonToString(mUserData))
            startActivity(intent)
            startActivityTransition()
        }

        leftMenulayout!!.findViewById<View>(R.id.about_note_layout).setOnClickListener { showAboutMeDialog() }

        leftMenulayout!!.findViewById<View>(R.id.version_upgrade_layout).setOnClickListener {
            val intent = Intent(this@NoteBaseActivity, MobileProDetailActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        }

        // On TV the row is hidden, but its click handler is still set below.
        if (isTV) {
            leftMenulayout!!.findViewById<View>(R.id.video_meeting_layout).hide()
        }
        leftMenulayout!!.findViewById<View>(R.id.video_meeting_layout).setOnClickListener {
            drawerLayout!!.f()
            startActivityForResult(Intent(this@NoteBaseActivity, MeetingDetailsActivity::class.java), 10, null)
            startActivityTransition()
        }

        leftMenulayout!!.findViewById<View>(R.id.rating_layout).setOnClickListener { launchMarket(this@NoteBaseActivity) }

        leftMenulayout!!.findViewById<View>(R.id.network_disk_sync_layout).setOnClickListener {
            drawerLayout!!.f()
            startActivity(Intent(this@NoteBaseActivity, CloudSyncSettingsActivity::class.java))
            startActivityTransition()
        }

        initExitDialog()
    }

    /**
     * Returns false when there is no window yet, and true only when FLAG_FULLSCREEN is among the
     * window flags.
     */
    fun isFullScreen(): Boolean {
        if (window == null) {
            return false
        }
        val attrs = window.attributes
        return (attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
    }

    fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * initImageServer is handed to Utils.runInNewThread with an argument of 200 instead of running
     * inline, so the upload fields stay null until it has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.runInNewThread(200, object : j.a.p.c<Any> {
            @Throws(Exception::class)
            override fun accept(o: Any) {
                initImageServer()
            }
        })
    }

    /**
     * Returns false before the drawer is looked up; otherwise it returns what the drawer's A call
     * gives for the start edge.
     */
    fun isSideMenuOpen(): Boolean {
        return drawerLayout != null && drawerLayout!!.A(Gravity.START)
    }

    /**
     * Returns true only when the A check passed and f() was called. It returns false otherwise,
     * including before initLeftMenuView has run.
     */
    fun closeSideMenu(): Boolean {
        if (drawerLayout != null && drawerLayout!!.A(Gravity.START)) {
            drawerLayout!!.f()
            return true
        }
        return false
    }

    /**
     * Does nothing before the drawer is looked up.
     */
    fun showSideMenu() {
        drawerLayout?.H(Gravity.START)
    }

    /**
     * Builds a path for a new untitled note in the notes folder. If that name already exists, a
     * timestamp suffix is added before the .ncc extension. Because k and m are not zero-padded, a
     * time of 9:05:07 adds 9507 after the date digits.
     */
    fun generalNewNotePath(usePinYin: Boolean = false): String {
        val noname = resources.getString(R.string.no_title_note)
        var value = PanelManager.SD_DIR + "/" + PanelManager.NOTE_FILE_DIR + noname + ".ncc"
        val file = File(value)
        if (file.exists()) {
            val date = Date(System.currentTimeMillis())
            val dateFormat = SimpleDateFormat("yyyyMMddkmms")
            value = file.parent + "/" + noname + "_" + dateFormat.format(date) + ".ncc"
        }
        return value
    }

    /**
     * Creates the upload auth from the keys PaintView returns. It then builds an upload manager
     * whose configuration receives 262144 (1024*256), 524288 (1024*512), 10, 60 and the possibly
     * null provider from buildDefaultDns.
     */
    fun initImageServer() {
        mAuth = i.f.c.a.d(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey())
        val builder = i.f.a.d.a.b()
        builder.n(1024 * 256)
        builder.q(1024 * 512)
        builder.o(10)
        builder.r(60)
        builder.p(buildDefaultDns())
        val configuration: i.f.a.d.a = builder.m()
        mUploadManager = i_2(configuration)
    }

    /**
     * Returns null until initImageServer has run; getUploadAuth below behaves the same way.
     */
    fun getUploadManager(): i_2? {
        return mUploadManager
    }

    fun getUploadAuth(): i.f.c.a? {
        return mAuth
    }

    /**
     * Opens the bookshelf and passes isLaunchBookshelf as the main extra. It uses the out
     * transition when the bookshelf is the launch screen and the start transition otherwise.
     */
    fun startNoteManagerActivity() {
        val intent = Intent()
        intent.component = ComponentName(this@NoteBaseActivity, BookshelfActivity::class.java)
        val launchFileManager = mUserData!!.isLaunchBookshelf
        intent.putExtra("main", launchFileManager)
        startActivity(intent)
        if (launchFileManager) {
            outActivityTransition()
        } else {
            startActivityTransition()
        }
    }

    /**
     * On about half of its calls, checks whether the APK at TMP_APK has a higher version code than
     * SOURCE_CODE_VERSION and, if so, posts the install notification. If the first read is not
     * newer, it reads again through Utils.runInNewThread with 5000 and clears checkingVersion
     * afterwards.
     */
    fun checkNewVersion() {
        val rand = Random(System.currentTimeMillis())
        // An odd random int passes and an even one stops the check. For example, -7 % 2 is -1,
        // whose abs is 1, so the check proceeds; 4 % 2 is 0, so it returns.
        val rn = Math.abs(rand.nextInt() % 2)
        XLog.dbg("check: $checkingVersion, $rn")
        if (checkingVersion) { return }
        if (rn != 1) { return }

        val serviceApk = BaseActivity.TMP_APK
        // getVersionNameFromApk returns -1 for a missing or foreign APK, so that case never counts
        // as newer.
        val versionCode = getVersionNameFromApk(this, serviceApk)
        checkingVersion = true
        if (versionCode > SOURCE_CODE_VERSION) {
            sendUpgradeMSG()
        } else {
            Utils.runInNewThread(5000, c<Any> {
                try {
                    if (getVersionNameFromApk(this, BaseActivity.TMP_APK) > SOURCE_CODE_VERSION) {
                        runOnUiThread { sendUpgradeMSG() }
                    }
                } finally {
                    checkingVersion = false
                }
            })
        }
    }

    fun checkHwModel() {
        XLog.dbg("check model")
    }

    /**
     * Posts the capture notification under captureNotificationId, replacing any earlier one with
     * that id; cancelCaptureNotification removes the same id.
     */
    fun showCaptureNotification() {
        val notifMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifMgr.notify(captureNotificationId, getNotification(notifMgr))
    }

    fun cancelCaptureNotification() {
        val notifMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifMgr.cancel(captureNotificationId)
    }

    /**
     * Builds the capture notification; tapping it sends a broadcast to NotificationReceiver, with
     * captureNotificationId as the request code. On API 26 and later it first registers the
     * capture channel and passes the channel description to h(). Registering an existing channel
     * again is allowed by the platform. On older versions the channel id is ignored and the
     * capture_note text goes to g() instead.
     */
    fun getNotification(manager: NotificationManager): Notification {
        val intent = Intent(this, NotificationReceiver::class.java)
        val pIntent = PendingIntent.getBroadcast(this, captureNotificationId, intent, 1 shl 27)

        var channelName: String? = null
        val notification: Notification
        var builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= 26) {
            channelName = captureNotificationChannel;
            val mChannel = NotificationChannel(channelName, resources.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.description = resources.getString(R.string.capture_note);
            manager.createNotificationChannel(mChannel);

            builder = NotificationCompat.Builder(this, channelName!!)
            builder.h(mChannel.description)
            builder.k(true)
            builder.f(pIntent)
            builder.l(R.mipmap.note_icon)
            notification = builder.a()
        } else {
            builder = NotificationCompat.Builder(this, captureNotificationChannel)
            builder.l(R.mipmap.note_icon)
            builder.k(true)
            builder.f(pIntent)
            builder.g(resources.getString(R.string.capture_note))
            notification = builder.a()
        }

        return notification
    }

    /**
     * Applies one setting change sent back from SettingsActivity. The key extra picks the setting
     * and the value extra carries its new value. Each branch updates mUserData, pushes the value
     * to every panel manager when it affects drawing, and saves through saveNoteUserData; some
     * branches save before updating the panels. A missing or unknown key matches no branch and
     * changes nothing.
     */
    fun handleSettingsIntent(intent: Intent) {
        val key = intent.getStringExtra("key")

        if (SettingsActivity.Companion.KEY_AUTOSHAPE == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isAutoShape = value
            for (panel in getPanelManagers()) {
                panel.setSupportStopShape(mUserData!!.isAutoShape)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_ERASER == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isPressureErase = value
            for (panel in getPanelManagers()) {
                panel.setEnablePressureEraser(mUserData!!.isPressureErase)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_ERASER_VALUE == key) {
            val value = intent.getFloatExtra("value", 0.45f)
            mUserData!!.pressureEraseThreshold = value
            for (panel in getPanelManagers()) {
                panel.setPressureEraserThreshold(value)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_PAGE_BUTTONS == key) {
            var value = intent.getBooleanExtra("value", true)
            mUserData!!.isShowPageButtons = value
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_LAUNCH_BOOTSHELF == key) {
            var value = intent.getBooleanExtra("value", true)
            mUserData!!.isLaunchBookshelf = value
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_DARK_MODE == key) {
            val mode = intent.getIntExtra("value", -1)
            mUserData!!.setDarkMode(mode)
            // Besides storing the mode, passes it on to androidx.appcompat.app.c.H.
            androidx.appcompat.app.c.H(mode)
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_PEN_CURVE == key) {
            val level = intent.getIntExtra("value", x1.f);
            mUserData!!.penCurveLevel = level
            for (panel in getPanelManagers()) {
                panel.setPenCurveLevel(level)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_ERASE_BACK == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isEraseBack = value
            saveNoteUserData()
            for (panel in getPanelManagers()) {
                panel.setEraseBack(value)
            }
        } else if (SettingsActivity.Companion.KEY_AUTO_SYNC_NOTE_LATEST == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isAutoSyncNoteLatest = value
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_BEYOND_THE_PAPER == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isBeyondPaper = value
            saveNoteUserData()
            // Unlike the other branches, this one updates the panels through Utils.runInNewThread
            // instead of inline.
            Utils.runInNewThread(c<Any> {
                for (panel in getPanelManagers()) {
                    panel.setBeyondPaper(value)
                }
            })
        } else if (SettingsActivity.Companion.KEY_CLICK_JUMP_LINK == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isClick4Jump = value
            for (panel in getPanelManagers()) {
                panel.setClickLinkJump(value)
            }
            XLog.dbg("click jump: $value")
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_DOUBLE_CLICK_FOR_UNDO == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isDoubleClickForUndo = value
            for (panel in getPanelManagers()) {
                panel.setDoubleClickForUndo(value)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_ADD_PAGE_AND_SET == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isAddPageAndSet = value
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_DOUBLE_CLICK_ZOOM == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isEnableDoubleClickZoom = value
            for (panel in getPanelManagers()) {
                panel.setEnableDoubleClickZoom(value)
            }
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_PEN_BUTTON_MODE == key) {
            // The int is a SmartMode ordinal. Each panel's penButtonForAuto is read from
            // mUserData.eraseMode after the setter has run, and then the mode is converted back
            // with SmartMode.valueOf.
            val mode = intent.getIntExtra("value",
                    PanelManager.SmartMode.size.ordinal);
            mUserData!!.setPenButtonEraseMode(mode);
            saveNoteUserData();
            for (panel in getPanelManagers()) {
                panel.penButtonForAuto = mUserData!!.eraseMode
                panel.setPenButtonMode(PanelManager.SmartMode.valueOf(mode));
            }
        } else if (SettingsActivity.Companion.KEY_PEN_PRESSURE_MODE == key) {
            val mode = intent.getIntExtra("value", PanelManager.SmartMode.size.ordinal);
            mUserData!!.setPenPressureEraseMode(mode);
            saveNoteUserData();
            for (panel in getPanelManagers()) {
                panel.penPressureForAuto = mUserData!!.eraseMode
                panel.setPenPressureMode(PanelManager.SmartMode.valueOf(mode));
            }
        } else if(SettingsActivity.KEY_HAND_WRITE_MODE == key) {
            val mode = intent.getIntExtra("value", PanelManager.HandWriteMode.RIGHT_HAND.ordinal)
            mUserData!!.setHandWriteMode(mode);
            saveNoteUserData()
        } else if (SettingsActivity.Companion.KEY_CAPTURE_NOTIFICATION == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isCaptureNotification = value
            if (value) {
                showCaptureNotification()
            } else {
                cancelCaptureNotification()
            }
            saveNoteUserData()
        } else if (SettingsActivity.KEY_PEN_FLOAT_MENU == key) {
            val value = intent.getBooleanExtra("value", true)
            mUserData!!.isShowPenMenu = value
            saveNoteUserData()
        } else if (SettingsActivity.KEY_CONTINOUS_PAGES == key) {
            val value = intent.getBooleanExtra("value", false)
            mUserData!!.isContinousPages = value
            saveNoteUserData()
            for (panel in getPanelManagers()) {
                // After switching the page layout, background and strokes are redrawn, and the
                // page is set to 0 and then back to the index saved before, so the final setPage
                // call always follows a page change.
                panel.setContinuousPages(value)
                panel.reDrawBackground()
                panel.reDraw()
                val page = panel.getCurrentPageIndex()
                panel.setPage(0)
                panel.setPage(page)
            }
        } else if (SettingsActivity.KEY_PANEL_SWIPE_ORIENTATION == key) {
            // whether move panel horizontally or vertically.
            val mode = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
            mUserData!!.setPanelSwipeOrientation(mode)
            saveNoteUserData()
        } else if (SettingsActivity.KEY_SWITCH_PAGE_ON_EDGE == key) {
            val value = intent.getBooleanExtra("value", true)
            // The switch-on-edge value is stored through setMoveAnyWhere, the same setter name the
            // panels use.
            mUserData!!.setMoveAnyWhere(value)
            for (panel in getPanelManagers()) {
                panel.setMoveAnyWhere(value)
            }
            saveNoteUserData()
        }
    }

    /**
     * Imports notePath into noteDir while the panel manager is marked busy; the finally block
     * clears the flag on every path. A note path is copied with copyNotes, and its result is
     * returned. Any other file is unpacked into a new folder named after the file, and the first
     * element of the list u.I returns for that folder is returned, or null. Exceptions are logged
     * and give null.
     */
    fun importNotePackage(panelManager: PanelManager, notePath: String, noteDir: String): String? {
        try {
            panelManager.setBusy(true)
            if (PanelManager.isNotePath(notePath)) {
                val copiedPath = panelManager.copyNotes(notePath, noteDir)
                showToast(R.string.done)
                return copiedPath
            } else {
                var destDir = noteDir
                val destName = FileUtils.getFileNameWithoutSuffix(notePath)
                destDir = noteDir + "/" + destName
                var newNoteFile = File(destDir)
                val parentFile = newNoteFile.parentFile
                // Finds a free folder name by adding a counter. For example, with book and book-2
                // already present, the import goes to book-3.
                if (parentFile.exists() || parentFile.mkdirs()) {
                    var nonceID = 2
                    while (newNoteFile.exists()) {
                        destDir = noteDir + "/" + destName + "-" + nonceID
                        newNoteFile = File(destDir)
                        ++nonceID
                    }
                    FileUtils.unpackageNotes(notePath, destDir)
                    showToast(R.string.done)
                    val list = u.I(destDir)
                    return list.firstOrNull()
                }
                return null
            }
        } catch (e: Exception) {
            XLog.error("UnZipFolder error", e)
            return null
        } finally {
            panelManager.setBusy(false)
        }
    }

    /**
     * Builds an upload key of the form what/versionName/time.html. Because k and s are not
     * zero-padded, the time part at 9:05:07 ends in 9-05-7.
     */
    fun createFeedbackQiniuKey(what: String): String {
        val date = Date(System.currentTimeMillis())
        val dateFormat = SimpleDateFormat("yyyy-MM-dd-k-mm-s")
        val fileName = dateFormat.format(date)
        val destPath = what + "/" + versionName + "/" + fileName + ".html"
        return destPath
    }

    /**
     * Posts a notification that, when tapped, opens the APK at TMP_APK with the package-archive
     * type. On API 24 and later the URI comes from FileProvider.e with the app's provider
     * authority; older versions use a plain file URI. The upgrade channel is registered on Android
     * O and later. Id 1 is also the initial captureNotificationId, and the manager replaces
     * notifications by id, so each can replace the other.
     */
    fun sendUpgradeMSG() {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"

        val data: Uri?
        if (Build.VERSION.SDK_INT >= 24) {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            data = FileProvider.e(this, "com.britefen.cloudboard.fileprovider",
                    File(TMP_APK))
            grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            data = Uri.fromFile(File(TMP_APK))
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive")

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val sender = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = resources.getString(R.string.upgrade)
            val mChannel = NotificationChannel(CHANNELID, name, NotificationManager.IMPORTANCE_DEFAULT)

            manager.createNotificationChannel(mChannel)
        }
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, CHANNELID)
        builder.h(resources.getString(R.string.message_update))
        builder.m(System.currentTimeMillis())
        builder.l(R.mipmap.note_icon)
        builder.j(BitmapFactory.decodeResource(resources,
                R.mipmap.note_icon))
        builder.e(true);
        builder.f(sender);
        val notify = builder.a()

        manager.notify(1, notify)
    }

    /**
     * Returns the archive's version code rather than a name. It returns -1 when the file cannot be
     * parsed or belongs to another package, so only a build of this app is ever compared.
     */
    fun getVersionNameFromApk(context: Context, archiveFilePath: String): Int {
        val packageManager = context.packageManager
        val packInfo = packageManager.getPackageArchiveInfo(archiveFilePath,
                PackageManager.GET_ACTIVITIES)
        XLog.dbg("packInfo =  $packInfo")
        if (null != packInfo) {
            XLog.dbg("name: " + packInfo.packageName + ",  " + context.packageName)
            XLog.dbg("version : " + packInfo.versionCode + ", " + SOURCE_CODE_VERSION)
        }
        return if (packInfo != null && packInfo.packageName == context.packageName) packInfo.versionCode else -1
    }

    /**
     * On the UI thread, shows the shared loading dialog unless the activity is finishing or
     * destroyed, or the dialog is already showing. It then schedules dismissLoading with
     * loadingStopLatency, which defaults to 100000. Every call schedules its own dismissal, so a
     * timer from an earlier call also closes a dialog shown by a later one.
     */
    fun showLoading(loadingStopLatency: Int = 100000) {
        try {
            Utils.runInUIThread(c<Any> {
                requestShowLoading = true
                if (!isFinishing && !isDestroyed && !loading.isShowing) {
                    loading.show()
                }
                // dismiss automatically once the latency has passed
                Utils.runInNewThread(loadingStopLatency, c<Any> { dismissLoading() })
            })
        } catch (e: Exception) {
            XLog.dbg("show loading exception")
        }
    }

    /**
     * On the UI thread, clears requestShowLoading, hides the dialog if it is showing and the
     * activity is alive, and disposes mLoadingDisposable. With nothing showing, it only resets the
     * two fields.
     */
    fun dismissLoading() {
        try {
            Utils.runInUIThread(object : j.a.p.c<Any> {
                @Throws(Exception::class)
                override fun accept(o: Any) {
                    if (requestShowLoading) { requestShowLoading = false }
                    val loading = loading
                    if (loading.isShowing() && !isFinishing() && !isDestroyed()) {
                        loading.dismiss()
                    }
                    if (mLoadingDisposable != null && !mLoadingDisposable!!.b()) {
                        mLoadingDisposable!!.dispose();
                    }
                    mLoadingDisposable = null
                }
            })
        } catch (e: Exception) {
            XLog.dbg("loading dialog exception")
        }
    }

    /**
     * Opens MobileFileSelectActivity for a result, passing a select_items value of 32.
     * showRefindPdfSelector differs only in its request code, ACTIVITY_RESULT_FIND_PDF, which is
     * all that tells the two results apart.
     */
    fun showImportPdfSelector() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this@NoteBaseActivity, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32);
            startActivityForResult(intent, ACTIVITY_RESULT_PDF);
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e));
        }
    }

    fun showRefindPdfSelector() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this@NoteBaseActivity, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32);
            startActivityForResult(intent, ACTIVITY_RESULT_FIND_PDF);
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e));
        }
    }

    /**
     * Refreshes the side menu header while the drawer is open: the user's name, or a login prompt
     * when logged out. The pro and trial rows show only for a single-version, non-VIP manager. The
     * trial text is filled from y1.c0(this) while pro features can be used, and shows an expired
     * message otherwise. It returns early when the menu is closed or not inflated, or when there
     * is no active panel manager.
     */
    protected fun updateUserName() {
        if (!isSideMenuOpen()) {
            return
        }
        val layout = leftMenulayout ?: return
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val upgradeVip = layout.findViewById<View>(R.id.vip_layout)
        val trialInfo = layout.findViewById<View>(R.id.trial_layout)
        val login = manager.panelUserManager.isLogin
        val userNameView = tvUserName
        if (userNameView != null) {
            if (login) {
                var userName: CharSequence? = manager.panelUserManager.userName
                // Falls back from the name to the mobile and then to the email. For example, an
                // empty name and a null mobile leave the email as the label.
                if (userName == null || userName.length == 0) {
                    userName = manager.panelUserManager.mobile
                }
                if (userName == null || userName.length == 0) {
                    userName = manager.panelUserManager.email
                }
                userNameView.text = userName
            } else {
                userNameView.text = resources.getString(R.string.login_or_register)
            }
        }
        if (manager.isSingleVersion() && !manager.isVipUser()) {
            upgradeVip.show()
            trialInfo.show()
            // By this point both rows are already shown; if the layout lacks the trial text view,
            // it returns without setting any text.
            val trialText = layout.findViewById<TextView>(R.id.trial_textview) ?: return
            if (manager.canUseProFeature()) {
                val hint = resources.getString(R.string.trial_hint)
                trialText.text = String.format(hint, y1.c0(this))
            } else {
                trialText.setText(R.string.trial_expired)
            }
        } else {
            upgradeVip.hide()
            trialInfo.hide()
        }
    }

    /**
     * Holds the static state and helpers shared by the note screens: preference file names and
     * keys, the settings file path, the current NoteUserData, a lazily read history, and dialog,
     * share and permission helpers.
     */
    companion object {
        const val PERMISSION_CODE: Int = 0x16
        /**
         * Preference file and key for the last opened note. initNoteUserData takes the key's
         * presence as the signal to migrate old settings, then deletes the key.
         */
        const val LAST_NOTE_INFO = "lastNoteInfo"
        const val LAST_NOTE_PATH = "lastNotePath"
        /**
         * Preference file and keys for the older per-pen storage, read only by loadOldUserData.
         * Each pen has three color slots and three size slots, VIEW1 to VIEW3.
         */
        private const val PEN_INFO = "penInfo"
        private const val PEN_COLOR_VIEW1 = "penColorView1"
        private const val PEN_COLOR_VIEW2 = "penColorView2"
        private const val PEN_COLOR_VIEW3 = "penColorView3"
        private const val PEN_SIZE_VIEW1 = "penSizeView1"
        private const val PEN_SIZE_VIEW2 = "penSizeView2"
        private const val PEN_SIZE_VIEW3 = "penSizeView3"

        private const val BRUSH_SIZE_VIEW1 = "brushSizeView1"
        private const val BRUSH_SIZE_VIEW2 = "brushSizeView2"
        private const val BRUSH_SIZE_VIEW3 = "brushSizeView3"

        private const val NITE_WRITER_PEN_COLOR_VIEW1 = "niteWriterPenColorView1"
        private const val NITE_WRITER_PEN_COLOR_VIEW2 = "niteWriterPenColorView2"
        private const val NITE_WRITER_PEN_COLOR_VIEW3 = "niteWriterPenColorView3"
        private const val NITE_WRITER_PEN_SIZE_VIEW1 = "niteWriterPenSizeView1"
        private const val NITE_WRITER_PEN_SIZE_VIEW2 = "niteWriterPenSizeView2"
        private const val NITE_WRITER_PEN_SIZE_VIEW3 = "niteWriterPenSizeView3"

        private const val BRUSH_COLOR_VIEW1 = "brushColorView1"
        private const val BRUSH_COLOR_VIEW2 = "brushColorView2"
        private const val BRUSH_COLOR_VIEW3 = "brushColorView3"

        /**
         * loadOldUserData reads the pressure pair from the NoteConstants preference file, and the
         * stylus and auto-recognition keys below from LAST_NOTE_INFO.
         */
        const val SETTINGS_PRESSURE_ERASE = "pressure_erase"

        const val SETTINGS_PRESSURE_ERASE_THRESHOLD = "pressure_erase_threshold"

        const val SETTINGS_GUIDE_SHOW_PEN_COLOR = "guide_show_pen_color"

        const val SETTINGS_GUIDE_LOGIN_WECHAT = "guide_login_wechat"

        const val SETTINGS_GUIDE_LONG_PRESSED_FOR_DELETE_COLOR = "guide_long_delete_color"

        const val SETTINGS_GUIDE_SYNC_LOCATION = "guide_sync_location"

        const val SETTINGS_GUIDE_DRAG_PAGE_LIST = "guide_drag_page_list"

        const val SETTINGS_GUIDE_EDIT_TEXT = "guide_edit_text"

        const val SETTINGS_GUIDE_DRAG_FOR_SPLIT_NOTE = "guide_drag_for_split_note"

        const val SETTINGS_GUIDE_ADD_PAGE = "guide_add_page2"

        const val SETTINGS_STYLUS = "stylus"

        const val SETTINGS_AUTO_RECOGNITION = "auto_recognition"

        /**
         * Mutable path of the JSON settings file. SaveUserDataTask reads it when it writes.
         */
        var mNoteUserDataFile: String = PanelManager.NOTE_DIR + "user.json"
        /**
         * A single XService created with the companion object. Its client string is built from a
         * fixed app tag, the SDK level and the device model.
         */
        val mService: XService = XServiceImpl.getXService(
                "Note/1.0.2.5b8dbecd.47f6dad0 Android/"
                        + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| pad")
        private const val CHANNELID = "upgrade"
        const val ACTIVITY_RESULT_PDF = 0x101;
        const val ACTIVITY_RESULT_FIND_PDF = 0x102;
        /**
         * Version code of this build as compared by checkNewVersion. An APK at TMP_APK must be
         * higher to trigger the upgrade notification.
         */
        private const val SOURCE_CODE_VERSION = 3809

        // Filter to not allow certain char..
        val fileNameFilter2: InputFilter = object : InputFilter {
            // Rejects the whole inserted text if any character is one that Utils.isFilterChar
            // flags, by returning an empty replacement. A null result keeps the input as typed,
            // per the InputFilter contract. For example, pasting a name that contains one flagged
            // character inserts nothing.
            override fun filter(source: CharSequence, start: Int, end: Int,
                                dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                var result: CharSequence? = null
                for (i in start until end) {
                    if (Utils.isFilterChar(source[i])) {
                        result = ""
                        break
                    }
                }
                return result
            }
        }

        /**
         * Backing field for historyNote; setting it to null makes the next read load the file
         * again.
         */
        var _historyNote: HistoryNote? = null
        /**
         * Current settings shared by every activity; null until initNoteUserData runs.
         */
        var mUserData: NoteUserData? = null

        var fileNameInputFilters: Array<InputFilter> = arrayOf(fileNameFilter2)

        var activityStatus = 0

        var permitForFilePermission = false

        /**
         * Read from file on first access and cached in the companion, so later reads return the
         * same object.
         */
        val historyNote: HistoryNote
            get() {
                if (_historyNote == null) {
                    _historyNote = HistoryNote.readFromFile()
                }
                return _historyNote!!
            }

        /**
         * Colors an SvgView pen icon. Every path's stroke uses the pen color, or text_color when
         * that color is close to the dialog background, so the outline stays visible. Paths named
         * path are filled with the pen color, paths named active take the app color for both fill
         * and stroke, and all others are filled with the background color.
         */
        fun activedPenView(resources: Resources, view: SvgView, color: Int) {
            val paths = view.findAllRichPaths()
            val backgroundColor = resources.getColor(R.color.dialog_background_color)
            val appColor = resources.getColor(R.color.app_color)
            val strokeColor = if (!Utils.HSV.nearColor(color, backgroundColor)) color else resources.getColor(R.color.text_color)
            for (path in paths) {
                path.setStrokeColor(strokeColor)
                if ("path" == path.name) {
                    path.setFillColor(color)
                } else if ("active" == path.name) {
                    path.setFillColor(appColor)
                    path.setStrokeColor(appColor)
                } else {
                    path.setFillColor(backgroundColor)
                }
            }
        }

        /**
         * Compares the result of androidx.core.content.b.a for READ_EXTERNAL_STORAGE with
         * PERMISSION_GRANTED.
         */
        fun checkReadFilePermission(context: Context): Boolean {
            return androidx.core.content.b.a(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        }

        fun getMimeType(filePath: String): String {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(filePath)
                val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                if (mimeType != null) {
                    return mimeType
                }
            } catch (e: RuntimeException) {
            }
            return "*/*"
        }

        /**
         * Opens this package's store listing as a new task. If no app handles the intent, the
         * start fails and a no_app_store toast is shown instead.
         */
        fun launchMarket(context: Context) {
            try {
                val uri = Uri.parse("market://details?id=" + context.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                BaseActivity.showToast(context, R.string.no_app_store)
            }
        }

        /**
         * Packs the files into one archive under TEMP_DIR and offers it through
         * startActivityExcludingOwnApp. For a single note path, the archive takes the name from
         * u.r if that returns info, and the file name otherwise. Several files use the first
         * file's parent folder name. It returns false for an empty list, throws
         * IllegalStateException when a2.c.g reports failure, and passes on any
         * ActivityNotFoundException.
         */
        fun shareFile(context: Context, files: List<String>): Boolean {
            if (files.isEmpty()) {
                return false
            }
            val intent = if (files.size == 1) {
                Intent(Intent.ACTION_SEND)
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE)
            }
            val filePath = files.firstOrNull() ?: return false
            val name: String
            if (files.size == 1) {
                var noteName = ""
                var found = false
                if (PanelManager.isNotePath(filePath)) {
                    val info: NoteInfo? = u.r(filePath)
                    if (info != null) {
                        noteName = info.name
                        found = true
                    }
                }
                if (!found) {
                    noteName = FileUtils.getFileNameWithoutSuffix(filePath)
                }
                name = noteName
            } else {
                XLog.dbg("parentFile: $filePath")
                name = File(filePath).parentFile.name
            }
            // For example, several files inside a folder named Math produce Math.np in TEMP_DIR.
            val tempNote = PanelManager.TEMP_DIR + "/" + name + ".np"
            XLog.dbg("tempNote: $tempNote")
            if (!a2.c.g(files, tempNote)) {
                throw IllegalStateException("package note error")
            }
            val uri: Uri
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.e(context, "com.britefen.cloudboard.fileprovider", File(tempNote))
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
            // This assignment replaces any earlier flags, leaving read permission as the only one.
            // startActivityExcludingOwnApp adds NEW_TASK when it starts this intent directly.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, intent,
                    context.resources.getString(R.string.share))
            return true
        }

        /**
         * Shows a non-cancelable dialog with a WebView. It loads the remote privacy page when
         * showPolicy is true and the device is online, and the bundled asset page otherwise. When
         * showPolicy is false, the title switches to the permission text and the permission view
         * is shown. A load error on the remote page reloads the bundled one, and the URL check
         * stops further reloads.
         */
        fun showPrivacyPolicy(context: Activity, unused1: Int, unused2: Int, showPolicy: Boolean = true) {
            val view = LayoutInflater.from(context).inflate(R.layout.privacy_policy_dialog, null)
            val res = context.resources
            val titleView = view.findViewById<TextView>(R.id.title)
            var title = res.getString(R.string.app_name) + " " + res.getString(R.string.privacy_policy)
            if (!showPolicy) {
                title = res.getString(R.string.app_permission)
            }
            titleView.text = title
            val webView = view.findViewById<WebView>(R.id.webview)
            val dialog = AlertDialog.Builder(context, R.style.XDialog).a()
            res.getDimensionPixelOffset(R.dimen.privacy_policy_height)
            res.getDimensionPixelOffset(R.dimen.privacy_policy_width)
            val permissionView = view.findViewById<View>(R.id.permission)
            if (!showPolicy) {
                permissionView.show()
            }
            // useLocal is true when the policy is asked for offline, or whenever only permissions
            // are shown. For example, showPolicy true with a network gives false, so the remote
            // page is loaded.
            val useLocal = if (showPolicy && !Utils.isNetworkConnected(context)) true else !showPolicy
            var url = "http://docs.example/board/privacy.html"
            if (useLocal) {
                url = "file:///android_asset/privacy.html"
            }
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                // An empty BitmapDrawable draws nothing, so only the inflated layout is visible.
                // setContentView after show puts that layout in place of the dialog's default
                // content.
                window.setBackgroundDrawable(BitmapDrawable())
                window.setContentView(view)
            }
            webView!!.loadUrl(url)
            webView.webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    // fall back to the bundled page
                    if (url != "file:///android_asset/privacy.html") {
                        url = "file:///android_asset/privacy.html"
                        view.loadUrl(url)
                    }
                }
            }
            val okButton = view.findViewById<Button>(R.id.ok)
            val cancelButton = view.findViewById<Button>(R.id.cancel)
            if (showPolicy) {
                cancelButton.visibility = View.GONE
            } else {
                cancelButton.visibility = View.GONE
            }
            okButton.setOnClickListener { dialog.dismiss() }
            cancelButton.setOnClickListener { dialog.dismiss() }
        }

        fun showUseHint(context: Activity, callback: ((Boolean) -> Unit)? = null) {
            val view = LayoutInflater.from(context).inflate(R.layout.use_hint_layout, null)
            val res = context.resources
            val dialog = AlertDialog.Builder(context, R.style.XDialog).a()
            val hint = res.getString(R.string.use_hint)
            val builder = SpannableStringBuilder()
            builder.append(hint)
            var firstStart = hint.indexOf("\u300a")
            var firstEnd = hint.indexOf("\u300b")
            val quoted: Boolean
            if (firstStart < 0) {
                firstStart = hint.indexOf("\"")
                firstEnd = hint.indexOf("\"", firstStart + 1)
                quoted = true
            } else {
                quoted = false
            }
            val agreementSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    showUserAgreement(context, 0, 0)
                }
            }
            // Each stop is the closing marker's index plus one, so the marker itself is included
            // in the span. For example, quotes at 5 and 12 give the span 5 to 13.
            val firstStop = firstEnd + 1
            builder.setSpan(agreementSpan, firstStart, firstStop, 0)
            val color = context.resources.getColor(R.color.app_color, null)
            builder.setSpan(ForegroundColorSpan(color), firstStart, firstStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), firstStart, firstStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(RelativeSizeSpan(1.3f), firstStart, firstStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val secondStart: Int
            val secondEnd: Int
            // The hint must contain both marked phrases. A missing marker makes indexOf return -1,
            // and setSpan rejects the negative range.
            if (!quoted) {
                secondStart = hint.indexOf("\u300a", firstStop)
                secondEnd = hint.indexOf("\u300b", firstStop)
            } else {
                secondStart = hint.indexOf("\"", firstStop)
                secondEnd = hint.indexOf("\"", secondStart + 1)
            }
            val policySpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    showPrivacyPolicy(context, 0, 0)
                }
            }
            val secondStop = secondEnd + 1
            builder.setSpan(policySpan, secondStart, secondStop, 0)
            builder.setSpan(ForegroundColorSpan(color), secondStart, secondStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), secondStart, secondStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(RelativeSizeSpan(1.3f), secondStart, secondStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val messageTextView = view.findViewById<TextView>(R.id.message)
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            messageTextView.movementMethod = LinkMovementMethod.getInstance()
            messageTextView.setText(builder, TextView.BufferType.SPANNABLE)
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setWindowAnimations(R.style.DialogShow)
                window.setContentView(view)
            }
            val cancelView = view.findViewById<View>(R.id.cancel)
            cancelView?.setOnClickListener {
                callback?.invoke(false)
                context.finish()
            }
            view.findViewById<Button>(R.id.ok).setOnClickListener {
                dialog.dismiss()
                callback?.invoke(true)
            }
        }

        /**
         * Shows the user agreement in a non-cancelable WebView dialog, starting with the remote
         * page. On a load error it falls back to the bundled asset page unless the failing URL was
         * already that page. With readOnly true, cancel is hidden and OK is relabeled confirm;
         * otherwise both buttons show. Either button only dismisses the dialog.
         */
        fun showUserAgreement(context: Context, unused1: Int, unused2: Int, readOnly: Boolean = true) {
            val view = LayoutInflater.from(context).inflate(R.layout.privacy_policy_dialog, null)
            val res = context.resources
            val titleView = view.findViewById<TextView>(R.id.title)
            val title = res.getString(R.string.app_name) + res.getString(R.string.user_agreement)
            val webView = view.findViewById<WebView>(R.id.webview)
            titleView.text = title
            val dialog = AlertDialog.Builder(context, R.style.XDialog).a()
            var url = "http://docs.example/board/board_user_agreement.html"
            webView!!.loadUrl(url)
            if (readOnly) {
                url = "file:///android_asset/board_user_agreement.html"
            }
            webView.webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    // fall back to the bundled page
                    if (failingUrl != "file:///android_asset/board_user_agreement.html") {
                        url = "file:///android_asset/board_user_agreement.html"
                        view.loadUrl(url)
                    }
                }
            }
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setContentView(view)
            }
            val okButton = view.findViewById<Button>(R.id.ok)
            val cancelButton = view.findViewById<Button>(R.id.cancel)
            if (readOnly) {
                cancelButton.visibility = View.GONE
                okButton.setText(R.string.confirm)
            } else {
                cancelButton.visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.ok).setOnClickListener { dialog.dismiss() }
            view.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        }

        /**
         * Starts intent without offering the calling activity itself. It collects every resolving
         * activity whose class name differs from context's class, each as a copy pinned to that
         * package and class. Because the filter compares class names, other activities of this app
         * can still appear. It throws ActivityNotFoundException when nothing resolves or only the
         * caller matched.
         */
        fun startActivityExcludingOwnApp(context: Context, intent: Intent, title: String?) {
            val packageManager = context.packageManager
            val targetIntents = ArrayList<Intent>()
            val packages = HashSet<String>()
            for (info in packageManager.queryIntentActivities(intent, 0)) {
                if (info.activityInfo.name != context.javaClass.name) {
                    val targetIntent = Intent(intent)
                    targetIntent.setPackage(info.activityInfo.packageName)
                    val activityInfo = info.activityInfo
                    targetIntent.setClassName(activityInfo.packageName, activityInfo.name)
                    packages.add(info.activityInfo.packageName)
                    targetIntents.add(targetIntent)
                }
            }
            val defaultInfo = packageManager.resolveActivity(intent, 0)
            if (defaultInfo == null || packages.isEmpty()) {
                throw ActivityNotFoundException()
            }
            // If the default resolution is in a collected package, the original intent starts
            // directly. For example, with two share apps A and B and a default in A, it goes
            // straight to A. If the default is in an uncollected package, a chooser opens with A
            // as its target and B as an initial intent.
            if (packages.contains(defaultInfo.activityInfo.packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // removeAt(0) takes the first copy out of the list so it does not appear twice in
                // the chooser.
                val intentChooser = Intent.createChooser(targetIntents.removeAt(0), title)
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toTypedArray<Parcelable>())
                intentChooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intentChooser)
            }
        }
    }

}
