/*
 * Drag-and-drop handler that inserts dropped images and plain text into the given PanelManager at
 * the drop point. On each drag event it reports whether the clip offers plain text, any image
 * type, or a "windowscast" label. On a drop it walks at most the first 8 clip items. Images with a
 * "windowscast" label are checked one by one from their URIs, while other drops are handled by the
 * clip's first MIME type. Image insertion runs on worker threads behind a loading indicator.
 */
package com.obtenor.draw

import android.content.ClipDescription
import android.view.DragEvent
import android.view.View

import com.obtenor.draw.utils.FileUtil
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class PadDragListener(private val activity: PadActivity, private val manager: PanelManager) : View.OnDragListener {
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        event?.let { event ->
            val action = event.action
            val clipData = event.clipData
            val clipDescription = event.clipDescription
            var validMimeType = false
            if (clipDescription != null) {
                // A null label becomes an empty string so the "windowscast" checks below can run
                // on it.
                val label = if (clipDescription.label == null) "" else clipDescription.label.toString()
                validMimeType = (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        or clipDescription.hasMimeType("image/*") or label.contains("windowscast"))
                val x = event.x
                val y = event.y
                if (action == DragEvent.ACTION_DROP) {
                    if (label.contains("windowscast")) {
                        // Only the first 8 items are taken: with 11 dropped items, indices 0 to 7
                        // are inserted and the hint at the end is shown.
                        var image_count = if (clipData.itemCount >= 8) 8 else clipData.itemCount
                        for (i in 0 until image_count) {
                            val dataItem = clipData.getItemAt(i)
                            // Items without a URI are skipped; paths that Utils.isImageFile
                            // rejects show an unsupported-item toast instead.
                            dataItem.uri?.let {
                                val imagePath = FileUtil.getFilePath(it, activity, "image/*")
                                XLog.dbg("##### : ${imagePath}")
                                if (Utils.isImageFile(imagePath)) {
                                    activity.showLoading()
                                    // Each image gets its own worker thread and its own loading
                                    // show and dismiss pair.
                                    Utils.runInNewThread {
                                        manager.insertImage(imagePath, true, true, x, y)
                                        activity.dismissLoading()
                                    }
                                } else {
                                    activity.showToast(R.string.unsupport_item)
                                }
                            }
                        }
                    }

                    clipData?.let {
                        // The first MIME type decides how every item is handled; the !! holds
                        // because this runs inside the non-null check above.
                        val mimeType = clipDescription!!.getMimeType(0)
                        if (mimeType != null) {
                            var image_count = if (it.itemCount >= 8) 8 else it.itemCount
                            for (i in 0 until image_count) {
                                val dataItem = clipData.getItemAt(i)
                                // "windowscast" images were already handled by the loop above and
                                // are excluded here so they are not inserted twice.
                                if (mimeType.contains("image/") && !label.contains("windowscast")) {
                                    XLog.dbg("uri: ${dataItem.uri}")
                                    val imagePath = FileUtil.getFilePath(dataItem.uri, activity, mimeType)
                                    XLog.dbg("##### : ${imagePath}")
                                    activity.showLoading()
                                    Utils.runInNewThread {
                                        manager.insertImage(imagePath, true, true, x, y)
                                        activity.dismissLoading()
                                    }
                                } else if (mimeType == ClipDescription.MIMETYPE_TEXT_PLAIN) {
                                    val text = dataItem.text
                                    if (!text.isNullOrEmpty()) {
                                        // Text is placed at the drop coordinates, passing 30 dp
                                        // converted to pixels.
                                        manager.insertText(text.toString(), Utils.dpiTopixel(activity.applicationContext,30f), event.x, event.y, false, true)
                                    }
                                }
                            }
                        }

                        // The hint appears only for more than 8 items; exactly 8 items are all
                        // inserted with no hint.
                        if (it.itemCount > 8) {
                            activity.showTost(R.string.hint_max_insert_image)
                        }
                    }
                }
            }
            // This is returned for every action, so for a clip of an unlisted type it answers
            // false to ACTION_DRAG_STARTED. Under Android's drag rules, this view then gets no
            // more events for that drag.
            return validMimeType
        }
        // A null event is declined.
        return false
    }
}
