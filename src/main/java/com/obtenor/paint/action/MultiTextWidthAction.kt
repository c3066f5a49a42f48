/*
 * Implements an undoable width change for a single MultiText. Undo relays it out at beforeWidth
 * and redo at afterWidth through setTextWidth, and each returns the union of its rect before and
 * after the change. The caller must assign text and both widths first. While text is null, both
 * return an empty Rect and getAllMaterials returns an empty list.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText

/**
 *
 *
 * 多行文本宽度修改操作，主要用于撤销编辑操作
 *
 *
 * 撤销操作：对比替换文本宽度
 *
 *
 * 恢复操作: 再次对比替换
 *
 *
 */
@Keep
class MultiTextWidthAction : Action() {

    var text: MultiText? = null
    var beforeWidth = 0f
    var afterWidth = 0f

    override fun onTouch(manager: PanelManager?, event: MotionEvent?) = false

    override fun doAction(manager: PanelManager?, material: Material?) {
    }

    override fun redo(manager: PanelManager?): Rect {
        // The property is copied to a local so the null check can smart-cast it.
        val text = this.text
        if (text != null) {
            // The union matters when narrowing, because the text wraps into more lines, so the new
            // rect can be taller while the old one was wider.
            val result = text.rect()
            text.setTextWidth(afterWidth)
            result.union(text.rect())
            return result
        }
        return Rect()
    }

    override fun undo(manager: PanelManager?): Rect {
        val text = this.text
        if (text != null) {
            val result = text.rect()
            text.setTextWidth(beforeWidth)
            result.union(text.rect())
            return result
        }
        return Rect()
    }

    override fun getAllMaterials(): MutableList<Material> {
        val list = mutableListOf<Material>()
        text?.let { list.add(it) }
        return list
    }
}
