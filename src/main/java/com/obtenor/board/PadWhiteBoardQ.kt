/*
 * When accepted, adds bitmap cache entries for the pages directly before and after the given
 * index. Each neighbour is cached only if the manager returns a page for it.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.n2
import com.obtenor.paint.views.PanelGlView
import com.obtenor.paint.w1

import j.a.p.c

internal class PadWhiteBoardQ<T>(private val manager: PanelManager, private val index: Int) :
    c<Any> {
    override fun accept(it: Any?) {
        // One matrix is built from the manager's current shape matrix and passed to both cache
        // calls.
        val matrix = n2(manager.shapeMatrix)

        manager.getPage(index - 1)?.let { page: w1 ->
            PanelGlView.addBitmapCache(manager, page, index - 1, matrix)
        }

        manager.getPage(index + 1)?.let { page: w1 ->
            PanelGlView.addBitmapCache(manager, page, index + 1, matrix)
        }
    }
}
