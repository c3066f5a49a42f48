/*
 * Covers the undo and redo history and the page list of one open note: adding, moving, copying,
 * pasting and deleting pages. Every test starts from the board set up by BoardTestBase. After each
 * page change it calls idle before checking pages or materials. Pages are compared by object
 * identity to show a move shifts the same NotePage objects, and a paste makes new ones.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.paint.drawable.Material;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Pages are added, deleted, moved and copied, and the history takes steps back and forth.
 */
public class PageTest extends BoardTestBase {

    @Test
    public void undoAndRedo() {
        assertFalse(pm.canUndo());
        assertFalse(pm.undo(true));
        stroke(100, 100, 200, 150, 300, 200);
        stroke(100, 300, 300, 300);
        // Keeping the object lets the test check that redo brings back that same material, not an
        // equal copy.
        Material second = materials().get(1);

        assertTrue(pm.undo(true));
        assertEquals(1, materials().size());
        assertTrue(pm.canRedo());
        assertTrue(pm.redo(true));
        assertEquals(2, materials().size());
        assertEquals(second, materials().get(1));

        // a new stroke after an undo drops what could have been redone
        assertTrue(pm.undo(true));
        // The new stroke takes the undone one's place: the first stroke plus this one make two,
        // and the redo branch is gone.
        stroke(400, 400, 500, 450);
        assertFalse(pm.canRedo());
        assertFalse(pm.redo(true));
        assertEquals(2, materials().size());
    }

    @Test
    public void cleanUndoneAndRedoneComesBackOnce() {
        stroke(100, 100, 200, 150);
        stroke(100, 300, 300, 300);
        // Clearing the board counts as one history step. Undo brings back both strokes, redo
        // clears again, and a second undo brings them back once more, with no duplicates.
        pm.cleanBoardAction(false);
        assertEquals(0, materials().size());

        assertTrue(pm.undo(true));
        assertEquals(2, materials().size());
        assertTrue(pm.redo(true));
        assertEquals(0, materials().size());
        assertTrue(pm.undo(true));
        assertEquals(2, materials().size());
    }

    @Test
    public void addDeleteMoveAndCopyPages() throws Exception {
        stroke(100, 100, 200, 150);
        NotePage first = pm.getCurrentPage();
        assertEquals(1, pm.pageCount());

        // The new page is appended, at index 1, after the one existing page.
        int added = pm.addPage();
        idle();
        assertEquals(2, pm.pageCount());
        pm.setPage(1);
        idle();
        assertEquals(1, pm.getCurrentPageIndex());
        stroke(300, 300, 400, 350);
        stroke(300, 400, 400, 450);
        NotePage second = pm.getCurrentPage();
        assertEquals(2, second.getMaterials().size());

        // moving the second page to the front
        assertTrue(pm.movePageIndex(1, 0));
        // The move swaps the same two NotePage objects rather than rebuilding pages.
        assertEquals(second, pm.getPage(0));
        assertEquals(first, pm.getPage(1));

        // a copy of the first page (as saved) pasted after it
        assertTrue(pm.saveNote());
        pm.copyPages(Collections.singletonList(pm.getPage(0)));
        idle();
        // Pasting at 1 puts the copy right after page 0 and returns 0. The order becomes second,
        // copy, first.
        assertEquals(0, pm.pastePages(1));
        idle();
        assertEquals(3, pm.pageCount());
        NotePage copy = pm.getPage(1);
        assertNotNull(copy);
        // A new page object that carries second's two strokes.
        assertTrue(copy != second);
        pm.setPage(1);
        idle();
        assertEquals(2, pm.getMaterials().size());

        // Deleting page 0 (second) leaves copy, first, so first moves to index 1.
        assertNotNull(pm.deletePage(0));
        assertEquals(2, pm.pageCount());
        assertEquals(first, pm.getPage(1));
    }

    @Test
    public void pastedPagesKeepTheirOrder() throws Exception {
        stroke(100, 100, 200, 150);
        pm.addPage();
        idle();
        pm.setPage(1);
        idle();
        stroke(300, 300, 400, 350);
        stroke(300, 400, 400, 450);
        assertTrue(pm.saveNote());

        pm.copyPages(Arrays.asList(pm.getPage(0), pm.getPage(1)));
        idle();
        // Pasting both copies at index 2 keeps their order: p0, p1, p0 copy (1 stroke), p1 copy (2
        // strokes).
        assertEquals(0, pm.pastePages(2));
        idle();
        assertEquals(4, pm.pageCount());
        pm.setPage(2);
        idle();
        assertEquals(1, pm.getMaterials().size());
        pm.setPage(3);
        idle();
        assertEquals(2, pm.getMaterials().size());
    }

    @Test
    public void deletingTheShownLastPageShowsThePageBefore() {
        pm.addPage();
        idle();
        pm.addPage();
        idle();
        pm.setPage(2);
        idle();
        assertEquals(3, pm.pageCount());

        // The page being shown is the last one; once it is deleted, the one before it, index 1, is
        // shown.
        assertNotNull(pm.deletePageAndSet(2, -1));
        idle();
        assertEquals(2, pm.pageCount());
        assertEquals(1, pm.getCurrentPageIndex());
    }
}
