/*
 * Compares the server's latest version code with the installed one and, when the server's is
 * higher, downloads the APK, saves it to TMP_APK and calls sendUpgradeMSG on the activity. The
 * activity's checkingVersion flag is cleared when the download completes, fails or delivers its
 * body. A failed info request or an up-to-date install leaves the flag untouched.
 */
package com.obtenor.draw.activity

import android.content.pm.PackageManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.savePackage
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

internal class VersionInfoObserver(val consumer: VersionCheckConsumer) : Observer<ApkVersionInfo> {

    override fun onSubscribe(d: Disposable) {

    }

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {
        XLog.error("get version: ${e.localizedMessage}")
    }

    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        XLog.dbg("version info: ${apkVersionInfo.latest}")

        val pm = consumer.activity.packageManager
        try {
            val pi = pm.getPackageInfo(consumer.activity.packageName, 0)
            // latest is parsed as a decimal integer; for example, "42" against an installed
            // versionCode of 41 leads to a download.
            val version = Integer.parseInt(apkVersionInfo.latest)
            XLog.dbg("current version = ${pi.versionCode}")
            // An equal or higher installed code counts as current.
            if (pi.versionCode >= version) {
                XLog.dbg("It is latest")
                return
            }

            NoteBaseActivity.mService.downloadApk(apkVersionInfo.url)
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.computation())
                .doOnError(ResetCheckingOnErrorConsumer(this))
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onComplete() {
                        consumer.activity.checkingVersion = false
                    }

                    override fun onError(e: Throwable) {
                        XLog.error("download apk:${e.localizedMessage}")
                        consumer.activity.checkingVersion = false
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        XLog.dbg("start download apk")
                        // sendUpgradeMSG is called only when savePackage reports success;
                        // checkingVersion is cleared either way.
                        if (savePackage(consumer.activity, responseBody, apkVersionInfo.url, apkVersionInfo.md5, BaseActivity.TMP_APK)) {
                            XLog.dbg("save apk done")
                            consumer.activity.sendUpgradeMSG()
                        }

                        consumer.activity.checkingVersion = false
                    }
                })

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }
}
