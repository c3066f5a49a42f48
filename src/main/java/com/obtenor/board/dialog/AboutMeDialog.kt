/*
 * Runs an about screen that shows the app version, checks for a newer build and opens a nested
 * feedback form. A version check goes through mService, and the reply is compared with the
 * installed versionCode on the UI thread. That comparison leads either to a one-button message or
 * to the upgrade dialog. Accepting the upgrade downloads the package, stores it with savePackage
 * and starts an install intent. Both dialogs share the host NoteBaseActivity for loading
 * indicators, toasts and the checking-version flag. FeedBackDialog collects a description, a type
 * and contact text, then builds a JSON report on a worker thread and uploads it through the
 * activity's uploadManager.
 */
package com.obtenor.board.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.obtenor.board.BaseActivity
import com.obtenor.board.DeviceInfoModel
import com.obtenor.board.R
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.savePackage
import com.obtenor.board.views.MessageDialog
import com.obtenor.board.views.UpgradeVersionDialog
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide

import j.a.j_2
import j.a.n.b
import j.a.p.c
import j.a.s.a

import java.io.File
import java.nio.charset.Charset

import n.h0

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps a nullable reference to the host activity, which supplies the loading indicator, the check
 * state and the context for installing. The dialogs it opens are held in fields so that repeated
 * taps reuse them.
 */
class AboutMeDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {
    private var activity: NoteBaseActivity? = activity
    /**
     * Built once for each about dialog with an identification string made from fixed text, the SDK
     * level and the device model. The same instance serves both the version query and the package
     * download.
     */
    val mService: XService = XServiceImpl.getXService("Note/1.0.2.5b8dbecd.47f6dad0 Android/" +
            android.os.Build.VERSION.SDK_INT + " |" + android.os.Build.MODEL + "| pad")
    /**
     * Non-null only while a feedback dialog is open; showFeedbackDialog uses it to refuse a second
     * one.
     */
    private var feedBackDialog: FeedBackDialog? = null
    /**
     * Created on the UI thread at the start of confirmUpdate and reused after that. The reply
     * handler dereferences it with !!, so it relies on that creation block having run before the
     * reply is handled.
     */
    var upgradeVersionDialog: UpgradeVersionDialog? = null


