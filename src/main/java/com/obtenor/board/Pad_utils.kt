/*
 * Downloads a package into a file and resumes after whatever bytes are already on disk. It then
 * compares the file's MD5 with the expected value. A ranged request fetches the remaining bytes,
 * which are appended in 8 KiB chunks. Progress is logged each time the whole percentage changes.
 */
package com.obtenor.board

import android.content.Context

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import n.c0
import n.e0
import n.f_2
import n.h0

fun savePackage(
    context: Context,
    body: h0,
    url: String?,
    md5: String,
    path: String
): Boolean {
    val file = File(path)
    file.parentFile.mkdirs()

    XLog.dbg("save apk to " + file.absolutePath)

    var currentSize = if (file.exists()) file.length().toInt() else 0
    val end: Int = body.contentLength().toInt()
    // If the file already matches the content length, no request is made and no MD5 check runs.
    if (end == currentSize) {
        XLog.dbg("download done")
        return true
    }

    // Resume the download from the bytes already on disk
    val request = e0.a().apply {
        // For example, with 1000 bytes on disk and a length of 5000, the header is
        // bytes=1000-5000.
        a("RANGE", "bytes=${currentSize}-$end")
        o(url!!)
    }.b()

    val call: f_2 = c0.a().d().a(request)

    try {
        val responseBody = call.U().b()!!
        val input = responseBody.byteStream()
        // Append mode keeps the bytes already saved.
        val fos = FileOutputStream(file, true)
        val buffer = ByteArray(8 * 1024)
        var bytesRead: Int
        var lastPercent: Int
        // Integer percentage: 1000 * 100 / 5000 gives 20.
        lastPercent = currentSize * 100 / end
        XLog.dbg(String.format("download %d%%", lastPercent))
        do {
            bytesRead = input.read(buffer)
            if (bytesRead == -1) {
                break
            }
            fos.write(buffer, 0, bytesRead)
            currentSize += bytesRead
            val percent = currentSize * 100 / end
            if (lastPercent != percent) {
                XLog.dbg(String.format("download %d%%", percent))
                lastPercent = percent
            }
        } while (bytesRead != -1)
        fos.flush()
        XLog.dbg("write done = $currentSize")
        fos.close()
        input.close()

        val version =
            MainActivity.getVersionNameFromApk(context, path)

        val apkMd5 = Utils.getFileMD5(file)
        XLog.dbg("File md5: $apkMd5")
        XLog.dbg("serv md5: $md5")
        XLog.dbg("version : $version")

        return if (apkMd5 == null || apkMd5 != md5) {
            XLog.error(String.format("download apk error. (%d, %d)", file.length(), end))
            // A file at full length with a bad hash is deleted, so a later call downloads it from
            // the start. A shorter file is kept so the download can resume.
            if (file.length() >= end) {
                file.delete()
            }
            false
        } else {
            XLog.dbg("apk good")
            true
        }
    } catch (e: IOException) {
        // IO failures are logged and fall through to return false.
        XLog.error("save package")
    }
    return false
}
