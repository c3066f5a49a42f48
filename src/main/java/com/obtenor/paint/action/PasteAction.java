/*
 * Places copied materials on the current page and keeps them as one entry in the undo history. The
 * constructor prepares each copy: it gives it a fresh id and the panel, moves its resources when
 * the page differs, and applies the pasteOffset shift. It then adds the copies through doAction.
 * Undo removes those still on the page and reports the area they covered, while redo adds them all
 * again and reports their full area. pasteOffset is static, so every paste in the process reads
 * the same shift until clearPaste or reset changes it.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Material;

import java.util.ArrayList;
import java.util.List;

/**
 * Pastes copied materials onto the current page as one undoable step. The copies get new ids, are
 * moved by pasteOffset and have their resources (images) copied next to the target page when
 * they come from another page; then they are added to the page. Undo takes them off again, redo
 * puts them back. Saved and read like any action: the pasted material ids (Action.writeObject /
 * readObject / linkMaterial).
 */
public class PasteAction extends Action {

    /**
     * The shift, in page units, that the next paste applies; the manager sets it from where the
     * copy came from and the middle of the screen.
     */
    public static TransformMatrix pasteOffset = new TransformMatrix();

    public PasteAction() {
    }

    /**
     * pasted: the materials read back from the paste file; sourceResPath: the resource folder of
     * the page they were copied from.
     */
    public PasteAction(PanelManager manager, ArrayList<Material> pasted, String sourceResPath) {
        setPanelManager(manager);
        NotePage target = manager.getCurrentPage();
        String targetResPath = target != null ? target.getResPath() : null;
        // Only the two offsets are copied from pasteOffset into a fresh matrix, so no other part
        // of the shared matrix reaches the materials.
        TransformMatrix shift = new TransformMatrix();
        shift.offsetX = pasteOffset.offsetX;
        shift.offsetY = pasteOffset.offsetY;
        for (Material material : pasted) {
            if (material == null) {
                continue;
            }
            material.setId(Material.generateId(manager));
            material.setPanelManager(manager);
            // Resources move only when there is a target page whose folder differs from the
            // source. Pasting onto the page the copy came from leaves them where they are.
            if (targetResPath != null && !targetResPath.equals(sourceResPath)) {
                material.moveResPath(targetResPath);
            }
            material.doTransform(shift);
            materials.add(material);
        }
        // The target page is stored with the action and doAction runs at once, so the paste shows
        // up as soon as the action is constructed.
        page = target;
        doAction(manager, null);
    }

    /**
     * The materials with their new ids, as pasted.
     */
    public List<Material> getNewMaterials() {
        // Returns a copy of the list, so changing it does not change what undo and redo work on.
        // getPastedMaterials, by contrast, returns the live list.
        return new ArrayList<>(materials);
    }

    public List<Material> getPastedMaterials() {
        return materials;
    }

    /**
     * The pasted selection was moved: the next paste works its offset out afresh.
     */
    public static void clearPaste() {
        // Only the two offsets are zeroed here; reset leaves the clearing of the whole matrix to
        // TransformMatrix.reset.
        pasteOffset.offsetX = 0;
        pasteOffset.offsetY = 0;
    }

    /**
     * A new canvas: no offset carried over.
     */
    public static void reset() {
        pasteOffset.reset();
    }

    @Override
    public boolean onTouch(PanelManager manage, MotionEvent event) {
        return false;
    }

    /**
     * Adds the pasted materials that are not on the target list yet.
     */
    @Override
    public void doAction(PanelManager manage, Material target) {
        List<Material> list = getTargeMaterials(manage);
        for (Material material : materials) {
            // The contains check stops a redo that follows doAction, or two redos in a row, from
            // adding a material twice.
            if (!list.contains(material)) {
                list.add(material);
            }
        }
    }

    @Override
    public Rect undo(PanelManager manage) {
        List<Material> list = getTargeMaterials(manage);
        Rect rect = new Rect();
        for (Material material : materials) {
            // Only materials that were really on the list widen the returned area. An empty Rect
            // takes the first material's bounds on union, so an empty result means nothing was
            // removed.
            if (list.remove(material)) {
                rect.union(material.rect());
            }
        }
        return rect;
    }

    @Override
    public Rect redo(PanelManager manage) {
        doAction(manage, null);
        Rect rect = new Rect();
        for (Material material : materials) {
            rect.union(material.rect());
        }
        return rect;
    }
}
