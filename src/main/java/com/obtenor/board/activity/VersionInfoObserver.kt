/*
 * Compares the installed version code with the server's latest. Only when the installed code is
 * lower does it request the package and save it to BaseActivity.TMP_APK through savePackage, using
 * the expected md5. A successful save calls sendUpgradeMSG on the activity. During a download,
 * setCheckingVersion(false) is called in onNext, onError, onComplete and the block passed to e, so
 * every outcome of the download clears it.
 */
package com.obtenor.board.activity

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.obtenor.board.BaseActivity
import com.obtenor.board.savePackage
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog

import j.a.j_2
import j.a.s.a

import n.h0

class VersionInfoObserver(private val consumer: VersionCheckConsumer) : j_2<ApkVersionInfo> {
    override fun onSubscribe(d: j.a.n.b) {}
    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        XLog.dbg("version info: " + apkVersionInfo.latest)
        val pm = consumer.activity.packageManager
        val pi: PackageInfo
        try {
            pi = pm.getPackageInfo(consumer.activity.packageName, 0)
            // latest must be an integer string such as "25".
            val latestVersion = apkVersionInfo.latest.toInt()
            XLog.dbg("current version = " + pi.versionCode)
            // For example, installed code 25 against a latest of 25 or lower returns here, while
            // 24 against 25 goes on to download.
            if (pi.versionCode >= latestVersion) {
                XLog.dbg("It is latest")
                return
            }
            NoteBaseActivity.mService.downloadApk(apkVersionInfo.url).q(a.b()).x(a.a())
                    .e { consumer.activity.setCheckingVersion(false) }
                    .a(object : j_2<h0> {
                        override fun onSubscribe(d: j.a.n.b) {}
                        override fun onNext(responseBody: h0) {
                            XLog.dbg("start download apk")
                            // Only a true result from savePackage leads to the upgrade message.
                            if (savePackage(consumer.activity, responseBody,
                                            apkVersionInfo.url, apkVersionInfo.md5, BaseActivity.TMP_APK)) {
                                XLog.dbg("save apk done")
                                consumer.activity.sendUpgradeMSG()
                            }
                            // Cleared after the save attempt, whether or not the save succeeded.
                            consumer.activity.setCheckingVersion(false)
                        }

                        override fun onError(e: Throwable) {
                            XLog.error("download apk:" + e.localizedMessage)
                            consumer.activity.setCheckingVersion(false)
                        }

                        override fun onComplete() {
                            consumer.activity.setCheckingVersion(false)
                        }
                    })
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package info cannot be found, the check stops without downloading, and the
            // stack trace is the only record.
            e.printStackTrace()
        }
    }

    override fun onError(e: Throwable) {
        // If the version request itself fails, the failure is logged and no download starts.
        XLog.error("get version: " + e.localizedMessage)
    }

    override fun onComplete() {}

}
