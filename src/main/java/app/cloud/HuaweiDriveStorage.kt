/*
 * Maps app-relative paths onto a Huawei Drive folder tree under a fixed app root and implements
 * the NetStorage operations: create, delete, exists, list, upload, download and move. Each
 * operation turns its path into a drive path with resolveAppPath. findFileByPath then turns that
 * path into a drive File, first from fileCache and otherwise by listing the drive folder by folder
 * through listFolderFiles. Cached files carry their full drive path in fileName. Every request
 * gets its client from getDriveService, so login or updateAccessToken must run first, and context
 * and activity must be set for sign-in and toasts.
 */
package app.cloud

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.huawei.cloud.base.auth.DriveCredential
import com.huawei.cloud.base.http.FileContent
import com.huawei.cloud.base.http.HttpResponseException
import com.huawei.cloud.base.media.MediaHttpDownloader
import com.huawei.cloud.base.media.MediaHttpDownloaderProgressListener
import com.huawei.cloud.base.util.DateTime
import com.huawei.cloud.base.util.StringUtils
import com.huawei.cloud.services.drive.Drive
import com.huawei.cloud.services.drive.model.About
import com.huawei.cloud.services.drive.model.File
import com.huawei.cloud.services.drive.model.FileList
import com.huawei.hms.support.api.entity.auth.Scope
import com.huawei.hms.support.hwid.HuaweiIdAuthAPIManager
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper
import com.obtenor.paint.PanelManager
import com.obtenor.paint.StringRes
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

