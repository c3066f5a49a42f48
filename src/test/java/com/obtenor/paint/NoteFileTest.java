/*
 * Checks that a note survives a save and a reopen, that pages export, and that bad input is
 * refused. Materials are compared as lists of type names and bounds, via describe, so reloaded
 * objects match by content. The export test counts PDF pages with PdfReader and round-trips one
 * page bitmap through a PNG file. The last test opens a file that is not a note and exports a
 * blank page.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.pdf.PdfReader;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.NoteInfo;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A note is saved and opened again with its content, and its pages are exported to PDF and PNG;
 * a broken note file and an empty page are handled.
 */
public class NoteFileTest extends BoardTestBase {

    /**
     * Reduces each material to its class's simple name plus its rect. Two loads of the same note
     * then compare equal even though their material objects differ.
     */
    private List<String> describe(List<Material> materials) {
        List<String> out = new ArrayList<>();
        for (Material m : materials) {
            out.add(m.getClass().getSimpleName() + " " + m.rect().toShortString());
        }
        return out;
    }

    @Test
    public void saveAndOpenAgain() throws Exception {
        stroke(100, 100, 200, 150, 300, 200);
        assertTrue(pm.insertText("kept", 40f, 100, 300, false, false));
        // In circle shape mode the next stroke is drawn as a circle. Paint mode is restored so
        // that later strokes are pen strokes again.
        pm.setMode(PanelManager.MODE_DRAW_SHAPE);
        pm.setSubMode(PanelManager.SHAPE_MODE_CIRCLE);
        stroke(400, 100, 450, 150, 500, 200);
        pm.setMode(PanelManager.MODE_PAINT);
        int added = pm.addPage();
        pm.setPage(1);
        idle();
        stroke(150, 400, 250, 450);
        pm.setPage(0);
        idle();
        List<String> before = describe(materials());
        // The pen stroke, the text and the circle; page 1's stroke is not counted because page 0
        // is shown.
        assertEquals(3, before.size());
        assertTrue(pm.saveNote());

        // another note in between, then the saved one again
        DocumentInfo other = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true);
        assertTrue(pm.restoreNote(other.filePath));
        idle();
        assertEquals(0, materials().size());
        assertTrue(pm.restoreNote(notePath));
        idle();
        assertEquals(2, pm.pageCount());
        pm.setPage(0);
        idle();
        // The same types and bounds in the same order as before the save.
        assertEquals(before, describe(materials()));
        pm.setPage(1);
        idle();
        assertEquals(1, materials().size());
    }

    @Test
    public void exportPagesToPdfAndPng() throws Exception {
        stroke(100, 100, 300, 200);
        pm.addPage();
        File pdf = new File(activity.getCacheDir(), "export.pdf");
        // A null page list exports every page, so both pages come out.
        assertTrue(pm.saveAllPageAsPdf(pdf.getAbsolutePath(), null));
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        reader.close();

        // the drawing screen saves a page as PNG from its bitmap
        Bitmap page = pm.getSuitBitmap(0);
        File png = new File(activity.getCacheDir(), "page0.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 98.
            assertTrue(page.compress(Bitmap.CompressFormat.PNG, 98, os));
        }
        Bitmap read = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertEquals(page.getWidth(), read.getWidth());
        // More than 50 ink pixels shows the stroke survived the encode and decode.
        assertTrue(inkPixels(read, 0, 0, read.getWidth(), read.getHeight()) > 50);
    }

    @Test
    public void brokenNoteFileAndEmptyPage() throws Exception {
        stroke(100, 100, 300, 200);
        File broken = new File(PanelManager.NOTE_FILE_DIR, "broken.ncc");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a note at all".getBytes());
        // Text that is not a note is refused with false rather than an exception.
        assertFalse(pm.restoreNote(broken.getAbsolutePath()));
        // the open note stays as it was
        assertEquals(1, materials().size());
        // The open note's path is unchanged, so the refused file never replaced it.
        assertEquals(new File(notePath).getAbsolutePath(), pm.getNotePath());

        // an empty page: nothing to take back, a blank picture, still a PDF page
        pm.addPage();
        pm.setPage(1);
        idle();
        // A page with no strokes has nothing in its history, so undo reports false.
        assertFalse(pm.undo(true));
        Bitmap blank = pageBitmap();
        assertNotNull(blank);
        assertEquals(0, inkPixels(blank, 0, 0, blank.getWidth(), blank.getHeight()));
        File pdf = new File(activity.getCacheDir(), "empty.pdf");
        List<Integer> pages = new ArrayList<>();
        // Indexes are zero-based, so 1 selects the second, empty page; the PDF still gets one
        // page.
        pages.add(1);
        assertTrue(pm.saveAllPageAsPdf(pdf.getAbsolutePath(), pages));
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertEquals(1, reader.getNumberOfPages());
        reader.close();
    }
}
