package com.obtenor.paint.action;

import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.List;

/**
 * 删除 图形
 */

public class DeleteAction extends EraseAction {

    public DeleteAction() {
    }

    /** The page's materials before and after the deletion, which undo and redo put back. */
    public DeleteAction(List<Material> before, List<Material> after) {
        mBeforeMaterials.addAll(before);
        mAfterMaterials.addAll(after);
    }

    /**
     * Touch input is never handled here; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(PanelManager manage, MotionEvent event) {
        return false;
    }

}