    /**
     * Asks the service for the latest version under a build flag, then decides on the UI thread
     * between showing the latest-version message and offering the upgrade.
     */
    private fun confirmUpdate() {
        Utils.runInUIThread(c<Any> {
            if (upgradeVersionDialog == null) {
                upgradeVersionDialog = UpgradeVersionDialog(context)
            }
        })

        // The flag is "pad-" plus a fixed suffix, with "free-" in front when BaseActivity.FREE is
        // set, so the two build kinds send different flags.
        val str = (if (BaseActivity.FREE) "free-" else "") + "pad-" + "5b8dbecd.47f6dad0"
        XLog.dbg("check flag = $str")
        mService.versionInfo(context.packageName, str).x(a.b()).a(object : j_2<ApkVersionInfo> {
            override fun onComplete() {}


            // Errors are only logged here: no dialog appears and the activity's check state is
            // left as it was.
            override fun onError(e: Throwable) {
                XLog.error("get version: ${e.localizedMessage}")
            }

            override fun onNext(apkVersionInfo: ApkVersionInfo) {
                Utils.runInUIThread(c<Any> {
                    XLog.dbg("version info: ${apkVersionInfo.latest}")
                    try {
                        val packageManager = context.packageManager
                        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                        // latest must be a decimal string for parseInt. For example, installed 120
                        // against latest "121" gives 120 < 121 and leads to the upgrade branch.
                        val nowVersion = Integer.parseInt(apkVersionInfo.latest)
                        XLog.dbg("current version = ${packageInfo.versionCode}")
                        // Equal values count as up to date, so only a strictly larger server value
                        // leads to the upgrade dialog.
                        if (packageInfo.versionCode >= nowVersion) {
                            //说明已经是最新版本,弹出对话框
                            XLog.dbg("It is latest")
                            val dialog = MessageDialog(context)
                            dialog.setMessage(R.string.latest_version)
                            dialog.show()
                            // The right button is hidden after show(), and the left one becomes
                            // Cancel and only closes the message.
                            dialog.rootView.findViewById<View>(R.id.button_right).visibility = View.GONE
                            dialog.setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener {
                                dialog.dismiss()
                            })
                        } else {
                            //提示升级
                            if (!upgradeVersionDialog!!.isShowing) {
                                upgradeVersionDialog!!.show()
                            }
                            upgradeVersionDialog!!.setAction(c<Any> {
                                // The value is cast to Boolean: true starts the download, and
                                // false only closes the upgrade dialog.
                                if ((it as Boolean)) {
                                    upgradeVersionDialog!!.dismiss()

                                    activity?.showLoading()

                                    // The extra Throwable callback resets the checking flag. The
                                    // observer below also resets it on completion, on error and
                                    // after onNext.
                                    mService.downloadApk(apkVersionInfo.url).q(a.b()).x(a.a()).e(c<Throwable> {
                                        activity?.setCheckingVersion(false)
                                    }).a(object : j_2<h0> {
                                        override fun onComplete() {
                                            activity?.setCheckingVersion(false)
                                        }

                                        override fun onSubscribe(d: b) {

                                        }

                                        // A failed download also closes the loading indicator,
                                        // which was opened when the upgrade was accepted.
                                        override fun onError(e: Throwable) {
                                            XLog.error("download apk:${e.localizedMessage}")
                                            activity?.setCheckingVersion(false)
                                            activity?.dismissLoading()
                                        }

                                        // savePackage receives the url and md5 from the version
                                        // reply and the target path TMP_APK. Only when it returns
                                        // true is the installer started; otherwise just the
                                        // loading indicator is closed.
                                        override fun onNext(responseBody: h0) {
                                            XLog.dbg("start download apk")
                                            //将下载的文件存起来
                                            if (savePackage(context
                                                        , responseBody
                                                        , apkVersionInfo.url
                                                        , apkVersionInfo.md5
                                                        , BaseActivity.TMP_APK)) {
                                                activity?.dismissLoading()
                                                XLog.dbg("save apk done")

                                                val toInstall = Intent()
                                                toInstall.action = Intent.ACTION_VIEW

                                                val uri: Uri
                                                // From API 24 (N) on, the uri comes from the
                                                // FileProvider call and read permission is granted
                                                // on it. Below that, Uri.fromFile gives a plain file
                                                // uri.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    val builder = StrictMode.VmPolicy.Builder()
                                                    StrictMode.setVmPolicy(builder.build())
                                                    val realFile = File(BaseActivity.TMP_APK)
                                                    uri = FileProvider.e(activity!!,
                                                            "com.britefen.cloudboard.fileprovider",
                                                            realFile)

                                                    activity!!.grantUriPermission(context.packageName, uri,
                                                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                } else {
                                                    uri = Uri.fromFile(File(BaseActivity.TMP_APK))
                                                }

                                                // The package-archive MIME type marks the data for
                                                // the system's package installer.
                                                toInstall.setDataAndType(uri, "application/vnd.android.package-archive")
                                                toInstall.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                toInstall.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                activity!!.startActivity(toInstall)

                                            } else {
                                                Utils.runInUIThread(c<Any> {
                                                    activity?.dismissLoading()
                                                })
                                            }

                                            // Runs whether or not saving succeeded, so the check
                                            // state ends with this download either way.
                                            activity?.setCheckingVersion(false)

                                        }


                                    })

                                } else {
                                    upgradeVersionDialog!!.dismiss()
                                }
                            })
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        XLog.error("check version")
                    }
                })
            }


            override fun onSubscribe(d: b) {}
        })
    }

