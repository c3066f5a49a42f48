package com.obtenor.paint.action;

import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;

/**
 * 删除 图形
 */

public class DeleteAction extends EraseAction {

    /**
     * Touch input is never handled here; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(PanelManager manage, MotionEvent event) {
        return false;
    }

}
