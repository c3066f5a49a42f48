@file:JvmName("Pad_utilsKt")

package com.obtenor.draw

import android.content.Context

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import n.c0
import n.e0
import n.h0

fun savePackage(context: Context,body: h0,
                apkUrl: String?, md5: String, path: String): Boolean {
    val apkFile = File(path)
    apkFile.parentFile.mkdirs()
    XLog.dbg("save apk to " + apkFile.absolutePath)

    var readedSize = if (apkFile.exists()) apkFile.length().toInt() else 0
    val total = body.H().toInt()

    if (total == readedSize) {
        XLog.dbg("download done")
        return true
    }

    // resume the download from the bytes already on disk
    val requestBuilder = e0.a()
    requestBuilder.a("RANGE", "bytes=" + readedSize + "-" + total)
    requestBuilder.o(apkUrl!!)
    val request = requestBuilder.b()


    val client = c0.a().c()

    val call = client.a(request)

    try {
        val responseBody = call.U().b()!!
        val inputStream = responseBody.b()
        val fileOutputStream = FileOutputStream(apkFile, true)
        val buffer = ByteArray(8 * 1024)
        var oldProgress = readedSize * 100 / total
        XLog.dbg("download %d%%".format(oldProgress))
        while (true) {
            val read = inputStream.read(buffer)
            if (read == -1) {
                break
            }
            fileOutputStream.write(buffer, 0, read)
            readedSize += read
            val progress = readedSize * 100 / total
            if (oldProgress != progress) {
                XLog.dbg("download %d%%".format(progress))
                oldProgress = progress
            }
        }
        fileOutputStream.flush()
        XLog.dbg("write done = " + readedSize)
        fileOutputStream.close()
        inputStream.close()

        val version = MainActivity.getVersionNameFromApk(context,path)
        val fileMD5 = Utils.getFileMD5(apkFile)
        XLog.dbg("File md5: $fileMD5")
        XLog.dbg("serv md5: $md5")
        XLog.dbg("version : $version")

        if (fileMD5 == md5 && fileMD5 != null) {
            XLog.dbg("apk good")
            return true
        }

        XLog.error("download apk error. (%d, %d)".format(apkFile.length(), total))
        if (apkFile.length() >= total) {
            apkFile.delete()
        }

    } catch (e: IOException) {

        XLog.error("save package")

    }
    return false
}
