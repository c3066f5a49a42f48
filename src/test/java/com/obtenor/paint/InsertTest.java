/*
 * Each test starts from BoardTestBase's empty note and adds one kind of material, through the
 * PanelManager API or a drag in shape mode. It checks the materials list, then renders the page
 * and counts dark pixels in the box where the material should appear.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Polygon;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Shapes drawn with the shape tool, typed text and an inserted picture land on the page.
 */
public class InsertTest extends BoardTestBase {

    @Test
    public void drawEachShapeKind() {
        pm.setOnceDrawShape(false);
        pm.setMode(PanelManager.MODE_DRAW_SHAPE);
        // Walks every sub-mode constant from rectangle through pentagram, which relies on those
        // constants being consecutive.
        for (int kind = PanelManager.SHAPE_MODE_RECTANGLE; kind <= PanelManager.SHAPE_MODE_PENTAGRAM; kind++) {
            pm.setSubMode(kind);
            int before = materials().size();
            // The same drag, from (200,200) to (400,320), is used for every kind, so all shapes
            // fall inside the box counted at the end.
            stroke(200, 200, 300, 260, 400, 320);
            List<Material> after = materials();
            assertEquals("shape " + kind, before + 1, after.size());
            Material shape = after.get(after.size() - 1);
            assertTrue("shape " + kind, shape instanceof Polygon);
            // Polygon.createPolygon for the same kind gives the expected class, so each sub-mode
            // must produce its own Polygon subclass.
            assertEquals("shape " + kind, Polygon.createPolygon(pm, kind).getClass(), shape.getClass());
        }
        // The counted box is the drag's bounds widened by 10 pixels on each side.
        assertTrue(inkPixels(pageBitmap(), 190, 190, 410, 330) > 200);
    }

    @Test
    public void typeText() {
        assertTrue(pm.insertText("Hello board", 48f, 120, 80, false, true));
        List<Material> after = materials();
        assertEquals(1, after.size());
        MultiText text = (MultiText) after.get(0);
        assertEquals("Hello board", text.getText());
        // The text is inserted at (120,80) with size 48, and the counted box starts 10 pixels
        // above and left of that point.
        assertTrue(inkPixels(pageBitmap(), 110, 70, 500, 160) > 100);
    }

    @Test
    public void insertAPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        File file = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        assertTrue(pm.insertImage(file.getAbsolutePath(), true, true, 300, 200));
        Image image = (Image) materials().get(0);
        assertNotNull(image);
        // The image's width must be within 8 pixels of the 120-pixel source.
        assertEquals(120, image.rect().width(), 8);
        Bitmap page = pageBitmap();
        save(page, "picture");
        // The picture is all black, 120 by 80, placed at (300,200). More than half of its 9600
        // pixels, that is over 4800, must show dark in that box.
        assertTrue(inkPixels(page, 300, 200, 420, 280) > 120 * 80 / 2);
    }
}
