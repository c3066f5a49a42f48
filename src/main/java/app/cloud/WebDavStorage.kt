/*
 * Implements the NetStorage contract against a WebDAV server through a Sardine client, mapping
 * relative paths to full URLs under a preset server folder. Every operation goes through buildUrl,
 * which needs webDavInfo set first, and login must run before listing so that basePath can be
 * stripped from returned item paths. Folder creation walks path segments in order, because WebDAV
 * only creates a collection whose parent exists. Most methods log exceptions and turn them into
 * false or an empty list, but download and getItem let them reach the caller.
 */
package app.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WebDavStorage : NetStorage() {
    /**
     * Preset server locations, each pairing a server URL with the folder under it that holds the
     * app's data.
     */
    companion object Presets {
        class ServerInfo(val url: String, val path: String)
        private val jianguoyunInfo   = ServerInfo("https://dav.jianguoyun.com/dav", "/享做笔记5")
        private val boxInfo          = ServerInfo("https://dav.box.com/dav", "/享做笔记5")
        private val powerFolderInfo  = ServerInfo("https://my.powerfolder.com/webdav", "/享做笔记5")
        /**
         * Built anew on each access, so the system property draw.webdav.url is read every time and
         * overrides the default URL.
         */
        private val customInfo get() = ServerInfo(System.getProperty("draw.webdav.url", "http://203.0.113.63/remote.php/webdav"), "/享做笔记5")

        val jianguoyun get() = jianguoyunInfo
        val box get() = boxInfo
        val powerFolder get() = powerFolderInfo
        val custom get() = customInfo
    }

    /**
     * Must be set before any call that builds a URL. While it is null, getRootUrl and
     * getRemotePath return empty strings.
     */
    var webDavInfo: ServerInfo?  = null
    /**
     * One client per storage instance, so the credentials set by login apply to all later
     * requests.
     */
    private val client: com.thegrizzlylabs.sardineandroid.Sardine = com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine()
    /**
     * Server-side path of the root folder, recorded by login and stripped from item paths. It
     * stays empty if login could not read the root.
     */
    private var basePath = ""

    /**
     * Errors are swallowed so that an existing folder, or any other failure, does not stop the
     * caller's walk through the path.
     */
    private fun ensureFolder(path: String) {
        try {
            client.createDirectory(path)
        } catch (e: Exception) { }
    }

    /**
     * Ensures the root folder, then each prefix of the path in order, so a/b gives a/ and then
     * a/b/, since a folder can only be created inside an existing one. An empty path stops after
     * the root.
     */
    override fun createDirectory(relativePath: String): Boolean {
        return try {
            ensureFolder(buildUrl(""))
            if (relativePath.isEmpty()) return true
            var url = buildUrl(relativePath)
            var p = ""
            relativePath.split("/").forEach {
                p += "$it/"
                ensureFolder(buildUrl(p))
            }
            true
        } catch (e: Exception) {
            XLog.error("net createDirectory", e)
            false
        }
    }

    /**
     * Any failure, including a missing item, returns false.
     */
    override fun delete2(relativePath: String) = try {
        client.delete(buildUrl(relativePath))
        true
    }
    catch (e: Exception) { false }

    /**
     * Returns false only when the remote file is missing. Errors from the existence check, the
     * request or the copy are not caught and reach the caller.
     */
    override fun download(relativePath: String, file: File): Boolean {
        val remoteFilePath = buildUrl(relativePath)
        if (!client.exists(remoteFilePath)) {
            XLog.error("downloadFile: net download $remoteFilePath is not exist")
            return false
        }

        file.parentFile?.mkdirs()

        val stream = client.get(remoteFilePath)
        try {
            // The existing file is removed and recreated so that the append-mode stream below
            // starts from an empty file.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        } catch (e: Exception) {
            XLog.error("download file, local error", e)
        }
        stream.apply {
            val outPutStream = FileOutputStream(file, true)
            var read: Int
            val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
            available()
            // Copies in chunks of DEFAULT_BUFFER_SIZE until read returns -1 at the end of the
            // stream.
            do {
                read = stream.read(bytes)
                if (read != -1) {
                    outPutStream.write(bytes, 0, read)
                }
            } while (read != -1)
            outPutStream.flush()
            outPutStream.close()
            close()
        }
        return true
    }

    override fun exists2(relativePath: String) = try
    {
        client.exists(buildUrl(relativePath))
    }
    catch (e: Exception) { false }

    /**
     * With no list, asks the server. Otherwise it compares paths with any trailing separator
     * removed, so docs/ finds an item whose path is docs.
     */
    override fun containsItem(relativePath: String, list: List<NetItem>?): Boolean {
        return when {
            list == null -> {
                exists2(relativePath)
            }
            else -> {
                val cleanPath = FileUtils.removeLastSeparator(relativePath)
                var found = false
                list.forEach {
                    val searchPath = cleanPath
                    if (FileUtils.removeLastSeparator(it.path) == searchPath) {
                        found = true
                    }
                }
                return found
            }
        }
    }

    /**
     * Checks the local network state first so that no request is made while offline, then probes
     * the server URL rather than the app folder.
     */
    override fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Utils.isNetworkAvailed(cm)) {
            return false
        }
        return try {
            client.exists(getServerUrl())
        }
        catch (e: Exception) {
            XLog.error("isConnected", e)
            false
        }
    }

    /**
     * Normalizes the path to end with a slash, so empty becomes / and notes becomes notes/. It
     * then lists that folder and descends into each subfolder. A failure part way returns whatever
     * was collected so far.
     */
    override fun listRecursive(relativePath: String): List<NetItem> {
        val remotePath = getRemotePath()
        val items = ArrayList<NetItem>()
        var p = relativePath
        if (p.isEmpty()) {
            p = "/"
        }
        if (p[p.length-1] != '/') {
            p += "/"
        }
        val cleanPath = FileUtils.removeLastSeparator(p)

        try {
            val url = buildUrl(p)
            val resources = client.list(url)
            for (resource in resources) {
                // Resource paths come back as full server paths, so the server path and preset
                // folder are cut off to leave a path relative to the app folder.
                val clippedPath = resource.path.removePrefix(remotePath)

                // skip the listed folder itself
                if (FileUtils.removeLastSeparator(clippedPath) == FileUtils.removeLastSeparator(cleanPath)) {
                    continue
                }
                if (resource.isDirectory) {
                    items.add(resource.toNetItem(basePath))

                    // Recursion is skipped for paths of one character or less and for the folder
                    // being listed, which keeps the same folder from being listed again.
                    if (clippedPath.length > 1 && clippedPath != p) {
                        items.addAll(listRecursive(clippedPath))
                    }
                }
                else {
                    items.add(resource.toNetItem(basePath))
                }
            }
        }
        catch (e: Exception) {
            XLog.error("list", e)
        }
        return items
    }

    /**
     * Unlike listRecursive, keeps every entry the server returns and does not skip the one for the
     * listed folder.
     */
    override fun listChildren(relativePath: String): List<NetItem> {
        val items = ArrayList<NetItem>()
        try {
            val url = buildUrl(relativePath)
            XLog.dbg("URL: $url")
            val resources = client.list(url)
            for (resource in resources) {
                items.add(resource.toNetItem(basePath))
            }
        }
        catch (e: Exception) {
            XLog.error("list", e)
        }
        return items
    }

    override fun move(relativePath: String, toPath: String): Boolean {
        return try {
            // The true flag lets the move overwrite an existing item at the destination.
            client.move(buildUrl(relativePath), buildUrl(toPath), true)
            true
        }
        catch (e: Exception) {
            XLog.error("net move", e)
            false
        }
    }

    override fun upload(relativePath: String, file: File): Boolean {
        if (!file.exists()) return false
        val fileName = file.name
        // Note files are checked first, so they are sent as octet-stream whatever their extension.
        val mimeType = when {
            PanelManager.isNoteFile(file) -> {
                "application/octet-stream"
            }
            fileName.endsWith(".json") -> {
                "application/json"
            }
            fileName.endsWith(".pdf") -> {
                "application/pdf"
            }
            else -> {
                "application/octet-stream"
            }
        }
        val remoteFilePath = buildUrl(relativePath)
        return try {
            // Builds the parent folder path from every segment but the last, so a/b/c.pdf gives
            // a/b/ and its folders exist before the put. A top-level file gives an empty path, and
            // only the root is ensured.
            var p = ""
            val temp = relativePath.split("/")
            for (i in 0 until temp.size - 1) {
                p += "${temp[i]}/"
            }
            createDirectory(p)
            client.put(remoteFilePath, file, mimeType)
            true
        }
        catch (e: Exception) {
            XLog.error("net put", e)
            false
        }
    }

    /**
     * Server URL plus the preset folder, always ending in a slash, so buildUrl can append a
     * relative path directly.
     */
    fun getRootUrl(): String {
        return webDavInfo?.let {
            it.url + it.path + "/"
        } ?: ""
    }

    fun getServerUrl(): String {
        return webDavInfo?.url ?: ""
    }

    @Throws(IOException::class)
    fun getItem(path: String): NetItem? {
        val items = client.list(buildUrl(path))
        return when {
            items.isEmpty() -> {
                null
            }
            else -> {
                items.first().toNetItem(basePath)
            }
        }
    }

    /**
     * Encodes each segment with Utils.encodeURL while keeping the slashes, drops one leading slash
     * and collapses doubled separators before prefixing the root URL. For example, a/b becomes the
     * root URL followed by the encoded a, a slash and the encoded b.
     */
    fun buildUrl(path: String): String {
        var url = ""
        val temp = path.split("/")
        for (i in 0 until temp.size - 1) {
            url += "${Utils.encodeURL(temp[i])}/"
        }
        if (temp.isNotEmpty()) {
            url += Utils.encodeURL(temp.last())
        }
        if (url.startsWith("/")) url = url.substring(1)
        url = FileUtils.removeDoubleSeparator(url)
        return getRootUrl() + url
    }

    @Throws(IOException::class)
    fun login(userName: String, password: String) {
        client.setCredentials(userName, password)

        setUserName(userName)
        if (!exists2("/")) {
            createDirectory("/")
        }
        runCatching { getItem("/") }.getOrNull()?.let {
            basePath = FileUtils.removeDoubleSeparator(it.path + "/")
        }
        XLog.dbg("init webdav: $basePath")
    }

    /**
     * Path part of the server URL followed by the preset folder, so a server URL ending in /dav
     * gives /dav plus the folder. listRecursive strips this from resource paths.
     */
    fun getRemotePath(): String {
        return when (webDavInfo) {
            null -> ""
            else -> {
                val url = Uri.parse(webDavInfo!!.url)
                val path = url.path + webDavInfo!!.path
                return path
            }
        }
    }
}
