/*
 * Holds a storage-neutral view of a remote entry, a path and a folder flag, built from either a
 * WebDAV resource or a Drive file. The Drive constructor first runs the WebDAV one with null,
 * which sets an empty path and false, and then overwrites both. Callers may rewrite the path
 * later, but the folder flag is fixed at construction.
 */
package app.cloud

import com.huawei.cloud.services.drive.model.File
import com.obtenor.paint.utils.Utils

class NetItem
{
    var path: String = ""
    var isDirectory: Boolean = false
        private set
    fun isFolder() = isDirectory

    // <-------------------------------------------------------->
    // <--------------          WEBDAV API         -------------->
    // <-------------------------------------------------------->
    constructor(wdItem: com.thegrizzlylabs.sardineandroid.DavResource?) {
        this.path          = wdItem?.path ?: ""
        this.isDirectory   = wdItem?.isDirectory ?: false
    }
    // <-------------------------------------------------------->
    // <------------------------ DRIVE ------------------------->
    // <-------------------------------------------------------->
    constructor(remoteObject: File) : this(
        null)
    {
        this.isDirectory   = remoteObject.isFolder()
        // Removes the app root folder prefix wherever it appears in the file name, leaving a path
        // relative to that folder.
        this.path          = remoteObject.fileName.replace("${HuaweiDriveStorage.appRootPath}/", "")
    }

    // Serialized with Gson, so the text is JSON of the fields.
    override fun toString()
        = Utils.gsonToString(this)
}