class HuaweiDriveStorage
constructor() : NetStorage() {

    // The credential's accessMethod.refreshToken returns this field. A refresh therefore yields
    // whatever value is stored here at that moment, and a new token must be written here or passed
    // to updateAccessToken.
    var accessToken: String? = null
    // Read only when a credential is built, so it must be set before updateAccessToken or login is
    // called.
    var unionId: String? = null

    // Stays null until login succeeds or updateAccessToken runs. getDriveService checks it before
    // every request.
    private var credential: DriveCredential? = null

    // Builds a new credential on each call from the current unionId and the shared accessMethod,
    // replacing any earlier one.
    fun updateAccessToken(accessToken: String) {
        this@HuaweiDriveStorage.accessToken = accessToken
        credential = DriveCredential.Builder(unionId, accessMethod).build().setAccessToken(accessToken)
    }

    // Size in dip applied to the toast message by showToast.
    private val toastTextSize = 17f

    // Returns true when the folder already exists or was created. It runs under syncLock, so
    // concurrent calls do not each find the folder missing and create it twice. An
    // HttpResponseException whose message contains SAME_FILENAME_NOT_ALLOWED also returns true,
    // because the drive rejected the folder as a duplicate. Any other failure returns false.
    override fun createDirectory(relativePath: String): Boolean {
        synchronized(syncLock) {
            try {
                if (!exists2(relativePath)) {
                    val file = createDirectories(resolveAppPath(relativePath))
                    return file != null
                }
            } catch (e: Exception) {
                XLog.error("ex", e)
                return when (e) {
                    is HttpResponseException -> {
                        // the folder already exists on the drive
                        e.message?.contains("SAME_FILENAME_NOT_ALLOWED") ?: false
                    }
                    else -> false
                }
            }
        }
        // Reached when exists2 found the folder already present.
        return true
    }

    // Moves the file to the drive recycle bin instead of deleting it permanently. First it drops
    // the path and everything under it from fileCache, so later lookups query the drive again. A
    // path that cannot be found counts as success.
    override fun delete2(relativePath: String): Boolean {
        val file = findFileByPath(resolveAppPath(relativePath))
        if (file != null) {
            uncacheFile(resolveAppPath(relativePath))
            return moveToTrash(file)
        }
        return true
    }


    // When the path is not cached, this can issue several list requests through findFileByPath.
    override fun exists2(relativePath: String): Boolean {
        val resolveAppPath = resolveAppPath(relativePath)
        return findFileIdByPath(resolveAppPath) != null
    }

    // Compares the items' paths with the resolved drive path after stripping one trailing
    // separator from both, so "X/a/" and "X/a" match. The items must therefore hold paths in that
    // resolved form. A null list falls back to a lookup on the drive.
    override fun containsItem(relativePath: String, items: List<NetItem>?): Boolean {
        if (items == null) return exists2(relativePath)
        val resolveAppPath = FileUtils.removeLastSeparator(resolveAppPath(relativePath))
        return items.any {
            FileUtils.removeLastSeparator(it.path).equals(resolveAppPath)
        }
    }

    // First checks the local network state. It then pages through the whole drive root, 1000
    // entries per request, following nextCursor until it comes back empty. Any exception counts as
    // no connection and queues the sign-in flow on the UI thread with request code 1902, which
    // requires activity to be non-null.
    override fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Utils.isNetworkAvailed(connectivityManager)) {
            return false
        }
        try {
            val drive = getDriveService()
            val request = drive.files().list()
            var cursor: String?
            do {
                val fileList: FileList = request
                        .setQueryParam("'root' in parentFolder")
                        .setOrderBy("fileName")
                        .setPageSize(1000)
                        .setFields("category,nextCursor,files(id,fileName,size,recycled,mimeType,createdTime,editedTime)")
                        .execute()
                // Feeding the returned cursor back into the same request object fetches the next
                // page; a null or empty cursor ends the loop.
                cursor = fileList.nextCursor
                request.cursor = cursor
            } while (!StringUtils.isNullOrEmpty(cursor))
            return true
        } catch (ex: Exception) {
            XLog.error("isConnected", ex)
            XLog.dbg("connected failed, try login again")
            Utils.runInUIThread({
                startSignIn(activity!!, 1902)
            })
        }
        return false
    }

    // Writes the drive file at the resolved path to dstFile. When no such file exists, it logs the
    // path and stack and returns false.
    override fun download(relativePath: String, dstFile: java.io.File): Boolean {
        val file = findFileByPath(resolveAppPath(relativePath))
        if (file != null) {
            val filePath = dstFile.absolutePath
            return downloadToFile(file, filePath)
        } else {
            XLog.error("downloadFile source is not exist: $relativePath")
            Utils.dumpStack()
        }
        return false
    }

    override fun move(fromPath: String, toPath: String): Boolean {
        return moveFileOrFolder(fromPath, toPath)
    }

    // Locks on this rather than syncLock, so uploads run one at a time per instance. A path with
    // no drive file gets a new file through createFile; otherwise updateFileContent replaces the
    // existing content.
    override fun upload(relativePath: String, file: java.io.File): Boolean {
        synchronized(this) {
            val drivePath = resolveAppPath(relativePath)
            val dstFile = findFileByPath(drivePath) ?: return createFile(drivePath, file)
            return updateFileContent(drivePath, dstFile, file, false)
        }
    }

    // Lists every non-recycled entry under the path, up to 10 folder levels deep. The root and a
    // cached folder are listed directly. Otherwise the folder is found segment by segment, and its
    // own item is added before its descendants. Any exception is logged, and the items gathered so
    // far are returned.
    override fun listRecursive(relativePath: String): List<NetItem> {
        val items = ArrayList<NetItem>()
        try {
            val pathName = resolveAppPath(relativePath)
            if (pathName.isEmpty()) {
                //root
                val files = listFolderFiles(pathName, null, 10)

                for (file in files) {
                    if (file != null && !file.recycled) {
                        items.add(toNetItem(file))
                    }
                    if (verbose) {
                        XLog.dbg("F ${file?.fileName}")
                    }
                }
                return items
            }
            // The lookup key always ends in a single "/", because one trailing separator is
            // stripped and then one is added.
            val subFolder: File? = findCachedFile(FileUtils.removeLastSeparator(pathName) + "/")
            if (subFolder != null) {
                val files = listFolderFiles(pathName, subFolder.id, 10)
                for (file in files) {
                    if (file != null && !file.recycled) {
                        items.add(toNetItem(file))
                    }
                }
                return items
            }

            // resolve the folder part by part
            var testFile: File? = null
            // Walk example: pathName "R/a/b" splits into ["R","a","b"]. The walk lists the drive
            // root for "R", then that folder for "a", then that one for "b". Each level takes the
            // entry whose last name equals the segment as the parent for the next step, and the
            // walk stops at the first level that returns nothing.
            val parts = pathName.split("/")
            var path = ""
            val len = parts.size - 1
            for (i in 0..len) {
                val name = parts[i]
                // folderCount 0 limits each step to the one named entry, with no descent into sub
                // folders.
                val files = listFolderFiles(path, testFile?.id, 0, name)
                path += "/$name"
                if (files.isEmpty()) break
                for (file in files) {
                    if (file != null && FileUtils.getFileName(file.fileName) == name) {
                        testFile = file
                        break
                    }
                }
                if (i == len) {
                    break
                }
            }
            // testFile holds the deepest segment that matched. The folder itself is added first,
            // then its children, and each one is cached for later lookups.
            if (testFile != null) {
                //not root, get its children
                val files = listFolderFiles(pathName, testFile.id, 10)
                items.add(toNetItem(testFile))
                cacheFile(testFile)
                for (file in files) {
                    if (file != null && !file.recycled) {
                        items.add(toNetItem(file))
                        cacheFile(file)
                    }
                }
            }
        } catch (e: Exception) {
            XLog.error("list", e)
        }
        return items
    }

    // Same three ways of finding the folder as listRecursive, but only direct children are
    // returned (folderCount 0), and the folder's own item is not included.
    override fun listChildren(relativePath: String): List<NetItem> {
        val items = ArrayList<NetItem>()
        try {
            val pathName = resolveAppPath(relativePath)
            if (pathName.isEmpty()) {
                //root
                val files = listFolderFiles(pathName, null, 0)

                for (file in files) {
                    if (file != null && !file.recycled)
                        items.add(toNetItem(file))
                }
                return items
            }
            val subFolder: File? = findCachedFile(FileUtils.removeLastSeparator(pathName) + "/")
            XLog.dbg("listitems")
            if (subFolder != null) {
                val files = listFolderFiles(pathName, subFolder.id, 0)
                for (file in files) {
                    if (file != null && !file.recycled)
                        items.add(toNetItem(file))
                    XLog.dbg("F ${file?.fileName}")
                }
                return items
            }

            // resolve the folder part by part
            var testFile: File? = null
            val parts = pathName.split("/")
            var path = ""
            val len = parts.size - 1
            for (i in 0..len) {
                val name = parts[i]
                // Unlike listRecursive, each step here lists 10 levels below the named entry,
                // which also fills fileCache with that subtree.
                val files = listFolderFiles(path, testFile?.id, 10, name)

                path += "/$name"
                if (files.isEmpty()) break
                for (file in files) {
                    if (file != null && FileUtils.getFileName(file.fileName) == name) {
                        testFile = file
                        break
                    }
                }
                if (i == len) {
                    break
                }
            }

            if (testFile != null) {
                // Lists only the direct children of the folder that was found, skipping recycled
                // entries.
                val checkFiles = listFolderFiles(pathName, testFile.id, 0)
                checkFiles.forEach { file ->
                    XLog.dbg("# : ${file?.fileName}")
                    if (file != null && !file.recycled)
                        items.add(toNetItem(file))
                }
            }
        } catch (e: Exception) {
            XLog.error("list", e)
        }
        return items
    }

    // Moves one drive entry in one of three ways, chosen by comparing local paths. A rename is
    // used when the source's drive parent exists and both local paths share a parent. A
    // server-side copy followed by deleting the source is used when the local destination is a
    // file. Otherwise every local file under the destination folder is re-uploaded and the old
    // drive folder is deleted. Only IOException is caught here; other exceptions propagate.
    private fun moveFileOrFolder(fromPath: String, toPath: String): Boolean {
        return try {
            val relativePath = resolveAppPath(fromPath)
            val dstRelativePath = resolveAppPath(toPath)
            relativePath.let {
                // Despite its name, dstFile holds the drive file found at the source path.
                val dstFile = findFileByPath(it)
                if (dstFile != null) {
                    XLog.dbg("mv $fromPath -> $toPath")
                    val parentPath = FileUtils.getParentPath(dstRelativePath)
                    var parent = findFileByPath(parentPath)
                    if (parent == null) {
                        parent = createDirectories(parentPath)
                        if (parent == null) return false
                    }
                    // The local paths come from PanelManager.addNoteDir. The branch choice below
                    // reads the local destination, so the local move must already have happened.
                    val r = PanelManager.addNoteDir(fromPath)
                    val f0 = java.io.File(r)
                    val f2 = java.io.File(PanelManager.addNoteDir(toPath))
                    val sameParent = f2.parent.equals(f0.parent)
                    val dir = FileUtils.getParentPath(relativePath)

                    //simple rename
                    if (findFileByPath(dir) != null && sameParent) {
                        if (!updateFilePath(dstRelativePath, dstFile)) return false
                    } else if (f2.isFile) {
                        // copyFile gives the copy the destination name and parent. The source is
                        // removed for good with deleteFile, not moved to the recycle bin.
                        val dFile = copyFile(dstFile, dstRelativePath)
                        if (dFile == null) {
                            synchronized(fileCache) {
                                val existing = mutableListOf<NetItem>()
                                fileCache.forEach {
                                    if (it != null)
                                        existing.add(toNetItem(it))
                                }
                            }
                            return false
                        }
                        deleteFile(dstFile)
                    } else {
                        // folder: upload each local file to the new path, then remove the old folder
                        var allUploaded = true
                        FileUtils.listFileDeep(f2).forEach { f ->
                            var times = 3
                            var uploaded = false
                            XLog.dbg("uploadFile: ${f.absolutePath}")
                            do {
                                times--
                                val dst = PanelManager.removeNoteDir(f.absolutePath)
                                uploaded = upload(dst, f)
                                if (uploaded) break
                            } while (times > 0)
                            if (!uploaded) allUploaded = false
                        }
                        // If any file failed all three attempts, the old drive folder is kept and
                        // the move reports failure.
                        if (!allUploaded) return false
                        deleteFile(dstFile)
                    }
                    // Drops the old path and its descendants from fileCache, so stale entries are
                    // not returned for it.
                    uncacheFile(relativePath)
                    true
                } else {
                    false
                }
            }
        } catch (e: IOException) {
            XLog.error("hwMoveFile", e)
            false
        }
    }

    // Removes the file permanently. It returns true whenever execute does not throw, and false on
    // IOException; other exceptions propagate.
    private fun deleteFile(file: File): Boolean {
        try {
            return getDriveService().files().delete(file.id).execute()?.let { true } ?: true
        } catch (e: IOException) {
            XLog.error("deleteFile error", e)
        }
        return false
    }


    // Marks the file recycled and cuts fileName down with FileUtils.getFileName before sending the
    // whole object back, because the cached file holds a full path in fileName. It returns true
    // whenever execute does not throw.
    private fun moveToTrash(file: File): Boolean {
        try {
            val servC = getDriveService()
            file.recycled = true
            file.fileName = FileUtils.getFileName(file.fileName)
            return servC.files().update(file.id, file).execute()?.let { true } ?: true
        } catch (e: IOException) {
            XLog.error("hwDeleteFile", e)
        }
        return false
    }

    // Makes two requests. The first fetches only id and size, and the second streams the content.
    // Files under 20971520 bytes (20 MiB) use direct download; larger ones use the downloader's
    // non-direct mode. The content range 0..size-1 covers the whole file. Missing parent folders
    // are created locally. A DOWNLOAD_MANY_REQUESTS error also shows a toast.
    private fun downloadToFile(file: File, localPath: String): Boolean {
        try {
            XLog.dbg("hwDownLoadFile: $localPath , ${file.fileName}")
            val fileId = file.id ?: run {
                XLog.error("hwDownLoadFile fileId is null")
                return false
            }
            val requestC = getDriveService()
            val req = requestC.files().get(fileId)
            req.setFields("id,size")
            val size = req.execute().size
            val request = requestC.files().get(fileId)
            val downloader = request.getMediaHttpDownloader()
            // Example: a size of 1048576 gives isDirect true, while 31457280 gives false.
            val isDirect = size == null || size < 20971520
            downloader.setContentRange(0, size - 1)
                    .setDirectDownloadEnabled(isDirect)
            downloader.setProgressListener(DownloadProgressLogger)
            val f = java.io.File(localPath)
            if (!f.parentFile.exists()) {
                f.parentFile.mkdirs()
            }
            request.executeContentAndDownloadTo(FileOutputStream(f))
            return true
        } catch (e: Exception) {
            XLog.error("hwDownLoadFile", e)

            if (e is HttpResponseException) {
                XLog.dbg("message: ${e.message}")
                XLog.dbg("exist: ${e.message?.contains("DOWNLOAD_MANY_REQUESTS")}")
                e.message?.let {
                    if (it.contains("DOWNLOAD_MANY_REQUESTS")) {
                        showToast(StringRes.download_many_requests)
                    }
                }
            }
            return false
        }
    }

    companion object {
        /**
         * drive folder that holds the app's files
         */
        val appRootPath: String
            get() = appRoot

        /**
         * Only the exact string "hwDrive" selects this storage.
         */
        fun isHuaweiServer(server: String): Boolean {
            return "hwDrive" == server
        }

        /**
         * The tested literal begins with "/", so the first branch is taken and appRoot has no
         * leading separator. resolveAppPath then adds one "/" between appRoot and the relative
         * path.
         */
        private val appRoot: String = if ("/\u4eab\u505a\u7b14\u8bb05".startsWith("/")) {
            "\u4eab\u505a\u7b14\u8bb05"
        } else {
            "/\u4eab\u505a\u7b14\u8bb05"
        }

        /**
         * Keys include the leading dot, for example ".png" maps to "image/png".
         */
        private val mimeTypes = HashMap<String, String>()

        init {
            mimeTypes.put(".doc", "application/msword")
            mimeTypes.put(".jpg", "image/jpeg")
            mimeTypes.put(".mp3", "audio/x-mpeg")
            mimeTypes.put(".mp4", "video/mp4")
            mimeTypes.put(".pdf", "application/pdf")
            mimeTypes.put(".png", "image/png")
            mimeTypes.put(".txt", "text/plain")
        }

        /**
         * Reset to false by startSignIn. The delayed hint appears only if this is still false when
         * its check runs.
         */
        var loginED = false

        /**
         * Set once the sign-in hint has been shown. startSignIn then stops queuing the hint again.
         */
        private var loginToastShown = false

        /**
         * Requests an access token, an ID token, the two drive scopes and the base ID scope, then
         * starts the sign-in activity for a result under the given code. The caller's activity
         * receives the outcome through its result callback.
         */
        fun startSignIn(activity: Activity, code: Int) {
            Utils.runInUIThread({
                loginED = false
                XLog.dbg("start huawei")
                if (!loginToastShown) {
                    // The inner block runs after the 2000 argument given to Utils.runInUIThread,
                    // so the hint is shown only if loginED was not set to true before then.
                    Utils.runInUIThread(2000, {
                        if (activity != null && !loginED) {
                            loginToastShown = true
                            Toast.makeText(activity, StringRes.login_huawei_drive, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
                val scopeList = ArrayList<Scope>()
                scopeList.add(Scope("https://www.huawei.com/auth/drive"))
                scopeList.add(Scope("https://www.huawei.com/auth/drive.appdata"))
                scopeList.add(HuaweiIdAuthAPIManager.HUAWEIID_BASE_SCOPE)
                val hwIdAuthParams = HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAccessToken().setIdToken().setScopeList(scopeList).createParams()
                val service = HuaweiIdAuthManager.getService(activity, hwIdAuthParams)
                val signInIntent = service.signInIntent
                activity.startActivityForResult(signInIntent, code)
            })
        }
    }

    // Stores the context used by getDriveService and showToast. It returns 0 on success, or
    // 900150001 when unionId or accessToken is null or empty.
    fun login(context: Context): Int {
        this.context = context
        return initCredential(unionId, accessToken, accessMethod)
    }

    // Does no network refresh of its own; it hands back the current accessToken field.
    private val accessMethod = object : DriveCredential.AccessMethod {

        override fun refreshToken(): String? {
            return this@HuaweiDriveStorage.accessToken
        }
    }

    var activity: Activity? = null
    private var verbose = false
    // Monitor used only by createDirectory.
    private val syncLock = "d"


    // Posts a long toast on the UI thread using context. When the toast exposes its default view,
    // the message TextView is enlarged to toastTextSize; if getView returns null, the toast keeps
    // its default text size.
    fun showToast(textRes: Int) {
        Utils.runInUIThread {
            val toast = Toast.makeText(context, textRes, Toast.LENGTH_LONG)
            val view: View? = toast.getView()
            view?.let { v ->
                if (v is ViewGroup) {
                    val message = v.findViewById<View?>(android.R.id.message)
                    if (message != null && message is TextView) {
                        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toastTextSize)
                    }
                }
            }
            toast.show()
        }
    }


    // Drive files whose fileName holds the full path, with folders ending in "/". It serves as a
    // path lookup table. All access is synchronized on the list itself, and cacheFile keeps
    // fileName values unique.
    private val fileCache = ArrayList<File>()
    private fun toNetItem(file: File) = file.toNetItem()
    private fun isFolder(file: File) = file.isFolder()

    // Copies the file on the server into the folder that contains `to`, under the last name of
    // `to`. It first sets editedTime, fileName and parentFolder on the source object itself. It
    // returns null when the source has no name, when the destination parent is missing, or on
    // IOException.
    private fun copyFile(source: File, to: String): File? {

        return try {
            val parentPath = FileUtils.getParentPath(to)
            val parent = findFileByPath(parentPath)
            if (source.fileName == null || parent == null) {
                XLog.error("copyFile arguments error")
                return null
            }
            source.editedTime = DateTime(System.currentTimeMillis())
            source.fileName = FileUtils.getFileName(to)
            // The parent must already exist; this method does not create folders.
            source.parentFolder = Collections.singletonList(parent.id)
            val copy = getDriveService().files().copy(source.id, source)
            copy.setFields("*")
            copy.execute()
        } catch (e: IOException) {
            XLog.error("hwCopyFile", e)
            null
        }
    }

    // Returns the existing folder when it is found. With a known parent, it creates one folder of
    // the drive folder mime type and caches it; if that fails, it looks the path up again. With no
    // parent, it calls itself for each cumulative prefix, for example "a/b/c" gives "a/", then
    // "a/b/", then "a/b/c/". The last folder is returned, or null at the first failure.
    private fun createDirectories(dirPath: String): File? {
        val file = findFileByPath(dirPath)
        if (file != null) return file
        val parentPath = FileUtils.getParentPath(dirPath)
        XLog.dbg("hwCreateDir: $dirPath")
        val parentId = findFileIdByPath(parentPath)
        val dirName = FileUtils.getFileName(dirPath)
        val map = HashMap<String, String>()
        map["appProperties"] = "property"
        val servC = getDriveService()
        return if (parentId != null) {

            val content = File()
            content.fileName = dirName
            content.parentFolder = Collections.singletonList(parentId)
            content.appSettings = map
            content.mimeType = "application/vnd.huawei-apps.folder"

            try {
                val file = servC.files().create(content).execute()
                cacheFile(file)
                file
            } catch (e: Exception) {
                XLog.error("hwCreateDirectory", e)
                findFileByPath(dirPath)
            }
        } else {
            // parent is missing: create every part of the path in turn
            var folder = ""
            var createdFolder: File? = null
            val files = dirPath.split("/")
            for (subDir in files) {
                folder += "$subDir/"
                createdFolder = createDirectories(folder)
                if (createdFolder == null) return null
            }
            createdFolder
        }
    }

    // Uploads a new drive file into the parent of drivePath, creating missing folders first. The
    // drive name comes from the local file's name; the last segment of drivePath is not used.
    // Files under 20 MiB use direct upload. The new file is not added to fileCache. It returns
    // false when the local file is missing or any step fails.
    fun createFile(drivePath: String, file: java.io.File): Boolean {
        if (!file.exists()) return false
        try {
            val content = FileContent(null, file)
            val parentPath = FileUtils.getParentPath(drivePath)
            XLog.dbg("create $drivePath, @ $parentPath")
            var parent = findFileByPath(parentPath)
            if (parent == null) {
                parent = createDirectories(parentPath)
                if (parent == null) {
                    XLog.error("uploadFile: create parent file failed")
                    return false
                }
            }
            val hwFile = File().setFileName(file.name).setParentFolder(Collections.singletonList(parent.id))
            val servC = getDriveService()
            val request = servC.files().create(hwFile, content)
            val direct = file.length() < 20971520
            val uploader = request.mediaHttpUploader
            uploader.setDirectUploadEnabled(direct)
            request.execute()
            XLog.dbg("hwCreate")
        } catch (e: Exception) {
            XLog.error("hwCreateFile", e)
            return false
        }
        return true
    }

    // Replaces the content of dstFile and renames it to the last segment of relativePath. If the
    // drive reports that the file is in the recycle bin, it restores the entry at that path and
    // calls itself once with retryDeleted true, which stops a second retry.
    private fun updateFileContent(relativePath: String, dstFile: File, file: java.io.File, retryDeleted: Boolean): Boolean {
        try {
            if (file.exists() && !TextUtils.isEmpty(relativePath)) {
                val content = FileContent(null, file)
                val update = File()
                update.fileName = FileUtils.getFileName(relativePath)
                val request = getDriveService().files().update(dstFile.id, update, content)
                val direct = file.length() < 20971520
                val uploader = request.mediaHttpUploader
                uploader.setDirectUploadEnabled(direct)
                request.execute()
            } else {
                XLog.error("updateFile error, need to create file.")
                return false
            }
        } catch (e: Exception) {
            XLog.error("hwUpdateFile, $retryDeleted", e)
            if (!retryDeleted) {
                val msg = e.message
                if (msg != null && msg.contains("File or folder is in recycle bin")) {
                    // restore the file from the recycle bin, then try once more
                    val recycledFile = findFileByPath(relativePath)
                    XLog.dbg("in recycle: $recycledFile")
                    if (recycledFile != null) {
                        try {
                            val servC = getDriveService()
                            recycledFile.recycled = false
                            // The restored entry takes the local file's name, replacing the
                            // full-path fileName taken from the cache.
                            recycledFile.fileName = file.name

                            servC.files().update(recycledFile.id, recycledFile).execute()
                            XLog.dbg("back from recycled")
                            return updateFileContent(relativePath, dstFile, file, true)
                        } catch (e: IOException) {
                            XLog.error("hwDeleteFile", e)
                        }
                    }
                }
            }
            return false
        }
        return true
    }

    // Returns 900150001 when unionId or accessToken is null or empty; otherwise it installs the
    // credential and returns 0. The 0 is returned even if creating the app root or the update
    // check fails, because those errors are swallowed or logged.
    private fun initCredential(unionId: String?, accessToken: String?, accessMethod: DriveCredential.AccessMethod): Int {
        var ret = 0
        if (StringUtils.isNullOrEmpty(unionId) || StringUtils.isNullOrEmpty(accessToken)) {
            ret = 900150001
            XLog.dbg("#!unionID: $unionId")
        } else {
            XLog.dbg("#unionID: $unionId")
            credential = DriveCredential.Builder(unionId, accessMethod).build().setAccessToken(accessToken)
            // make sure the app root folder exists
            try {
                // "." resolves to appRootPath, so this creates the app root folder the first time
                // this storage is used.
                if (!exists2(".")) {
                    createDirectories(HuaweiDriveStorage.appRootPath)
                }
            } catch (ignore: Exception) {
            }
            checkForUpdate()
        }
        return ret
    }

    /**
     * opens the update page announced by the drive service, if any
     */
    private fun checkForUpdate() {
        val about = fetchAboutInfo()
        openUpdateUrl(about)
    }

    // Opens updateUrl in a viewer only when there is an activity, needUpdate is the Boolean true,
    // and the URL is a non-empty https link. A missing viewer app is ignored.
    private fun openUpdateUrl(about: About?) {
        if (about != null) {
            activity?.let { act ->
                val needUpdate = about.get("needUpdate")
                if (needUpdate is Boolean) {
                    val update = needUpdate
                    if (update) {
                        val updateUrl = about.get("updateUrl")
                        val url = if (updateUrl is String) updateUrl else ""
                        if (!TextUtils.isEmpty(url)) {
                            val uri = Uri.parse(url)
                            if ("https" == uri.scheme) {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                try {
                                    act.startActivity(intent)
                                } catch (ignore: ActivityNotFoundException) {
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    // Asks for all fields of the drive's about resource. It returns null on any failure.
    private fun fetchAboutInfo(): About? {
        var resp: About? = null
        try {
            val request = getDriveService().about().get()
            resp = request.setFields("*").execute()
        } catch (e: Exception) {
            XLog.error("huawei getInfo", e)
        }

        return resp
    }

    // Builds a new Drive client on every call. With no credential, it first tries login with the
    // stored context, which must be non-null, and starts sign-in when unionId or accessToken is
    // missing. The client is still built with the credential as it stands after that.
    private fun getDriveService(): Drive {
        if (credential == null) {
            // 900150001: no credential, ask the user to sign in
            val result = login(context!!)
            if (result == 900150001) {
                startSignIn(activity!!, 1902)
            }
        }
        return Drive.Builder(credential, context).build()
    }

    // Sends only the new name and, when the parent folder of dstRelativePath is found, the new
    // parentFolder. If the parent is not found, the entry is renamed in place.
    private fun updateFilePath(dstRelativePath: String, dstFile: File): Boolean {
        try {
            if (TextUtils.isEmpty(dstRelativePath)) {
                XLog.error("moveFile error.")
                return false
            }
            val update = File()
            update.fileName = FileUtils.getFileName(dstRelativePath)
            val parentPath = FileUtils.getParentPath(dstRelativePath)
            val folder = findFileByPath(parentPath)
            if (folder != null) {
                update.parentFolder = Collections.singletonList(folder.id)
            }
            val servC = getDriveService()
            val dstFileId = dstFile.id
            servC.files()
                    .update(dstFileId, update)
                    .execute()

            return true
        } catch (e: Exception) {
            XLog.error("hwUpdateFile", e)
        }
        return false
    }

    // Deduplicates by the full-path fileName, so the first File cached for a path stays until
    // uncacheFile removes it.
    private fun cacheFile(file: File) {
        val lastPath = file.fileName
        if (findCachedFile(lastPath) == null) {
            synchronized(fileCache) {
                fileCache.add(file)
            }
        }
    }

    // Removes the entry for the path and every entry below it. For name "X/a", the entries "X/a",
    // "X/a/" and "X/a/b.png" are removed, while "X/ab" is kept.
    private fun uncacheFile(path: String) {
        val name = FileUtils.removeLastSeparator(path).toString()
        synchronized(fileCache) {
            fileCache.removeAll { f -> f.fileName?.let { it == name || it.startsWith("$name/") } ?: false }
        }
    }

    // A linear scan. The query has one trailing separator stripped, and the result must equal the
    // stored fileName exactly.
    private fun findCachedFile(path: String): File? {
        val name = FileUtils.removeLastSeparator(path)
        synchronized(fileCache) {
            for (file in fileCache) {
                if (file != null) {
                    if (verbose) {
                        XLog.dbg("$path #-> ${file.fileName},  ($name)")
                    }
                    if (name == file.fileName) {
                        if (verbose) {
                            XLog.dbg("find: #>> ${file.fileName}")
                        }
                        return file
                    }
                }
            }
            return null
        }
    }

    private fun findFileIdByPath(relativePath: String): String? {
        return findFileByPath(relativePath)?.id
    }

    // Example: "notes/a.png" becomes appRootPath + "/notes/a.png", with any doubled separators
    // collapsed by FileUtils.removeDoubleSeparator.
    private fun resolveAppPath(relativePath: String): String {
        return if ("." == relativePath) {
            appRootPath
        } else
            FileUtils.removeDoubleSeparator(appRootPath + "/" + relativePath)
    }

    /**
     *
     * @param pathName path put before the name of each listed file
     * @param parentId id of the folder to list, the root folder if null
     * @param folderCount how many levels of sub folders are listed as well
     * @param singleName only list files with this name
     * @return the files found
     */
    private fun listFolderFiles(pathName: String, parentId: String?, folderCount: Int, singleName: String? = null): List<File> {
        // Example: parentId "p1" with singleName "x" gives the query "'p1' in parentFolder and
        // fileName = 'x'".
        var q: String = if (parentId == null) "'root' in parentFolder" else "'$parentId' in parentFolder"

        if (singleName != null) {
            q += " and fileName = '$singleName'"
        }
        // Builds the prefix for child names. For example, pathName "/R/a" gives "R/a/", and an
        // empty pathName gives "".
        val parent = pathName.removePrefix("/")
        val files = ArrayList<File>()
        var absPath = if (parent.isNotEmpty()) FileUtils.removeLastSeparator(parent) + "/" else ""
        absPath = absPath.removePrefix("/")

        try {
            val servC = getDriveService()
            val fileReq = servC.files().list()
            var fileList: FileList
            do {
                fileList = fileReq.setQueryParam(q)
                        .setOrderBy("fileName")
                        .setPageSize(1000)
                        .setFields("category,nextCursor,files(id,fileName,size,recycled,mimeType,createdTime,editedTime)")
                        .execute()


                val items = fileList.files
                items.forEach { file ->
                    // store the full path in the file name; folders end with "/"
                    val lastPath = file.fileName
                    // Rewrites the name in place. The file "c.png" listed under "R/a" becomes
                    // "R/a/c.png", and a folder "d" becomes "R/a/d/".
                    file.fileName = absPath + lastPath + if (isFolder(file)) {
                        "/"
                    } else ""
                    val recycled = file.recycled
                    // Recycled entries are renamed but neither returned nor cached.
                    if (recycled) {
                        return@forEach
                    }

                    files.add(file)
                    cacheFile(file)

                    val dummyFolder = isFolder(file)
                    // Each nested call lowers folderCount by one, so a value of 10 descends at
                    // most 10 folder levels below this one.
                    if (dummyFolder && folderCount > 0) {
                        files.addAll(listFolderFiles(file.fileName, file.id, folderCount - 1))
                    }
                }

                val cursor = fileList.nextCursor
                fileReq.setCursor(cursor)
            } while (!StringUtils.isNullOrEmpty(cursor))

        } catch (e: Exception) {
            XLog.error("hwListFiles: $pathName", e)
        }

        return files
    }

    // finds a drive file by its full path, looking in the cache first
    private fun findFileByPath(relativePath: String): File? {

        val defaultRoot = File()
        defaultRoot.id = "root"

        if (relativePath.isEmpty()) {
            return defaultRoot
        } else {
            val foundFile = findCachedFile(FileUtils.removeLastSeparator(relativePath).toString())
            if (foundFile != null) {
                if (verbose) {
                    XLog.dbg("in files : $relativePath file")
                }
                return foundFile
            }
        }


        // resolve the path part by part
        var testFile: File? = null
        val parts = relativePath.split("/")
        var path: String = ""

        if (parts.isEmpty()) {
            return defaultRoot

        } else {
            val name = FileUtils.removeLastSeparator(relativePath).toString()
            val len = parts.size - 1
            for (i in 0..len) {
                val partName = parts[i]
                val files = listFolderFiles(path, testFile?.id, 10, partName)
                // The path gets a leading "/", which listFolderFiles strips before building child
                // names.
                path += "/$partName"

                if (files.isEmpty()) break
                for (file in files) {
                    // The match is against the whole requested path, not the segment. It succeeds
                    // only on the level where the stored full path equals the target.
                    if (file != null && FileUtils.removeLastSeparator(file.fileName) == name) {
                        testFile = file
                        break
                    }
                }
                if (i == len) {
                    break
                }
            }
        }

        if (testFile != null) {
            cacheFile(testFile)

        }
        return testFile
    }

}

/**
 * Registered by downloadToFile as the progress listener; each callback reads downloader.progress.
 */
private object DownloadProgressLogger : MediaHttpDownloaderProgressListener {
    override fun progressChanged(downloader: MediaHttpDownloader) {
        downloader.progress
    }
}