    /**
     * 反馈弹框
     */
    private fun showFeedbackDialog() {
        // Returns early while a feedback dialog is open. The dismiss listener clears the field, so
        // the next tap can open a new one.
        if (feedBackDialog != null) {
            return
        }
        feedBackDialog = FeedBackDialog(activity!!).apply {
            show()
            setOnDismissListener { feedBackDialog = null }
        }
    }

    /**
     * Inflates the about layout, shows a fixed version string and wires each entry to its action.
     * Tapping the outer layout, the back view or the area outside the dialog dismisses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.apply {
            // Clearing these flags lets the window take focus and input-method input.
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        setContentView(R.layout.note_aboutme)
        setCanceledOnTouchOutside(true)

        val layout = findViewById<View>(R.id.note_about_layout)!!

        val version = findViewById<View>(R.id.note_version) as TextView
        val back = findViewById<View>(R.id.back)
        back?.setOnClickListener { dismiss() }
        layout.setOnClickListener { dismiss() }
        version.text = "1.0.2.5b8dbecd.47f6dad0"

        /// 点击升级版本
        findViewById<View>(R.id.check_new_version)?.setOnClickListener { confirmUpdate() }

        findViewById<View>(R.id.feedback)?.setOnClickListener{showFeedbackDialog()}
        // The policy and agreement views get twice the layout's size, read at click time after
        // layout. For example, 600x400 gives 1200x800.
        findViewById<View>(R.id.tv_privacy_policy)?.setOnClickListener{NoteBaseActivity.showPrivacyPolicy(activity!!, layout.width * 2, layout.height * 2)}
        findViewById<View>(R.id.tv_user_agreement)?.setOnClickListener{NoteBaseActivity.showUserAgreement(context, layout.width * 2, layout.height * 2)}

    }



    /**
     * A feedback form with a commit view and a success view. Confirm stays disabled until the
     * description is non-empty, and sending needs a network plus the activity's uploadAuth and
     * uploadManager.
     */
    class FeedBackDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {
        private var activity: NoteBaseActivity? = activity
        /**
         * The radio group sets this to "Problem" or "Proposal"; "Problem" also attaches the log
         * file to the report.
         */
        private var feedbackType = "Problem"
        private var mProblem: RadioButton? = null
        private var mProposal: RadioButton? = null
        private var mCommitLayout: View? = null
        private var mSuccessfulLayout: View? = null
        /**
         * A copy of the description text, refreshed on each edit and sent as the problem field.
         */
        private var problem = ""
        private var mProblemDescription: EditText? = null
        private var mContactInformation: EditText? = null

        //true: 发送成功或者失败  false: 未发送
        private var mFeedbackStatus = true

        /**
         * Finds the views and wires confirm, the radio group and the description watcher. It then
         * resets the form to an empty Problem report on the commit view.
         */
        override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)

