/*
 * Resumes or finishes a package download to path by sending a ranged request that appends to any
 * bytes already on disk, then compares the file's MD5 with the expected value. The body passed in
 * supplies only the content length; the data comes from a new OkHttp request. True means the file
 * was already full length or its hash matched; false covers mismatches and IO errors.
 */
@file:JvmName("Pad_utilsKt")

package com.obtenor.draw

import android.content.Context

import com.obtenor.draw.activity.NoteBaseActivity

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

fun savePackage(context: Context,body: ResponseBody,
                apkUrl: String?, md5: String, path: String): Boolean {
    val apkFile = File(path)
    apkFile.parentFile.mkdirs()
    XLog.dbg("save apk to " + apkFile.absolutePath)

    // The existing file length is the resume offset: with 3000 of 10000 bytes present, the request
    // asks for bytes=3000-10000 and progress starts at 30%.
    var readedSize = if (apkFile.exists()) apkFile.length().toInt() else 0
    val total = body.contentLength().toInt()

    if (total == readedSize) {
        XLog.dbg("download done")
        return true
    }

    // resume the download from the bytes already on disk
    val requestBuilder = Request.Builder()
    requestBuilder.addHeader("RANGE", "bytes=" + readedSize + "-" + total)
    requestBuilder.url(apkUrl!!)
    val request = requestBuilder.build()


    val client = OkHttpClient.Builder().build()

    val call = client.newCall(request)

    try {
        val responseBody = call.execute().body!!
        val inputStream = responseBody.byteStream()
        // Append mode puts the new bytes after the ones already saved.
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

        val version = (context as? NoteBaseActivity)?.getVersionNameFromApk(context,path)
        val fileMD5 = Utils.getFileMD5(apkFile)
        XLog.dbg("File md5: $fileMD5")
        XLog.dbg("serv md5: $md5")
        XLog.dbg("version : $version")

        if (fileMD5 == md5 && fileMD5 != null) {
            XLog.dbg("apk good")
            return true
        }

        XLog.error("download apk error. (%d, %d)".format(apkFile.length(), total))
        // A full-length file with a bad hash is deleted so the next call starts over; a shorter
        // one is kept so it can be resumed.
        if (apkFile.length() >= total) {
            apkFile.delete()
        }

    } catch (e: IOException) {

        XLog.error("save package")

    }
    return false
}
