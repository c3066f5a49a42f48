/*
 * On each Rx emission, bitmap-caches the pages on either side of index, skipping absent ones, with
 * one TransformMatrix built from the current shapeMatrix for both.
 */
package com.obtenor.draw

import com.obtenor.paint.TransformMatrix
import com.obtenor.paint.PanelManager
import com.obtenor.paint.views.PanelGlView

import io.reactivex.functions.Consumer

class AdjacentPageCacher<T>(private val manager: PanelManager, private val index: Int) : Consumer<T> {

    override fun accept(t: T) {
        val matrix = TransformMatrix(manager.shapeMatrix)

        manager.getPage(index - 1)?.also {
            PanelGlView.addBitmapCache(manager, it, index - 1, matrix)
        }
        manager.getPage(index + 1)?.also {
            PanelGlView.addBitmapCache(manager, it, index + 1, matrix)
        }
    }
}
