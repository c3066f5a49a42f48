/*
 * Saves the downloaded package body to BaseActivity.TMP_APK and launches the system installer on
 * it. savePackage is given the expected URL and md5 from the version info. The activity is reached
 * through the chain UpgradeChoiceCallback, VersionResultCallback, UpdateCheckObserver and
 * AboutMeDialog. Every ending path clears the activity's checkingVersion flag.
 */
package com.obtenor.draw.dialog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StrictMode

import androidx.core.content.FileProvider

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.savePackage
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File

import okhttp3.ResponseBody

class ApkDownloadObserver(internal val upgradeCallback: UpgradeChoiceCallback) : Observer<ResponseBody> {

    override fun onSubscribe(d: Disposable) {
    }

    /**
     * A download failure dismisses the spinner and resets checkingVersion.
     */
    override fun onError(e: Throwable) {
        XLog.error("download apk:" + e.localizedMessage)
        upgradeCallback.versionResult.observer.dialog.activity?.checkingVersion = false
        upgradeCallback.versionResult.observer.dialog.activity?.dismissLoading()
    }

    override fun onNext(responseBody: ResponseBody) {
        XLog.dbg("start download apk")
        val dialog = upgradeCallback.versionResult.observer.dialog
        val context = dialog.context
        val url = upgradeCallback.versionResult.apkVersionInfo.url
        val md5 = upgradeCallback.versionResult.apkVersionInfo.md5

        // When savePackage returns false, nothing is installed; only the spinner is dismissed
        // through a UI-thread post.
        if (savePackage(context, responseBody, url, md5, BaseActivity.TMP_APK)) {
            dialog.activity?.dismissLoading()
            XLog.dbg("save apk done")
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val uri: Uri
            // From API 24 a plain file URI cannot be handed to other apps, so the file goes
            // through a FileProvider content URI with read permission granted.
            if (Build.VERSION.SDK_INT >= 24) {
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                uri = FileProvider.getUriForFile(
                        dialog.activity!!, "com.britefen.cloudboard.fileprovider", File(BaseActivity.TMP_APK))
                dialog.activity!!.grantUriPermission(upgradeCallback.versionResult.observer.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(File(BaseActivity.TMP_APK))
            }
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            dialog.activity!!.startActivity(intent)
        } else {
            Utils.runInUIThread(DismissLoadingAction(this))
        }

        // Runs on both outcomes: after the installer starts or after the failure post is queued.
        dialog.activity?.checkingVersion = false
    }

    override fun onComplete() {
        upgradeCallback.versionResult.observer.dialog.activity?.checkingVersion = false
    }
}
