/*
 * Runs on the UI thread and compares the server's version info with the installed package's
 * versionCode.
 */
package com.obtenor.draw.dialog

import android.content.pm.PackageManager
import android.view.View

import com.obtenor.draw.R
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog

import io.reactivex.functions.Consumer

class VersionResultCallback(internal val observer: UpdateCheckObserver,
                            internal val apkVersionInfo: ApkVersionInfo) : Consumer<Any> {
    override fun accept(ignore: Any?) {
        XLog.dbg("version info: " + apkVersionInfo.latest)
        val context = observer.dialog.context
        val pm = context.packageManager
        try {
            val info = pm.getPackageInfo(observer.packageName, 0)
            // latest is parsed as a decimal version code such as "42". A non-numeric value throws
            // NumberFormatException, which the catch below does not handle.
            val latestVersionCode = Integer.parseInt(apkVersionInfo.latest)
            XLog.dbg("current version = " + info.versionCode)
            // Equal counts as up to date. With installed 42 and latest 42, a message with only a
            // cancel button appears and no upgrade is offered.
            if (info.versionCode >= latestVersionCode) {
                XLog.dbg("It is latest")
                val messageDialog = MessageDialog(observer.dialog.context)
                messageDialog.setMessage(R.string.latest_version)
                messageDialog.show()
                val v = messageDialog.rootView.findViewById<View>(R.id.button_right)
                v.visibility = View.GONE
                messageDialog.setButtonLeftOnClickListener(R.string.cancel, DismissClickListener(messageDialog))
                return
            }

            // Shown only if not already visible; its action is replaced with a new callback each
            // time.
            val upgradeVersionDialog = observer.dialog.upgradeVersionDialog!!
            if (!upgradeVersionDialog.isShowing) {
                upgradeVersionDialog.show()
            }
            upgradeVersionDialog.setAction(UpgradeChoiceCallback(this))
        } catch (e: PackageManager.NameNotFoundException) {
            XLog.error("check version")
        }
    }
}
