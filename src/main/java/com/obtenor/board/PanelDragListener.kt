/*
 * Handles drag and drop for a drawing panel. A drag is accepted when its clip description carries
 * an image or plain-text type, or has a label containing windowscast. On drop, up to MAX_INSERT
 * items are inserted at the drop point into the panel manager. Image inserts run on new threads
 * behind a loading indicator, each through a consumer that inserts the image and then hides the
 * indicator. Text is inserted straight away, sized from 30 dp.
 */
package com.obtenor.board

import android.view.DragEvent
import android.view.View

import com.obtenor.board.utils.FileUtil
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

// 一次拖入最多插入的条目数
private const val MAX_INSERT = 8

class PanelDragListener(val activity: PadActivity, val manager: PanelManager) : View.OnDragListener {

    override fun onDrag(v: View, event: DragEvent): Boolean {
        val action = event.action
        val data = event.clipData
        val des = event.clipDescription
        var res = false
        // A drag with no clip description is refused, and nothing is inserted.
        if (des != null) {
            val label = des.label?.toString() ?: ""
            // This flag is returned for every event, not only the drop. A false result on the
            // start event means the view gets no more events from that drag.
            res = des.hasMimeType("image/*") or des.hasMimeType("text/plain") or label.contains("windowscast")
            if (action == DragEvent.ACTION_DROP) {
                val x = event.x
                val y = event.y
                if (label.contains("windowscast")) {
                    // The item count is capped at MAX_INSERT. For example, 10 items give 8 and 3
                    // items give 3.
                    val count = if (data.itemCount < MAX_INSERT) data.itemCount else MAX_INSERT
                    for (i in 0 until count) {
                        val item = data.getItemAt(i)
                        val uri = item.uri
                        if (uri != null) {
                            var path = FileUtil.getFilePath(uri, activity, "image/*")
                            XLog.dbg("##### : $path")
                            if (Utils.isImageFile(path)) {
                                activity.showLoading()
                                Utils.runInNewThread(DragInsertImageConsumer(path, this, x, y))
                            } else {
                                activity.showToast(R.string.unsupport_item)
                            }
                        }
                    }
                }
                // This block also runs for windowscast drops. Its image branch excludes them, but
                // text/plain items with that label are still inserted here.
                if (data != null) {
                    // Only the first MIME type of the description decides how every item in the
                    // clip is treated.
                    val mime = des.getMimeType(0)
                    if (mime != null) {
                        val count = if (data.itemCount < MAX_INSERT) data.itemCount else MAX_INSERT
                        for (i in 0 until count) {
                            val item = data.getItemAt(i)
                            // Each image item is resolved with the clip's own MIME type and queued
                            // directly on a new thread, one loading indicator per item.
                            if (mime.contains("image/") && !label.contains("windowscast")) {
                                XLog.dbg("uri: " + item.uri)
                                var path = FileUtil.getFilePath(item.uri, activity, mime)
                                XLog.dbg("##### : $path")
                                activity.showLoading()
                                Utils.runInNewThread(DragInsertClipImageConsumer(path, this, data, x, y, event))
                            } else if (mime == "text/plain") {
                                var text = item.text
                                if (!text.isNullOrEmpty()) {
                                    // The text size is 30 dp converted to pixels for this device.
                                    manager.insertText(text.toString(), Utils.dpiTopixel(activity.applicationContext, 30.0f), event.x, event.y, false, true)
                                }
                            }
                        }
                    }
                    // The items past the cap are not inserted, and a single hint tells the user
                    // so.
                    if (data.itemCount > MAX_INSERT) {
                        activity.showTost(R.string.hint_max_insert_image)
                    }
                }
            }
        }
        return res
    }

}
