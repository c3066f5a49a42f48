/*
 * Renders black text lines on a white bitmap and passes it to OcrManager.ocr with a page index and
 * a minimum confidence. Each result's label, index, confidence range and four corner points are
 * then checked against the bitmap's bounds. The blank-page test expects an empty list rather than
 * null.
 */
package com.obtenor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A page bitmap goes through OcrManager (the app's config asset, the EasyEdge InferManager
 * stand-in, tesseract) and its words come back as NoteOcrResultModels with boxes on the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class OcrManagerTest {

    private static Bitmap page(String... lines) {
        // The height is a 120-pixel margin plus 110 pixels per line, so two lines give 900 by 340
        // and no lines give 900 by 120.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 110 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 120, 230, and so on; 64-pixel text ending at each baseline keeps
            // the lines from overlapping.
            canvas.drawText(lines[i], 40, 120 + 110 * i, paint);
        }
        return bitmap;
    }

    @Test
    public void renderedTextComesBackWithItsBoxes() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = page("MEETING NOTES", "ROOM 42 AGENDA");

        // The 3 is the page index and must come back unchanged in every result. 0.5f is the floor
        // the confidence assertions below also use.
        List<NoteOcrResultModel> results = OcrManager.Companion.ocr(null, context, 3, bitmap, 0.5f);

        assertNotNull("recognition failed", results);
        StringBuilder all = new StringBuilder();
        for (NoteOcrResultModel r : results) {
            all.append(r.getLabel()).append('\n');
            assertEquals(3, r.getIndex());
            assertTrue(r.getConfidence() >= 0.5f && r.getConfidence() <= 1f);
            assertEquals(4, r.getPoints().size());
            for (Point p : r.getPoints()) {
                assertTrue(p.x >= 0 && p.x <= bitmap.getWidth() && p.y >= 0 && p.y <= bitmap.getHeight());
            }
        }
        String text = all.toString();
        assertTrue(text, text.contains("MEETING NOTES"));
        assertTrue(text, text.contains("AGENDA"));
        // one result per line, the first above the second
        assertEquals(text, 2, results.size());
        assertTrue(results.get(0).getPoints().get(0).y < results.get(1).getPoints().get(0).y);
    }

    @Test
    public void aBlankPageHasNoText() {
        Context context = RuntimeEnvironment.getApplication();
        List<NoteOcrResultModel> results = OcrManager.Companion.ocr(null, context, 0, page(), 0.5f);
        assertNotNull(results);
        assertTrue(results.isEmpty());
    }
}
