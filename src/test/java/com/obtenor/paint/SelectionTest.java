/*
 * Drives the selection tool through the same touch strokes a user would make. lasso draws a loop
 * around a box to select what lies in it. The tests turn the selected rect into screen coordinates
 * with rectToScreenPos, then drag its inside, its corner or two fingers. Each change is checked on
 * the material itself and then undone through the history.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;

import org.junit.Test;

/**
 * Materials picked with the selection tool are moved, resized, turned, deleted and copied.
 */
public class SelectionTest extends BoardTestBase {

    /** A loop drawn around the box selects what lies in it. */
    private void lasso(int left, int top, int right, int bottom) {
        // Visits the box's four corners and ends 2 px below the start point, so the loop is nearly
        // closed.
        pm.setMode(PanelManager.MODE_SELECTION);
        stroke(left, top, right, top, right, bottom, left, bottom, left, top + 2);
    }

    @Test
    public void selectMoveAndDelete() {
        stroke(200, 200, 260, 220, 320, 240);
        stroke(200, 450, 320, 450);
        // This stroke spans x 200 to 320 and y 200 to 240, inside the lasso 150..370 by 150..300;
        // the second stroke at y 450 stays outside it.
        Material first = materials().get(0);
        Rect start = new Rect(first.rect());

        lasso(150, 150, 370, 300);
        assertTrue(pm.isSelected());
        assertEquals(1, pm.getSelectedMaterials().size());
        assertEquals(first, pm.getSelectedMaterials().get(0));

        // dragged by the inside of the selection box
        Rect box = new Rect(pm.getSelectedRect());
        // The selected rect is in board coordinates; touch input needs screen coordinates.
        pm.rectToScreenPos(box);
        // Dragging from the centre by 80 and 60 moves the material by the same amount, within 3
        // px.
        stroke(box.centerX(), box.centerY(), box.centerX() + 40, box.centerY() + 30, box.centerX() + 80, box.centerY() + 60);
        Rect moved = first.rect();
        assertEquals(start.left + 80, moved.left, 3);
        assertEquals(start.top + 60, moved.top, 3);

        assertTrue(pm.selectedDelete(true));
        assertEquals(1, materials().size());
        assertTrue(!materials().contains(first));
        // Undo restores the very object that was deleted.
        assertTrue(pm.undo(true));
        assertTrue(materials().contains(first));
    }

    @Test
    public void resizeByACorner() {
        stroke(200, 200, 260, 220, 320, 240);
        Material pen = materials().get(0);
        lasso(150, 150, 370, 300);
        Rect start = new Rect(pen.rect());
        Rect box = new Rect(pm.getSelectedRect());
        pm.rectToScreenPos(box);
        // Dragging the bottom-right corner 100 px to the right must widen the stroke by more than
        // 50.
        stroke(box.right, box.bottom, box.right + 50, box.bottom + 20, box.right + 100, box.bottom + 40);
        Rect resized = pen.rect();
        assertTrue(resized.width() > start.width() + 50);
    }

    @Test
    public void turnAPictureWithTwoFingers() throws Exception {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLACK);
        Image image = pm.insertImage(picture, false, 300, 250);
        lasso(250, 200, 550, 400);
        assertEquals(image, pm.getSelectedMaterials().get(0));
        Rect box = new Rect(image.rect());
        pm.rectToScreenPos(box);
        float cx = box.centerX();
        float cy = box.centerY();
        // the fingers turn a quarter round about the picture's centre
        twoFingers(new float[]{cx - 40, cy, cx + 40, cy},
                new float[]{cx - 34, cy - 20, cx + 34, cy + 20},
                new float[]{cx - 20, cy - 34, cx + 20, cy + 34},
                new float[]{cx, cy - 40, cx, cy + 40});
        // a quarter turn clockwise, whichever way round the angle is written (-270 or 90)
        assertEquals(90, ((image.getAngle() % 360) + 360) % 360, 10);
        // the turn is one step of the history (the drag that carried it is another)
        assertTrue(pm.undo(true));
        // The first undo takes back the turn and the second takes back the drag, leaving no angle.
        assertTrue(pm.undo(true));
        assertEquals(0, image.getAngle(), 0.5);
    }

    @Test
    public void copyAndPaste() {
        stroke(200, 200, 260, 220, 320, 240);
        Material pen = materials().get(0);
        lasso(150, 150, 370, 300);
        assertTrue(pm.selectedCopy(true));
        // The copy appears asynchronously, so the test waits until there are two materials.
        assertTrue(await(() -> materials().size() == 2));
        Material copy = materials().get(1);
        assertTrue(copy != pen);
        // the copy lies on the original, as one more step of the history
        assertEquals(pen.rect(), copy.rect());
        // One undo removes only the copy.
        assertTrue(pm.undo(true));
        assertEquals(1, materials().size());
    }
}
