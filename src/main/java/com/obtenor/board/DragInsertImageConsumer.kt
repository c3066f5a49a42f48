/*
 * Queued for windowscast drops whose path is an image file. It inserts the image at the drop
 * point, then hides the loading indicator.
 */
package com.obtenor.board

import j.a.p.c

class DragInsertImageConsumer(private val path: String, private val listener: PanelDragListener, private val x: Float, private val y: Float) : c<Any> {

    override fun accept(t: Any?) {
        listener.manager.insertImage(path, true, true, x, y)
        listener.activity.dismissLoading()
    }
}