            window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }

            setContentView(R.layout.note_feedback_layout)
            mProblem = findViewById<RadioButton>(R.id.problem)
            mProposal = findViewById<RadioButton>(R.id.proposal)
            mCommitLayout = findViewById(R.id.commit_layout)
            mSuccessfulLayout = findViewById(R.id.successful_layout)
            mContactInformation = findViewById<EditText>(R.id.contact_information)

            findViewById<View>(R.id.successful_back)?.setOnClickListener {
                mSuccessfulLayout?.hide()
                dismiss()
            }
            findViewById<View>(R.id.back)?.setOnClickListener { dismiss() }


            val mConfirm = findViewById<View>(R.id.confirm) as Button
            // Starts disabled; the text watcher below enables it once a description is entered.
            mConfirm.isEnabled = false
            mConfirm.setOnClickListener { view ->
                // 判断当前是否有可以使用的网络
                val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // With no network nothing is sent and the loading indicator is never shown.
                if (!Utils.isNetworkAvailed(connectivity)) {
                    activity?.showTostOnUi(R.string.network_unavailable)
                    return@setOnClickListener
                }

                activity?.showLoading()
                // false marks a send in progress. The 3-second timer and the worker both set it
                // back to true, and the timer acts only while it is still false, that is, while
                // the upload has not returned.
                mFeedbackStatus = false
                // Show the success view if the upload has not finished within 3 seconds
                Utils.runInUIThread(3000, c<Any> {
                    if (!mFeedbackStatus) {
                        activity?.dismissLoading()
                        mSuccessfulLayout?.visibility = View.VISIBLE
                        mCommitLayout?.visibility = View.GONE
                        mFeedbackStatus = true
                    }
                })

                Utils.runInNewThread(c<Any> {
                    // Runs off the UI thread. activity, uploadAuth and uploadManager are all
                    // dereferenced with !!, so each must be set before confirm is pressed. The
                    // token comes from the auth object with "draw", and the object key comes from
                    // createFeedbackQiniuKey for the current type.
                    val activity = this.activity!!
                    val auth = activity.uploadAuth!!
                    val token = auth.h("draw")
                    val fileName = activity.createFeedbackQiniuKey(feedbackType)

                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("model", DeviceInfoModel.getPhoneModel())
                        jsonObject.put("os", DeviceInfoModel.getOS())
                        jsonObject.put("resolution", DeviceInfoModel.getResolution(activity))
                        if (false) {
                            jsonObject.put("deviceNo", DeviceInfoModel.getDeviceNo(activity))
                        }
                        jsonObject.put("netOperator", DeviceInfoModel.getNetOperator(activity))
                        jsonObject.put("netMode", DeviceInfoModel.getNetMode(activity))
                        jsonObject.put("appVersionName", activity.versionName)
                        jsonObject.put("problem", problem)
                        jsonObject.put("contactInformation", mContactInformation!!.text)
                        if (feedbackType == "Problem") {
                            //问题反馈，上传日志
                            val logFile = XLog.getLogFile()
                            // Only problem reports carry the log file contents under logInfo;
                            // proposals leave them out.
                            jsonObject.put("logInfo", Utils.readFromFile(logFile.absolutePath))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The report is encoded as UTF-16 bytes and uploaded on this worker thread
                    // before the status is read.
                    val info = activity.uploadManager!!.d(jsonObject.toString().toByteArray(Charset.forName("UTF-16")), fileName, token, null)
                    mFeedbackStatus = true
                    XLog.dbg("status=" + info.a_4 + "; error=" + info.e)
                    XLog.dbg("info: $info")
                    Utils.runInUIThread(c<Any> {
                        // A status of 200 counts as success and switches to the success view; any
                        // other status keeps the form and shows a send-failed toast. If the timer
                        // has already fired, this repeats its view switch.
                        if (info.a_4 == 200) {
                            activity.dismissLoading()
                            mSuccessfulLayout?.visibility = View.VISIBLE
                            mCommitLayout?.visibility = View.GONE
                        } else {
                            activity.dismissLoading()
                            activity.showToast(R.string.send_failed)
                        }
                    })
                })
            }


            // Checking the problem button sets Problem; any other checked id gives Proposal.
            val group = findViewById<View>(R.id.radioGroup) as RadioGroup?
            group?.setOnCheckedChangeListener { group, checkedId -> feedbackType = if (checkedId == R.id.problem) "Problem" else "Proposal" }

            mProblemDescription = findViewById<View>(R.id.problem_description) as EditText
            mProblemDescription!!.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    mConfirm.isEnabled = false
                    problem = mProblemDescription!!.text.toString()
                    // Whitespace-only text counts as non-empty, so it also enables confirm.
                    if (problem != "" && !problem.isEmpty()) {
                        mConfirm.isEnabled = true
                    }
                }
            }
            )

            // Setting empty text triggers the watcher, which keeps confirm disabled and problem
            // empty, before the default Problem selection and commit view are applied.
            mProblemDescription!!.setText("")
            mProblem!!.isChecked = true
            mProposal!!.isChecked = false
            mCommitLayout!!.visibility = View.VISIBLE
            mSuccessfulLayout!!.visibility = View.GONE
        }
    }


}
