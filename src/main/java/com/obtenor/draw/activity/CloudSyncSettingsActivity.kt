/*
 * This is the cloud sync settings screen, which switches between a login form and a cloud panel.
 * It lets the user sign in either to a WebDAV server or through HuaweiDriveStorage. On open, a
 * background thread checks the installed sync manager, or rebuilds one from the saved mUserData,
 * and shows whichever layout matches the result. A successful login by either route does three
 * things: it installs the manager globally through PanelManager.setNetSyncManager, saves the
 * credentials with saveNoteUserDataToFile, and pushes all notes with syncAllNotes. Network work
 * runs through Utils.runInNewThread, and every view change is posted back with
 * Utils.runInUIThread.
 */
package com.obtenor.draw.activity

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import app.cloud.HuaweiDriveStorage
import app.cloud.WebDavStorage
import app.cloud.WebDavStorage.Presets.ServerInfo as WebServerInfo

/**
 * 同步设置界面
 */
class CloudSyncSettingsActivity : NoteBaseActivity() {
    /**
     * The first request code is the one handed to HuaweiDriveStorage.startSignIn by the
     * checkHuawei click. onActivityResult matches it to run the full first-time login branch.
     */
    companion object {
        val REQUEST_CODE_HUAWEI_LOGIN = 123
    }

    /**
     * This is assigned in onCreate with this activity attached. onActivityResult ignores every
     * result while it is null, and its first branch logs in with this same instance.
     */
    var huawei: HuaweiDriveStorage? = null

