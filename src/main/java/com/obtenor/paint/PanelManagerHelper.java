/*
 * Static helpers that the panel's drawing and touch code call with the panel as the first
 * argument: recording finished materials in a page history, adding document pages, hit-testing the
 * selection, drawing page backgrounds and PDF content, Cornell guide lines, page-turn checks for
 * drags, link taps, note backups and an undo that cannot be redone. They act only through the
 * panel's methods and its renderHelper. Those that change the board end in reDraw, or leave the
 * redraw to the caller through their result.
 */
package com.obtenor.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Page and history jobs of a panel that its drawing and touch code share.
 */
class PanelManagerHelper {

    /**
     * Puts a finished material on its page and its action on that page's history, and marks the
     * note changed when dirty. clipRect gets the material's area (page coordinates). True when the
     * material went onto a page, so the caller redraws around it.
     */
    static boolean addActionAndMaterial(PanelManager pm, Action action, Material material, boolean dirty, Rect clipRect) {
        // addMaterial chooses the page; when it gives null the method stops before touching the
        // action or the history.
        NotePage page = pm.addMaterial(material);
        if (page == null) {
            return false;
        }
        // The material is listed once, even when the caller already put it in the action.
        if (!action.materials.contains(material)) {
            action.materials.add(material);
        }
        pm.addAction(page, action);
        if (dirty) {
            pm.setNoteDiryOnly(true);
        }
        if (clipRect != null) {
            // set copies the material's rect into the caller's object rather than keeping a
            // reference to it.
            clipRect.set(material.rect());
        }
        return true;
    }

    /**
     * Inserts at position a new, empty page over the same PDF page as page sourceIndex. False when
     * that page is not a document page.
     */
    static boolean addPdfBackgroundPage(PanelManager pm, int sourceIndex, int position, boolean sendEvent) {
        NotePage source = pm.getPage(sourceIndex);
        if (source == null || !source.isDocument()) {
            return false;
        }
        // The new page copies only the type and docIndex, so it lies over the same PDF page while
        // its content starts empty.
        NotePage page = new NotePage(pm, source);
        page.pageInfo.type = source.pageInfo.type;
        page.pageInfo.docIndex = source.pageInfo.docIndex;
        page.pageInfo.backgroundGridMovable = true;
        page.setDirty(true);
        // A page the panel does not add is dropped with no event and no redraw.
        if (!pm.addPage(page, position)) {
            return false;
        }
        if (sendEvent) {
            pm.handleEventListener(18, null, null);
        }
        // The background is redrawn first, since the new page shows only the PDF page under it.
        pm.reDrawBackground();
        pm.reDraw();
        return true;
    }

    /**
     * Whether a screen point (x2 and y2 null), or the box from (x, y) to (x2, y2), lies on the box
     * of the selected materials. False when nothing is selected.
     */
    static boolean checkWithinBounds(PanelManager pm, Float x, Float y, Float x2, Float y2) {
        if (!pm.isSelected() || x == null || y == null) {
            return false;
        }
        // Copied because rectToScreenPos converts in place; the selection's own rect stays in page
        // coordinates.
        Rect selected = new Rect(pm.getSelectedRect());
        pm.rectToScreenPos(selected);
        if (x2 == null || y2 == null) {
            // Rounded to whole pixels; Rect.contains leaves out the right and bottom edges, so a
            // point exactly on them counts as outside.
            return selected.contains(Math.round(x), Math.round(y));
        }
        // min and max order the corners, so a box drawn up or left gives the same rect: (50, 80)
        // to (10, 20) becomes left 10, top 20, right 50, bottom 80. Rect.intersects counts only
        // overlap, not edges that merely touch.
        return Rect.intersects(selected, new Rect(Math.round(Math.min(x, x2)), Math.round(Math.min(y, y2)),
                Math.round(Math.max(x, x2)), Math.round(Math.max(y, y2))));
    }

