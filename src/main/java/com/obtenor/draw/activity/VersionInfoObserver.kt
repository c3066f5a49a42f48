package com.obtenor.draw.activity

import android.content.pm.PackageManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.savePackage
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog
import j.a.j_2
import j.a.n.b
import j.a.s.a
import n.h0

internal class VersionInfoObserver(val consumer: VersionCheckConsumer) : j_2<ApkVersionInfo> {

    override fun onSubscribe(d: b) {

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
            val version = Integer.parseInt(apkVersionInfo.latest)
            XLog.dbg("current version = ${pi.versionCode}")
            if (pi.versionCode >= version) {
                XLog.dbg("It is latest")
                return
            }

            NoteBaseActivity.mService.downloadApk(apkVersionInfo.url)
                .q(a.b()).x(a.a())
                .e(ResetCheckingOnErrorConsumer(this))
                .a(object : j_2<h0> {
                    override fun onSubscribe(d: b) {

                    }

                    override fun onComplete() {
                        consumer.activity.checkingVersion = false
                    }

                    override fun onError(e: Throwable) {
                        XLog.error("download apk:${e.localizedMessage}")
                        consumer.activity.checkingVersion = false
                    }

                    override fun onNext(responseBody: h0) {
                        XLog.dbg("start download apk")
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
