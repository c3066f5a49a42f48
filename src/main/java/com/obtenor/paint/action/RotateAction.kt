/*
 * Implements an undoable rotation across every linked material. Redo sets each material to
 * afterAngle and undo sets each to beforeAngle. Both return the union of every material's rect
 * before and after the change, or an empty Rect when there are no materials. doAction applies
 * afterAngle directly to the one material it is given. linkMaterial is overridden with an empty
 * body, so lists passed to it are not linked through this class.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.PanelManager
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

/**
 *
 *
 * 旋转操作，主要用于撤销编辑操作
 *
 *
 * 撤销操作：恢复到旋转前的角度
 *
 *
 * 恢复操作: 设置为旋转后的角度
 *
 *
 */
@Keep
class RotateAction : Action {
    var beforeAngle = 0F
    var afterAngle = 0F

    constructor()

    constructor(manager: PanelManager) {
        // A weak reference means an action held in history does not by itself keep the manager
        // reachable.
        mManager = WeakReference<PanelManager>(manager)
    }

    override fun linkMaterial(lists: List<Material>) {

    }

    override fun onTouch(
        manager: PanelManager,
        event: MotionEvent
    ) = false

    override fun doAction(
        manager: PanelManager,
        material: Material
    ) {
        material.setAngle(afterAngle)
    }

    override fun redo(manager: PanelManager): Rect {
        val result = Rect()
        if (materials.isEmpty()) {
            return result
        }
        for (material in materials) {
            // Bounds are added both before and after setAngle, so the area the material leaves and
            // the area it now covers are both repainted.
            result.union(material.rect())
            material.setAngle(afterAngle)
            result.union(material.rect())
        }

        return result
    }

    override fun undo(manager: PanelManager): Rect {
        val result = Rect()
        if (materials.isEmpty()) {
            return result
        }
        for (material in materials) {
            result.union(material.rect())
            material.setAngle(beforeAngle)
            result.union(material.rect())
        }

        return result
    }
}