    /**
     * The swap is posted to the UI thread so the background login threads can call this method
     * directly. It hides the login form and shows the cloud panel.
     */
    private fun hideLoginView() {
        Utils.runInUIThread {
            findViewById<RelativeLayout>(R.id.login_info).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cloud_layout).visibility = View.VISIBLE
        }
    }

    /**
     * Two request codes are handled. REQUEST_CODE_HUAWEI_LOGIN performs a full login with a new
     * access token and union id. Code 1902 only refreshes the token of a HuaweiDriveStorage that
     * PanelManager already holds. Both paths then save the credentials, attach the context and
     * activity, reinstall the manager, and sync every existing note.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        XLog.dbg("result: " + requestCode + ", " + resultCode + " ")

        huawei?.also { netSyncManager ->
            if (requestCode == REQUEST_CODE_HUAWEI_LOGIN) {
                // The loading spinner shown by the checkHuawei click is closed first, so it
                // disappears on success and on failure alike.
                dismissLoading()

                // 华为登录后返回处理
                val authParams = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                XLog.dbg("huawei: " + authParams.isSuccessful)

                if (authParams.isSuccessful) {
                    // The login call runs off the UI thread. A status of 0 means success, and any
                    // other status only shows the failure toast.
                    Utils.runInNewThread {
                        val account = authParams.result
                        netSyncManager.accessToken = account.accessToken
                        netSyncManager.unionId = account.unionId
                        val status = netSyncManager.login(applicationContext)

                        if (0 == status) {
                            hideLoginView();

                            XLog.dbg("login ok")
                            showToast(R.string.huawei_drive_login_successful)
                            // The account is stored under the server marker "hwDrive" with an
                            // empty path, and the union id and token go into cloudUser and
                            // cloudPwd. The form prefill in onCreate skips this marker.
                            val userData = mUserData
                            if (userData != null) {
                                userData.cloudServer = "hwDrive"
                                userData.cloudPath = ""
                                userData.cloudUser = netSyncManager.unionId
                                userData.cloudPwd = netSyncManager.accessToken
                                saveNoteUserDataToFile()
                            }

                            // 初始化数据
                            netSyncManager.context = applicationContext
                            netSyncManager.activity = this@CloudSyncSettingsActivity
                            // The context and activity are assigned before setNetSyncManager makes
                            // this instance the shared sync manager.
                            PanelManager.setNetSyncManager(netSyncManager, applicationContext)

                            // 同步已有的笔记到网盘
                            try {
                                // A sync exception is only logged, so the login still counts as
                                // successful. Nothing is synced when no panel manager is active.
                                val mainPanel = BaseActivity.getActivatedPanelManager()
                                mainPanel?.syncAllNotes(syncNoteConflictHandle, true)
                            } catch (e: Exception) {
                                XLog.error("sync", e)
                            }
                        } else if (900150003 == status) {
                            showToast(R.string.huawei_drive_login_failed)
                        } else {
                            showToast(R.string.huawei_drive_login_failed)
                        }
                    }
                } else {
                    val info = resources.getString(R.string.huawei_drive_login_failed)
                    // The failure toast appends the ApiException status code in parentheses after
                    // the failure message.
                    val api = authParams.exception as ApiException
                    showToast(info + " (" + api.statusCode + ")")
                }
            } else if (requestCode == 1902) {
                // loginED is set before the installed manager is checked. Nothing further happens
                // unless PanelManager already holds a HuaweiDriveStorage.
                HuaweiDriveStorage.loginED = true
                val netSync = PanelManager.getNetSyncManager()
                if (netSync != null && netSync is HuaweiDriveStorage) {
                    val authParams = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                    XLog.dbg("huawei: " + authParams.isSuccessful)

                    if (authParams.isSuccessful) {
                        val account = authParams.result
                        val token = account.accessToken
                        // Only the token changes here, and unionId keeps its saved value. The
                        // layout switches before the credentials are saved on the background
                        // thread.
                        netSync.updateAccessToken(token)
                        hideLoginView();

                        Utils.runInNewThread {
                            val userData = mUserData
                            if (userData != null) {
                                userData.cloudServer = "hwDrive"
                                userData.cloudPwd = account.accessToken
                                saveNoteUserDataToFile()
                            }

                            // 初始化数据
                            netSync.context = applicationContext
                            netSync.activity = this@CloudSyncSettingsActivity
                            PanelManager.setNetSyncManager(netSync, applicationContext)

                            // 同步已有的笔记到网盘
                            try {
                                val mainPanel = BaseActivity.getActivatedPanelManager()
                                mainPanel?.syncAllNotes(syncNoteConflictHandle, true)
                            } catch (e: Exception) {
                                XLog.error("sync", e)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("start cloud sync activity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_sync_settings_activity)

        // ORing in 0xff000000 forces full alpha, so %x prints eight hex digits. For example,
        // 0x333333 becomes "#ff333333".
        val cStr = String.format(
            "#%x", resources.getColor(R.color.text_color) or 0xff000000.toInt()
        )
        val cStr1 = String.format(
            "#%x", resources.getColor(R.color.line_color) or 0xff000000.toInt()
        )

        // 设置帮助文档的链接
        var str = "" +
                "<font color='" + cStr + "'><a href='http://help.jianguoyun.com/?p=2064'" +
                " style='text-decoration:none; color:" + cStr1 + "'>" + resources.getString(R.string.jianguoyun_guide) + "</a>"
        // Each guide is a font-wrapped anchor parsed by Html.fromHtml. Setting LinkMovementMethod
        // is what makes the link respond to taps.
        val jianguoyunGuide: TextView? = findViewById(R.id.tv_jianguoyun_guide)
        jianguoyunGuide?.text = Html.fromHtml(str)

        jianguoyunGuide?.movementMethod = LinkMovementMethod.getInstance()

        str = "" +
                "<font color='" + cStr + "'><a href='https://app.box.com/'" +
                " style='text-decoration:none; color:" + cStr1 + "'>" + resources.getString(R.string.box_guide) + "</a>"
        val boxGuide: TextView? = findViewById(R.id.tv_box_guide)
        boxGuide?.text = Html.fromHtml(str)
        boxGuide?.movementMethod = LinkMovementMethod.getInstance()

        // powerfolder
        str = "" +
                "<font color='" + cStr + "'><a href='https://www.powerfolder.com/free-file-sync-share-solution/'" +
                " style='text-decoration:none; color:" + cStr1 + "'>" + resources.getString(R.string.box_guide) + "</a>"
        val pfGuide: TextView? = findViewById(R.id.tv_pf_guide)
        pfGuide?.text = Html.fromHtml(str)
        pfGuide?.movementMethod = LinkMovementMethod.getInstance()

        // 返回按钮
        val backView: View = findViewById(R.id.back)
        backView.setOnClickListener { finish() }

        // 登录成功后显示云同步界面
        val loginInfoLayout: ViewGroup = findViewById(R.id.login_info)
        val cloudInfoLayout: ViewGroup = findViewById(R.id.cloud_layout)
        // The cloud panel is shown at once when a sync user already exists. The background check
        // below may still switch back to the login form if the connection fails.
        if (PanelManager.hasNetSyncUser()) {
            cloudInfoLayout.visibility = View.VISIBLE
            loginInfoLayout.visibility = View.GONE
        }

        // 尝试连接一次云同步，成功后显示云同步登录后的界面
        Utils.runInNewThread {
            val mainPanel = BaseActivity.getActivatedPanelManager()
            var connected = false

            if (mainPanel != null) {
                val isLogin = PanelManager.hasNetSyncUser()
                if (isLogin) {
                    connected = PanelManager.isNetSyncConnected(this@CloudSyncSettingsActivity)
                } else {
                    // With no live sync user, a manager is rebuilt from the saved mUserData. An
                    // empty or null server leaves connected false, which shows the login form.
                    val userData = mUserData
                    val server = userData?.cloudServer
                    if (userData != null && server != null && server.isNotEmpty()) {
                        if (HuaweiDriveStorage.isHuaweiServer(server)) {
                            val netSyncManager = HuaweiDriveStorage()
                            netSyncManager.context = applicationContext
                            netSyncManager.unionId = userData.cloudUser
                            netSyncManager.accessToken = userData.cloudPwd
                            netSyncManager.activity = this@CloudSyncSettingsActivity
                            val status = netSyncManager.login(this@CloudSyncSettingsActivity)
                            XLog.dbg("hw drive: $status")

                            // A nonzero status returns from the thread early, so the layout stays
                            // as it was set on the UI thread above.
                            if (0 == status) {
                                PanelManager.setNetSyncManager(netSyncManager, applicationContext)
                            } else {
                                showToast(R.string.huawei_drive_login_failed)
                                return@runInNewThread
                            }
                        } else {
                            // Any server not recognised by isHuaweiServer is treated as WebDAV,
                            // using the fixed remote folder and the decrypted saved account and
                            // password.
                            val netSyncManager = WebDavStorage()
                            val info = WebServerInfo(userData.cloudServer, "/享做笔记5")
                            netSyncManager.webDavInfo = info

                            // 设置用户名和密码
                            val account = userData.cloudUserDecrypt
                            val password = userData.cloudPasswordDecrypt
                            netSyncManager.login(account, password)
                            // The result of login is not used here. Connectivity is judged
                            // afterwards by PanelManager.isNetSyncConnected.
                            PanelManager.setNetSyncManager(netSyncManager, applicationContext)
                        }

                        try {
                            // The connection is checked after a 100 ms pause, and an exception
                            // thrown by the sleep is ignored.
                            Thread.sleep(100)
                        } catch (e: Exception) {
                            // ignore
                        }

                        connected = PanelManager.isNetSyncConnected(this@CloudSyncSettingsActivity)
                    }
                }

                XLog.dbg("connect: $connected")
                Utils.runInUIThread {
                    if (connected) {
                        cloudInfoLayout.visibility = View.VISIBLE
                        loginInfoLayout.visibility = View.GONE
                    } else {
                        loginInfoLayout.visibility = View.VISIBLE
                        cloudInfoLayout.visibility = View.GONE
                    }
                }
            }
        }

        // 设置服务器地址
        val server: EditText? = findViewById(R.id.server)
        // 坚果云
        val checkJianguoyun: CheckBox? = findViewById(R.id.cb_jianguoyun)
        // Box
        val checkBoxNet: CheckBox? = findViewById(R.id.cb_cloud_box)
        // PowerFolder
        val checkPowerFolder: CheckBox? = findViewById(R.id.cb_cloud_powerfolder)
        // Each preset box gets a listener that holds all three boxes and the server field. Ticking
        // one preset unticks the other two and locks the server field.
        checkJianguoyun?.setOnCheckedChangeListener(
            JianguoyunCheckedListener(server, checkBoxNet, checkPowerFolder, checkJianguoyun)
        )
        checkBoxNet?.setOnCheckedChangeListener(
            CloudBoxCheckedListener(server, checkJianguoyun, checkPowerFolder, checkBoxNet)
        )
        checkPowerFolder?.setOnCheckedChangeListener(
            PowerFolderCheckedListener(server, checkJianguoyun, checkBoxNet, checkPowerFolder)
        )
        // 输入账号和密码
        val account: EditText? = findViewById(R.id.account)
        val password: EditText? = findViewById(R.id.password)
        val confirm: Button = findViewById(R.id.confirm)

        // 初始化已有的账号数据
        mUserData?.let {
            // The form is prefilled only for servers other than "hwDrive", because for that marker
            // the saved user and password hold the union id and token. An empty saved server
            // simply clears the fields.
            if (it.cloudServer != "hwDrive") {
                server!!.setText(it.cloudServer)
                account!!.setText(it.cloudUserDecrypt)
                password!!.setText(it.cloudPasswordDecrypt)
            }
        }

        // 连接按钮进度条
        val progressBar: ProgressBar? = findViewById(R.id.progress)

        // Server, account and password are checked in that order. The first empty value shows a
        // toast naming that field and ends the click.
        confirm.setOnClickListener {
            // 手动登录WebDAV服务器
            val accountStr = account!!.text.toString()
            val pwdStr = password!!.text.toString()
            var serverStr = server!!.text.toString()
            serverStr = FileUtils.removeLastSeparator(serverStr)
            // 检查输入是否为空
            if (serverStr.isEmpty()) {
                showToast(
                    resources.getString(R.string.server_address)
                            + " " + resources.getString(R.string.cannot_be_empty)
                )
                return@setOnClickListener
            }

            if (accountStr.isEmpty()) {
                showToast(
                    resources.getString(R.string.account)
                            + " " + resources.getString(R.string.cannot_be_empty)
                )
                return@setOnClickListener
            }

            if (pwdStr.isEmpty()) {
                showToast(
                    resources.getString(R.string.password)
                            + " " + resources.getString(R.string.cannot_be_empty)
                )
                return@setOnClickListener
            }

            // The spinner and the disabled button block a second tap while the attempt runs. Both
            // are restored on the UI thread whatever the result.
            progressBar!!.visibility = View.VISIBLE
            confirm.isEnabled = false

            Utils.runInNewThread {
                serverStr = FileUtils.removeLastSeparator(serverStr)
                // The new manager is tested on its own with isConnected before it replaces the
                // installed one. A failed attempt therefore leaves the current sync manager and
                // the saved data untouched.
                val info = WebServerInfo(serverStr, "/享做笔记5")
                val netSyncManager = WebDavStorage()
                netSyncManager.webDavInfo = info
                PanelManager.getNetSyncManager()
                netSyncManager.login(accountStr, pwdStr)
                try {
                    // There is a 300 ms pause before the connection check, and an exception thrown
                    // by the sleep is ignored.
                    Thread.sleep(300)
                } catch (e: Exception) {
                    // ignore
                }
                val connected = netSyncManager.isConnected(this@CloudSyncSettingsActivity)
                XLog.dbg("connect: $connected")
                // This UI update runs concurrently with the saving and syncing below. The panel
                // swap happens only on success, while the spinner and button reset every time.
                Utils.runInUIThread {
                    if (connected) {
                        cloudInfoLayout.visibility = View.VISIBLE
                        loginInfoLayout.visibility = View.GONE
                        showToast(R.string.connection_successful)
                    } else {
                        showToast(R.string.connection_failed)
                    }

                    progressBar.visibility = View.GONE
                    confirm.isEnabled = true

                    if (connected) {
                        showToast(R.string.cloud_synchronizing)
                    }
                }

                if (connected) {
                    PanelManager.setNetSyncManager(netSyncManager, applicationContext)

                    // 保存用户名和密码
                    val userData = mUserData
                    if (userData != null) {
                        // The server URL and path are taken from info. The account and password go
                        // through the encrypt setters, which also receive info, and onCreate reads
                        // them back with the decrypt getters.
                        userData.cloudServer = info.url
                        userData.cloudPath = info.path
                        userData.setCloudUserEncrypt(accountStr, info)
                        userData.setCloudPasswordEncrypt(pwdStr, info)
                        saveNoteUserDataToFile()
                    }

                    // 同步已有的笔记到网盘
                    try {
                        val mainPanel = BaseActivity.getActivatedPanelManager()
                        // Existing notes are pushed to the new server. A failure is only logged,
                        // after the success toasts have already been queued.
                        mainPanel?.syncAllNotes(syncNoteConflictHandle, true)
                    } catch (e: Exception) {
                        XLog.error("sync", e)
                    }
                }
            }
        }

        val logoutView: View = findViewById(R.id.logout)
        // The form switches back immediately. The manager is cleared, and the saved server, path,
        // user and password are emptied, only when a panel manager is active.
        logoutView.setOnClickListener {
            // 退出云同步，切换到登录界面
            loginInfoLayout.visibility = View.VISIBLE
            cloudInfoLayout.visibility = View.GONE
            BaseActivity.getActivatedPanelManager()?.also { _ ->
                PanelManager.setNetSyncManager(null, applicationContext)
                Utils.runInNewThread {
                    val userData = mUserData
                    if (userData != null) {
                        userData.cloudServer = ""
                        userData.cloudPath = ""
                        userData.cloudUser = ""
                        userData.cloudPwd = ""
                        saveNoteUserDataToFile()
                    }
                }
            }
        }

        // 初始化华为账号的“登录”按钮响应
        val netSync = HuaweiDriveStorage()
        // A fresh HuaweiDriveStorage is kept in huawei for onActivityResult. The checkHuawei click
        // shows a spinner that the result handler dismisses, then opens sign-in with
        // REQUEST_CODE_HUAWEI_LOGIN.
        huawei = netSync
        netSync.activity = this
        val checkHuawei: CheckBox = findViewById(R.id.cb_huawei_drive)
        checkHuawei.setOnClickListener {
            showLoading()
            HuaweiDriveStorage.startSignIn(this@CloudSyncSettingsActivity, REQUEST_CODE_HUAWEI_LOGIN)
        }
    }

    override fun onDestroy() {
        XLog.dbg("onDestroy cloud")
        super.onDestroy()
    }
}
