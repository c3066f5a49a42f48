/*
 * PanelDragListener runs this on a new thread for each dropped clip image. It inserts the image at
 * the drop point through the listener's panel manager, then hides the loading indicator shown
 * before it was queued.
 */
package com.obtenor.board

import android.content.ClipData
import android.view.DragEvent

import j.a.p.c

class DragInsertClipImageConsumer(private val path: String, private val listener: PanelDragListener, data: ClipData, private val x: Float,
                                  private val y: Float, event: DragEvent) : c<Any> {

    override fun accept(t: Any?) {
        listener.manager.insertImage(path, true, true, x, y)
        listener.activity.dismissLoading()
    }
}
