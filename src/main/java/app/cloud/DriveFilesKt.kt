/*
 * Drive File helpers that detect folders by their MIME type and wrap files as NetItem.
 */
package app.cloud

import com.huawei.cloud.services.drive.model.File

fun File.isFolder()
        = mimeType.contains("vnd.huawei-apps.folder")

fun File.toNetItem()
        = NetItem(this)