    /**
     * A page's background drawn offset rows down the canvas (continuous pages), so the grid moves
     * with the page: drawLocalBg keeps it inside the page, drawOtherMore adds the search marks.
     */
    static void drawMovablePageBackground(PanelManager pm, PdfRenderer renderer, NoteInfo noteInfo, Canvas canvas, NotePage page,
                                          Rect dstRect, int pageIndex, int offset, TransformMatrix matrix,
                                          boolean drawLocalBg, boolean drawOtherMore) {
        // save and restore bound the translate, so later drawing on the canvas is not shifted.
        canvas.save();
        canvas.translate(0, offset);
        // drawBackgroud takes drawOtherMore before drawLocalBg, the reverse of this method's
        // order.
        pm.drawBackgroud(renderer, noteInfo, canvas, page, dstRect, matrix, drawOtherMore, drawLocalBg);
        canvas.restore();
    }

    /**
     * The PDF page under page pageIndex, drawn on canvas with matrix: from the page cache, or
     * rendered afresh when forceReload.
     */
    static void drawPageContent(PanelManager pm, Canvas canvas, TransformMatrix matrix, int pageIndex, boolean forceReload) {
        NotePage page = pm.getPage(pageIndex);
        NoteInfo info = pm.getNoteInfo();
        PdfRenderer renderer = pm.peekPdfRenderer();
        // Nothing is drawn for a page that is not a document page, or when no note or renderer is
        // open.
        if (page == null || info == null || renderer == null || !page.isDocument()) {
            return;
        }
        if (!forceReload) {
            // The cached path is given the panel's size, not the canvas's.
            pm.renderHelper.drawPage(canvas, info, page, renderer, pageIndex, pm.getWidth(), pm.getHeight(), null, matrix);
            return;
        }
        // A canvas that reports a width or height of 0 falls back to the panel's size.
        int w = canvas.getWidth() > 0 ? canvas.getWidth() : pm.getWidth();
        int h = canvas.getHeight() > 0 ? canvas.getHeight() : pm.getHeight();
        // A fresh ARGB_8888 bitmap on every forced reload, 4 bytes a pixel: 1080×1920 takes about
        // 8 MB, recycled once drawn.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pm.renderHelper.renderPageToBitmap(bitmap, info, page, renderer, pageIndex, w, h, null, matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    /**
     * The lines of a Cornell page on screen: 0-1 the summary line across the page at 4/5 of its
     * height, 2-3 the edge of the cue column at 3/10 of its width, from the top down to that line.
     */
    static List<PointF> getCornellLinePoints(PanelManager pm, NotePage page, TransformMatrix matrix) {
        float width = pm.getFixedPageWidth(pm.peekPdfRenderer(), page);
        float height = pm.getFixedPageHeight(pm.peekPdfRenderer(), page);
        // Both lines are found in page units from the fixed page size, then mapped through matrix:
        // on a 1000×1400 page the summary line sits at page y 1120 and the cue edge at page x 300.
        float summaryY = pm.toScreenPosY(height * 0.8f, matrix);
        float cueX = pm.toScreenPosX(width * 0.3f, matrix);
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(pm.toScreenPosX(0, matrix), summaryY));
        points.add(new PointF(pm.toScreenPosX(width, matrix), summaryY));
        // The cue line runs from the page top down to summaryY, so it stops at the summary line,
        // not at the page bottom.
        points.add(new PointF(cueX, pm.toScreenPosY(0, matrix)));
        points.add(new PointF(cueX, summaryY));
        return points;
    }

