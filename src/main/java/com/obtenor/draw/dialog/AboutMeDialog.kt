/*
 * Shows an About screen with the version text, links to the privacy policy and user agreement, a
 * manual update check and a feedback form. confirmUpdate starts the update check. From there
 * UpdateCheckObserver, VersionResultCallback, UpgradeChoiceCallback and ApkDownloadObserver reach
 * back through this dialog's activity, mService and upgradeVersionDialog fields. The nested
 * FeedBackDialog builds a JSON report of the user's text and device details and uploads it on a
 * worker thread. That upload races a three-second timer that can switch to the success screen
 * first.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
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

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.DeviceInfoModel
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.UpgradeVersionDialog
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

class AboutMeDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {

    /**
     * The string passed in embeds the platform SDK level and device model. UpgradeChoiceCallback
     * reuses this same client to download the package.
     */
    internal val mService = XServiceImpl.getXService("Note/1.0.1.3d8de93c.b0521a4b Android/${Build.VERSION.SDK_INT} |${Build.MODEL}| pad")
    /**
     * Several callers here and in the update callbacks dereference this with !!, so it must stay
     * non-null while those paths can run.
     */
    internal var activity: NoteBaseActivity? = activity
    /**
     * confirmUpdate creates this lazily on the UI thread. VersionResultCallback and
     * UpgradeChoiceCallback dereference it with !!, so they rely on that creation having run
     * first.
     */
    internal var upgradeVersionDialog: UpgradeVersionDialog? = null

    /**
     * Guards against opening a second feedback dialog; the dialog's dismiss listener clears it.
     */
    private var feedBackDialog: FeedBackDialog? = null

    /**
     * Feedback form whose layout holds two panels: the commit form, and a success panel that
     * replaces it after upload or after the timeout.
     */
    class FeedBackDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {
        /**
         * Becomes part of the upload key and decides whether the log file is attached; only
         * "Problem" or "Proposal" are ever assigned.
         */
        private var feedbackType = "Problem"
        private var mContactInformation: EditText? = null
        private var mProblem: RadioButton? = null
        private var mProposal: RadioButton? = null
        private var mCommitLayout: View? = null
        private var mSuccessfulLayout: View? = null
        private var mProblemDescription: EditText? = null
        /**
         * Copy of the description text, refreshed on every edit and sent as the "problem" field.
         */
        private var problem = ""
        private var activity: NoteBaseActivity? = activity
        /**
         * True while no upload is pending. Sending sets it false; the upload thread and the
         * three-second timer both set it back to true, and the timer acts only if it is still
         * false.
         */
        private var mFeedbackStatus = true

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Clearing these flags lets the text fields in this dialog take focus and raise the
            // soft keyboard.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

            setContentView(R.layout.note_feedback_layout)

            mProblem = findViewById(R.id.problem)
            mProposal = findViewById(R.id.proposal)
            mCommitLayout = findViewById(R.id.commit_layout)
            mSuccessfulLayout = findViewById(R.id.successful_layout)
            mContactInformation = findViewById(R.id.contact_information)

            findViewById<View>(R.id.successful_back)?.setOnClickListener {
                mSuccessfulLayout?.hide()
                dismiss()
            }

            findViewById<View>(R.id.back)?.setOnClickListener {
                dismiss()
            }

            val confirmButton = findViewById<View>(R.id.confirm) as Button
            // Stays disabled until the description watcher sees non-empty text.
            confirmButton.isEnabled = false
            confirmButton.setOnClickListener {
                // Connectivity is checked first, so no spinner or timer starts while offline.
                val defaultConnectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (!Utils.isNetworkAvailed(defaultConnectivity)) {
                    activity?.showTostOnUi(R.string.network_unavailable)
                    return@setOnClickListener
                }

                activity?.showLoading()
                mFeedbackStatus = false
                // Show the success screen if the upload has not answered within 3 seconds
                Utils.runInUIThread(3000, Consumer {
                    if (!mFeedbackStatus) {
                        activity?.dismissLoading()
                        mSuccessfulLayout?.visibility = View.VISIBLE
                        mCommitLayout?.visibility = View.GONE
                        mFeedbackStatus = true
                    }
                })
                // Everything below runs on a new thread; view changes are posted back to the UI
                // thread.
                Utils.runInNewThread {
                    // Requires the activity, its uploadAuth and, further down, its uploadManager
                    // to be non-null.
                    val noteActivity = activity!!
                    val uploadAuth = noteActivity.uploadAuth!!
                    val token = uploadAuth.uploadToken("draw")
                    // The key depends on the selected type, Problem or Proposal.
                    val key = noteActivity.createFeedbackQiniuKey(feedbackType)
                    val info = JSONObject()
                    try {
                        info.put("model", DeviceInfoModel.getPhoneModel())
                        info.put("os", DeviceInfoModel.getOS())
                        info.put("resolution", DeviceInfoModel.getResolution(noteActivity))
                        // The device number is never sent
                        if (false) {
                            info.put("deviceNo", DeviceInfoModel.getDeviceNo(noteActivity))
                        }
                        info.put("netOperator", DeviceInfoModel.getNetOperator(noteActivity))
                        info.put("netMode", DeviceInfoModel.getNetMode(noteActivity))
                        info.put("appVersionName", noteActivity.versionName)
                        info.put("problem", problem)
                        // Puts the Editable itself; JSONObject renders it through toString, giving
                        // the typed text.
                        info.put("contactInformation", mContactInformation!!.text)
                        // Only problem reports attach the log file contents under logInfo.
                        if (feedbackType == "Problem") {
                            val logFile = XLog.getLogFile()
                            info.put("logInfo", Utils.readFromFile(logFile.absolutePath))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The JSON text is encoded as UTF-16 bytes and uploaded under the key and
                    // token built above.
                    val result = noteActivity.uploadManager!!.syncPut(
                            info.toString().toByteArray(charset("UTF-16")), key, token, null)
                    // Marks the request answered so that a still-pending timer does not switch
                    // screens as well.
                    mFeedbackStatus = true
                    XLog.dbg("status=" + result.statusCode + "; error=" + result.error)
                    XLog.dbg("info: " + result)
                    Utils.runInUIThread(Consumer {
                        // Only status 200 counts as success. Any other status dismisses the
                        // spinner and shows a send-failed toast, while the form stays open for
                        // another try.
                        if (result.statusCode == 200) {
                            noteActivity.dismissLoading()
                            mSuccessfulLayout?.visibility = View.VISIBLE
                            mCommitLayout?.visibility = View.GONE
                        } else {
                            noteActivity.dismissLoading()
                            noteActivity.showToast(R.string.send_failed)
                        }
                    })
                }
            }

            val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
            // Any checked id other than the problem button counts as a proposal.
            radioGroup?.setOnCheckedChangeListener { group, checkedId ->
                feedbackType = if (checkedId == R.id.problem) {
                    "Problem"
                } else {
                    "Proposal"
                }
            }

            mProblemDescription = findViewById<View>(R.id.problem_description) as EditText
            mProblemDescription!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    // The button is disabled first and re-enabled only for non-empty text, so
                    // clearing the field disables sending.
                    confirmButton.isEnabled = false
                    problem = mProblemDescription!!.text.toString()
                    if (problem != "" && problem.length != 0) {
                        confirmButton.isEnabled = true
                    }
                }
            })

            // Resets the form on every creation: empty text, Problem checked, commit panel shown
            // and success panel hidden. setText also fires the watcher, which leaves confirm
            // disabled.
            mProblemDescription!!.setText("")
            mProblem!!.isChecked = true
            mProposal!!.isChecked = false
            mCommitLayout!!.visibility = View.VISIBLE
            mSuccessfulLayout!!.visibility = View.GONE
        }
    }

    /**
     * Posts creation of the upgrade dialog to the UI thread, then requests version info. The flag
     * is "pad-" plus a fixed suffix, with "free-" in front when BaseActivity.FREE is set.
     */
    private fun confirmUpdate() {
        Utils.runInUIThread(Consumer {
            if (upgradeVersionDialog == null) {
                upgradeVersionDialog = UpgradeVersionDialog(activity)
            }
        })
        val flag = (if (BaseActivity.FREE) "free-" else "") + "pad-" + "3d8de93c.b0521a4b"
        XLog.dbg("check flag = $flag")
        val packageName = context.packageName
        // The request runs on the io scheduler; UpdateCheckObserver posts the result back to the
        // UI thread.
        mService.versionInfo(packageName, flag).subscribeOn(Schedulers.io()).subscribe(UpdateCheckObserver(this, packageName))
    }

    /**
     * Does nothing while a feedback dialog is already open.
     */
    private fun showFeedbackDialog() {
        if (feedBackDialog != null) {
            return
        }

        val dialog = FeedBackDialog(activity!!)
        dialog.show()
        dialog.setOnDismissListener { feedBackDialog = null }
        feedBackDialog = dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        setContentView(R.layout.note_aboutme)
        // Together with the outer layout's click listener below, any tap outside the content
        // closes the dialog.
        setCanceledOnTouchOutside(true)

        val aboutLayout = findViewById<View>(R.id.note_about_layout)!!
        val mVersion = findViewById<View>(R.id.note_version) as TextView

        findViewById<View>(R.id.back)?.setOnClickListener { dismiss() }

        aboutLayout.setOnClickListener { dismiss() }

        // Shows the same fixed literal that appears in the service string and in the update flag.
        mVersion.text = "1.0.1.3d8de93c.b0521a4b"

        findViewById<View>(R.id.check_new_version)?.setOnClickListener {
            confirmUpdate()
        }

        findViewById<View>(R.id.feedback)?.setOnClickListener {
            showFeedbackDialog()
        }

        findViewById<View>(R.id.tv_privacy_policy)?.setOnClickListener {
            // Passes twice the layout's current width and height, so the layout must already be
            // laid out when the view is tapped.
            NoteBaseActivity.showPrivacyPolicy(
                    activity!!, aboutLayout.width * 2, aboutLayout.height * 2)
        }

        findViewById<View>(R.id.tv_user_agreement)?.setOnClickListener {
            NoteBaseActivity.showUserAgreement(
                    context, aboutLayout.width * 2, aboutLayout.height * 2)
        }
    }
}
