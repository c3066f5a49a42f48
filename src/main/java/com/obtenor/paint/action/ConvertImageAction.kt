/*
 * Implements an undoable image swap. Undo and redo each replace the file behind the first linked
 * material with one of the two stored paths, but only when that material is an Image and
 * BitmapUtils.canLoadToBitmap accepts the path. Each returns the union of the material's bounds
 * before and after the swap as the area to repaint, or an empty Rect when nothing changed. Touch
 * handling and doAction do nothing here, so the action takes effect only through undo and redo.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.PanelManager
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.BitmapUtils

/**
 *
 *
 * 图片替换操作，主要用于撤销编辑操作
 *
 *
 * 撤销操作：对比替换图片
 *
 *
 * 恢复操作: 再次对比替换
 *
 *
 */
@Keep
class ConvertImageAction : Action {

    private var beforeImagePath: String = ""
    private var afterImagePath: String = ""

    constructor() : this("", "")

    constructor(
        before: String,
        after: String
    ) {
        this.beforeImagePath = before
        this.afterImagePath = after
    }

    override fun onTouch(
        manager: PanelManager?,
        event: MotionEvent?
    ): Boolean {
        return false
    }

    override fun doAction(
        manager: PanelManager?,
        material: Material?
    ) {
    }

    override fun redo(manager: PanelManager?): Rect {
        // Only the first linked material is considered, and any further materials are ignored.
        val material = materials.firstOrNull()
        if (material != null && material is Image && BitmapUtils.canLoadToBitmap(
                afterImagePath
            )
        ) {
            // The old bounds are read before the swap, so the result covers both sizes: a 100x100
            // rect and a 200x50 rect both at 0,0 union to 200x100.
            val result = material.rect()
            material.replaceImageFile(afterImagePath)
            result.union(material.rect())
            return result
        }
        return Rect()
    }

    override fun undo(manager: PanelManager?): Rect {
        val material = materials.firstOrNull()
        if (material != null && material is Image && BitmapUtils.canLoadToBitmap(
                beforeImagePath
            )
        ) {
            val result = material.rect()
            material.replaceImageFile(beforeImagePath)
            result.union(material.rect())
            return result
        }
        return Rect()
    }
}
