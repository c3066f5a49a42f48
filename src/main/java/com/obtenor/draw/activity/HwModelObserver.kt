package com.obtenor.draw.activity

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import i.b.a.b.b
import j.a.j_2
import java.io.File
import n.h0

internal class HwModelObserver(private val activity: NoteBaseActivity) : j_2<ApkVersionInfo> {

    override fun onSubscribe(d: j.a.n.b) {

    }

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {
        XLog.error("hwkt", e)
    }

    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        try {
            val url = apkVersionInfo.url
            XLog.dbg("url: $url < ${apkVersionInfo.md5}")

            val plugged: Boolean = b.i(activity.applicationContext)
            if (plugged) {
                XLog.dbg("plug ok")
                return
            }

            NoteBaseActivity.mService.downloadApk(url).a(object : j_2<h0> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: j.a.n.b) {

                }

                override fun onNext(responseBody: h0) {
                    val file = File(b.m)
                    file.parentFile.mkdirs()

                    var plugged = false

                    if (file.exists()) {
                        // check md5;
                        val md5 = apkVersionInfo.md5
                        if (md5.toUpperCase() == Utils.getFileMD5(file).toUpperCase()) {
                            XLog.dbg("local hw is ok")
                            plugged = true
                        }
                    }

                    if (!plugged) {
                        plugged = activity.saveWebFile(responseBody, apkVersionInfo.url, apkVersionInfo.md5, b.m)
                    }
                    XLog.dbg("plug ok = $plugged")
                }

                override fun onError(e: Throwable) {
                    XLog.error("down hw", e)
                }
            })
        } catch (e: Exception) {
            XLog.error("RES", e)
        }

    }

}
