/*
 * Handles the server's apk version info by first logging its url and md5. If the context check on
 * the application context returns true, it stops there. Otherwise it requests the file at that url
 * from the activity's shared service. When the response body arrives, a file already at b.m whose
 * MD5 matches the expected one is kept, and in every other case the body is written there by
 * saveWebFile. Failures passed to either onError are only logged.
 */
package com.obtenor.board.activity

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import i.b.a.b.b

import j.a.j_2

import java.io.File

import n.h0

class CheckHwModelObserver(private val activity: NoteBaseActivity) : j_2<ApkVersionInfo> {
    override fun onSubscribe(d: j.a.n.b) {}
    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        try {
            val apkUrl = apkVersionInfo.url
            XLog.dbg("url: $apkUrl < ${apkVersionInfo.md5}")
            // A true result from this check ends the method, and nothing is requested.
            if (i.b.a.b.b.i(activity.applicationContext)) {
                XLog.dbg("plug ok")
                return
            }
            NoteBaseActivity.mService.downloadApk(apkUrl).a(object : j_2<h0> {
                override fun onSubscribe(d: j.a.n.b) {}
                override fun onNext(responseBody: h0) {
                    val file = File(b.m)
                    // Creates any missing parent folders so that saveWebFile can write into b.m.
                    file.parentFile.mkdirs()
                    var ok = false
                    if (file.exists()) {
                        // Both digests are upper-cased so that case differences are ignored; for
                        // example, "ab12" matches "AB12".
                        if (apkVersionInfo.md5.toUpperCase() == Utils.getFileMD5(file).toUpperCase()) {
                            ok = true
                            XLog.dbg("local hw is ok")
                        }
                    }
                    if (!ok) {
                        // Reached when the file is absent or its MD5 differs; saveWebFile also
                        // receives the expected md5.
                        ok = activity.saveWebFile(responseBody, apkVersionInfo.url, apkVersionInfo.md5, b.m)
                    }
                    XLog.dbg("plug ok = $ok")
                }

                override fun onError(e: Throwable) {
                    XLog.error("down hw", e)
                }

                override fun onComplete() {}
            })
        } catch (e: Exception) {
            XLog.error("RES", e)
        }
    }

    override fun onError(e: Throwable) {
        XLog.error("hwkt", e)
    }

    override fun onComplete() {}

}
