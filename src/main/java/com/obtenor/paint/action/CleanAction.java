/*
 * Clears every material from the page, or from the manager when no page is set, and keeps them so
 * undo can put them back.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.List;

public class CleanAction extends Action {

    public CleanAction() {
    }

    public CleanAction(PanelManager manage) {
    }

    @Override
    public boolean onTouch(PanelManager manage, MotionEvent event) {
        return false;
    }

    @Override
    public void doAction(PanelManager manage, Material target) {
        List<Material> mats = (page == null)?manage.getMaterials():page.getMaterials();
        materials.clear();
        materials.addAll(mats);
        // Emptied only after the copy above, so materials holds what undo re-adds.
        mats.clear();
    }

    @Override
    public Rect redo(PanelManager manage) {
        // Repeats the clear against the list as it is now, recapturing its contents; no dirty rect
        // is returned.
        doAction(manage, null);
        return null;
    }

    @Override
    public Rect undo(PanelManager manage) {
        List<Material> mats = (page == null)?manage.getMaterials():page.getMaterials();
        for (Material mat : materials) {
            mats.add(mat);
        }
        return null;
    }
}
