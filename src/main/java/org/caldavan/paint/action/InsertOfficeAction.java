/*
 * Records an office material insertion as a panel action: the constructor keeps the material in
 * the inherited materials list, and the action, undo, redo and touch hooks do no work.
 */
package org.caldavan.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.drawable.Material;

import org.caldavan.paint.drawable.OfficeMaterial;

public class InsertOfficeAction extends Action {

    public InsertOfficeAction() {
    }

    /**
     * The no-argument form adds nothing, leaving the list as Action sets it.
     */
    public InsertOfficeAction(OfficeMaterial material) {
        materials.add(material);
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {

    }

    @Override
    public Rect undo(PanelManager panelManager) {
        return null;
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        return null;
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        return false;
    }
}
