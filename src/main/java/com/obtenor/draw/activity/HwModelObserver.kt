/*
 * Receives version info and, unless b.i returns true for the application context, downloads the
 * file at its URL and stores it at b.m. A write is skipped when a file already at b.m matches the
 * expected MD5. The outer onNext and the inner download observer only log their errors and the
 * save result, so nothing is reported back to the activity.
 */
package com.obtenor.draw.activity

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import i.b.a.b.b
import io.reactivex.Observer
import java.io.File
import okhttp3.ResponseBody

internal class HwModelObserver(private val activity: NoteBaseActivity) : Observer<ApkVersionInfo> {

    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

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

            // A true result ends here without any download.
            val plugged: Boolean = b.i(activity.applicationContext)
            if (plugged) {
                XLog.dbg("plug ok")
                return
            }

            NoteBaseActivity.mService.downloadApk(url).subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

                }

                override fun onNext(responseBody: ResponseBody) {
                    val file = File(b.m)
                    // Parent directories are created first so that the save below has a directory
                    // to write into.
                    file.parentFile.mkdirs()

                    var plugged = false

                    if (file.exists()) {
                        // check md5;
                        val md5 = apkVersionInfo.md5
                        // Both digests are upper-cased so that hex of either case matches, e.g.
                        // "ab12" equals "AB12".
                        if (md5.toUpperCase() == Utils.getFileMD5(file).toUpperCase()) {
                            XLog.dbg("local hw is ok")
                            plugged = true
                        }
                    }

                    if (!plugged) {
                        // Written only when no matching local file exists; the result is only
                        // logged.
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