    /**
     * Whether a drag may turn the page (separate fixed pages only): bit 1 towards the next page
     * (the drag goes up or left) once the page's end is on screen, bit 2 towards the previous one
     * once its start is. 0 when neither.
     */
    static int getDragSwitchDirection(PanelManager pm, boolean vertical) {
        NotePage page = pm.getCurrentPage();
        if (page == null || !pm.isFixedPageMode() || pm.isContinuousFixedPages()) {
            return 0;
        }
        // The page's area on screen under the current matrix; without one no switch is allowed.
        RectF onScreen = pm.getClipRect(page, pm.getShapeMatrix());
        if (onScreen == null) {
            return 0;
        }
        int index = pm.getCurrentPageIndex();
        // The slop lets an edge lie slightly off screen and still count as reached.
        float slop = pm.getSlopPixels();
        float start = vertical ? onScreen.top : onScreen.left;
        float end = vertical ? onScreen.bottom : onScreen.right;
        float size = vertical ? pm.getHeight() : pm.getWidth();
        int direction = 0;
        // Worked example, vertical, height 2000, slop 8: a page bottom at 2005 allows the next
        // page (2005 ≤ 2008), at 2010 it does not. The last page never sets bit 1, the first never
        // sets bit 2.
        if (index < pm.pageCount() - 1 && end <= size + slop) {
            direction |= 1;
        }
        if (index > 0 && start >= -slop) {
            direction |= 2;
        }
        return direction;
    }

    /**
     * A tap on a link text: a link into this note is followed at once, a link to another note goes
     * to the jump listener. True when a link was tapped.
     */
    static boolean handleClickOnLink(PanelManager pm, float x, float y) {
        Text text = NoteHelper.Companion.findTextAt(pm, x, y);
        // Only a MultiText flagged as a linker counts; any other text lets the tap pass on.
        if (!(text instanceof MultiText) || !((MultiText) text).getLinker()) {
            return false;
        }
        LinkInfo link = ((MultiText) text).getLinkInfo();
        if (link == null) {
            return false;
        }
        NoteInfo info = pm.getNoteInfo();
        // A link with no note id, or with this note's id, is followed inside this note.
        if (info != null && (link.noteId == null || link.noteId.isEmpty() || link.noteId.equals(info.id))) {
            // Followed with animation through the panel's jumpToMaterial that takes a LinkInfo.
            pm.jumpToMaterial(link, true);
        } else if (pm.getJumpLinkerListener() != null) {
            pm.getJumpLinkerListener().onJumpOther(x, y, link);
        }
        return true;
    }

    /**
     * Keeps a copy of a note file of the notes folder, with its resources, in the backup folder,
     * in place of the older copy.
     */
    static void processNotePath(PanelManager pm, String path) {
        // Skips paths outside the notes folder, folders, files not on disk and files already in
        // the backup folder, so a backup is never backed up again.
        if (path == null || !PanelManager.isNotePath(path) || !new File(path).isFile() || PanelManager.inBackup(path)) {
            return;
        }
        // The backup keeps the note's file name, so each note has one backup slot that every call
        // replaces.
        String backup = PanelManager.BACKUP_NOTE_DIR + "/" + new File(path).getName();
        try {
            new File(PanelManager.BACKUP_NOTE_DIR).mkdirs();
            // The older file and its resource folder, named by the file name without suffix plus
            // NoteInfo.resSuffix, go first, so no resources of the older copy remain beside the
            // new one.
            FileUtils.deleteFile(new File(backup));
            FileUtils.deleteDirectory(new File(PanelManager.BACKUP_NOTE_DIR + "/"
                    + FileUtils.getFileNameWithoutSuffix(backup) + NoteInfo.resSuffix));
            NoteFileUtils.copyNoteFile(pm, path, backup, false);
        } catch (Exception e) {
            XLog.error("backup note " + path, e);
        }
    }

    /**
     * Takes back the last action for good: it is undone and dropped from the history, so redo
     * cannot bring it back. False when there is nothing to take back.
     */
    static boolean undoLastAction(PanelManager pm) {
        ActionStack history = pm.getActions();
        // undo(false) reverses the action and steps the index back without telling the history's
        // listener; only the dirty flag is set.
        if (history == null || !pm.undo(false)) {
            return false;
        }
        // Entries from index on form the redo tail; removing from the end until the size equals
        // index drops and frees each. With 5 actions and index 4 after the undo, only the action
        // just undone goes, along with any undone earlier.
        while (history.actions.size() > history.index) {
            history.actions.remove(history.actions.size() - 1).free();
        }
        return true;
    }
}
