/*
 * Converts a WebDAV resource to a NetItem, removing startPath wherever it occurs in the path.
 */
package app.cloud

fun com.thegrizzlylabs.sardineandroid.DavResource.toNetItem(startPath: String): NetItem {
    return NetItem(this).apply {
        path = path.replace(startPath, "")
    }
}
