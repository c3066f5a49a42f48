/*
 * Extension functions give the panel its board-level jobs: stepping back through its action
 * history, fitting or recentring the view matrix of a page, following links, and copying or moving
 * note files and folders on disk. Each works through the panel's own getters and redraw calls. The
 * file operations save a dirty open note before touching its file and repoint the panel when that
 * file moves. The view changes write into the page's own offset matrix, or animate towards it, and
 * end in reDraw, adding reDrawBackground when the background must follow the new matrix.
 */
package com.obtenor.paint

import android.graphics.Canvas
import android.graphics.Rect
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Board jobs of a panel: its history, the view over a page, links, and its note files.
 */

/**
 * Takes back the last action of the history (the page's own, or the shared one of continuous
 * fixed pages) and redraws the board. record also tells the history's listener. False when
 * nothing is left to take back (or the board is in a room).
 */
fun PanelManager.undo(record: Boolean): Boolean {
    if (!canUndo()) return false
    val history = getActions() ?: return false
    // history.undo() steps the index back first; the action then read at the new index is the one
    // being reversed.
    if (!history.undo()) return false
    val action = history.getAction(history.getIndex()) ?: return false
    action.undo(this)
    // With record, resetAfterUpdate runs; without it only the dirty flag is set, which is how
    // undoLastAction calls this before dropping the action.
    if (record) resetAfterUpdate() else setDirty(true)
    reDraw()
    return true
}

/**
 * Snaps a fixed page back to the position that fits the screen, once it has been zoomed out below
 * that or moved off it. A page zoomed in further is left alone. Returns true when it moved: with
 * animate as an animation (for the page on screen), otherwise at once.
 */
fun PanelManager.fitFixedPageIfNeeded(index: Int, animate: Boolean): Boolean {
    if (!isFixedPageMode()) return false
    val page = getPage(index) ?: return false
    val suit = getSuitFixedPageMatrix(peekPdfRenderer(), page, index)
    val matrix = page.offset
    // The 0.01 margin absorbs float drift: against a fitting scale of 1.0, a page at 1.005 still
    // counts as not zoomed in and is snapped back unless already nearly equal, while a page at
    // 1.02 is left where it is.
    if (matrix.scaleX > suit.scaleX + 0.01f || matrix.isNearlyEqualTo(suit)) return false
    // Only the page on screen is animated; other pages take the fitting matrix at once.
    if (animate && index == getCurrentPageIndex()) {
        moveAnimtion(matrix.offsetX, matrix.offsetY, suit.offsetX, suit.offsetY,
                matrix.scaleX, suit.scaleX, false, 0L, false)
    } else {
        // copyFrom overwrites the page's own matrix in place, so every holder of page.offset sees
        // the new values.
        matrix.copyFrom(suit)
        // Pages off screen need no redraw; they are drawn with the new matrix when next shown.
        if (index == getCurrentPageIndex()) {
            reDrawBackground()
            reDraw()
        }
    }
    return true
}

/**
 * Copies a note, or a folder of notes, into the folder dstDir. The copy of a note gets a new id;
 * it is listed first in that folder when atTop, last otherwise. Returns the copy's path, null when
 * nothing was copied.
 */
fun PanelManager.copyNotes(srcPath: String, dstDir: String, atTop: Boolean): String? {
    val src = File(srcPath)
    if (!src.exists()) return null
    // Saving first lets the copy include edits not yet written to the open note's file.
    if (src.absolutePath == File(getNotePath()).absolutePath && isDirty()) {
        saveNote()
    }
    File(dstDir).mkdirs()
    var dest = File(dstDir, src.name)
    if (dest.exists()) {
        // On a name clash a folder keeps its name plus "-" and a short random suffix, and a note
        // takes a newly generated file name.
        dest = File(dstDir, if (src.isDirectory) src.name + "-" + Utils.getUUID6() else NoteFileUtils.generateNoteFileName())
    }
    val copied = if (src.isDirectory) FileUtils.copyDirectory(src, dest)
            else NoteFileUtils.copyNoteFile(this, srcPath, dest.absolutePath, true)
    // Checks dest on disk as well as the result, so a copy reported done but absent still gives
    // null.
    if (!copied || !dest.exists()) return null
    // Position 0 lists the copy first, -1 last.
    NoteFileUtils.insertNoteFile(dest.absolutePath, if (atTop) 0 else -1)
    return dest.absolutePath
}

/**
 * Moves a note (with its resources) into the folder dstDir and lists it first there. The open
 * note follows its file. False when it could not be moved.
 */
fun PanelManager.moveNote(srcPath: String, dstDir: String): Boolean {
    // Compared by absolute path so relative and absolute forms of the open note's path match.
    val open = File(srcPath).absolutePath == File(getNotePath()).absolutePath
    if (open && isDirty()) {
        saveNote()
    }
    // moveNoteFile gives the new path or null; on null nothing is listed and the panel keeps its
    // old note path.
    val moved = NoteFileUtils.moveNoteFile(this, srcPath, dstDir) ?: return false
    NoteFileUtils.insertNoteFile(moved, 0)
    // Repoints the panel so its note path names the file that now exists.
    if (open) changeNotePath(moved)
    return true
}

/**
 * Moves a folder of notes into the folder dstDir (not into itself, nor over a folder of the same
 * name) and lists it first there. An open note inside follows its file.
 */
fun PanelManager.moveNoteDir(srcPath: String, dstDir: String): Boolean {
    val src = File(srcPath)
    val target = File(dstDir)
    // The trailing "/" on both sides stops a false match on a name prefix: /a/notes may move into
    // /a/notes2, since "/a/notes2/" does not start with "/a/notes/", while /a/notes into
    // /a/notes/sub is refused.
    if (!src.isDirectory || File(target, src.name).exists()
            || (target.absolutePath + "/").startsWith(src.absolutePath + "/")) return false
    target.mkdirs()
    // The folder leaves the listing before the move and is listed again under its new path once
    // moveFile succeeds.
    NoteFileUtils.removeFileFromNode(src.absolutePath)
    val moved = FileUtils.moveFile(src, target) ?: return false
    NoteFileUtils.insertNoteFile(moved, 0)
    val notePath = File(getNotePath()).absolutePath
    // An open note below the folder keeps its relative part: with /n/a moved to /m/a, the note
    // /n/a/x/note becomes /m/a/x/note.
    if (notePath.startsWith(src.absolutePath + "/")) {
        changeNotePath(moved + notePath.substring(src.absolutePath.length))
    }
    return true
}

/**
 * Gets a page ready to be shown with matrix: its info and content are read (a failed read is
 * logged and leaves it empty), and the PDF page of a document page is rendered into the page
 * cache in the background. isClear also empties the background canvas, for the page that becomes
 * current.
 */
fun PanelManager.loadPageBackground(page: NotePage, matrix: TransformMatrix, isClear: Boolean) {
    if (!page.isInfoLoaded()) page.loadInfo()
    if (!page.isContentLoaded()) {
        // A failed read is only logged, so the prefetch and the clear below still run.
        try {
            page.loadContent(page.getFilePath())
        } catch (e: Exception) {
            XLog.error("load page background", e)
        }
    }
    val info = getNoteInfo()
    // Without note info there is no PDF path, so nothing is prefetched.
    if (info != null && isPdfPageMode(page)) {
        renderHelper.prefetchPage(peekPdfRenderer(), info.getPdfPath(), page)
    }
    if (isClear) {
        getBackgroundCanvas()?.let { PanelUtils.cleanCanvas(it) }
    }
}

/**
 * Draws a page of an unbounded note into a w×h canvas: the area of its content (at least one
 * screen) is fitted in and centred, over the page's background colour. False when the page's
 * content could not be read.
 */
fun PanelManager.renderPageToCanvasFit(page: NotePage, canvas: Canvas, w: Int, h: Int): Boolean {
    if (!page.isContentLoaded()) {
        try {
            page.loadContent(page.getFilePath())
        } catch (e: Exception) {
            XLog.error("render page", e)
            return false
        }
    }
    // A copy of the page's list, so measuring and drawing walk the same fixed list.
    val materials = ArrayList(page.getMaterials())
    // Starting from the screen rect keeps the area at least one screen, so a page without
    // materials still fills the canvas with its background.
    val rect = Rect(0, 0, getWidth(), getHeight())
    for (material in materials) {
        // Invalid materials do not widen the area but are still passed to drawing below.
        if (material.isValid()) rect.union(material.rect())
    }
    if (rect.isEmpty || w <= 0 || h <= 0) return false
    // Worked example: content 2000×1000 into a 500×500 canvas gives scale min(0.25, 0.5) = 0.25,
    // so the content shows as 500×250.
    val scale = Math.min(w.toFloat() / rect.width(), h.toFloat() / rect.height())
    val matrix = TransformMatrix()
    matrix.scaleX = scale
    matrix.scaleY = scale
    // A page point shows at its scaled position minus the offset, as jumpToMaterial also assumes;
    // with top 0 and the numbers above, offsetY = 0 - (500 - 250) / 2 = -125 puts the content 125
    // px down, centred.
    matrix.offsetX = rect.left * scale - (w - rect.width() * scale) / 2f
    matrix.offsetY = rect.top * scale - (h - rect.height() * scale) / 2f
    canvas.drawColor(getBackgroundColor(page))
    drawMaterialsFiltered(canvas, matrix, materials, null, true)
    return true
}

/**
 * The page a material belongs to: in continuous fixed pages the one under the material's centre
 * (its rect is relative to page pageIndex), otherwise pageIndex itself.
 */
fun PanelManager.findSuitPageForMaterial(pageIndex: Int, material: Material): Int {
    if (!isContinuousFixedPages()) return pageIndex
    // A new rect, so converting it to screen positions leaves the material's rect as it was.
    val rect = Rect(material.rect())
    rectToScreenPos(rect)
    return findSuitPage(pageIndex, rect.exactCenterX(), rect.exactCenterY())
}

/**
 * Follows a link: a link into another note first opens that note (found by its id in the notes
 * folder); then it shows the page (an empty page id means the current one) and, when the link
 * names a material, selects it and brings it to the centre of the screen. A link to a note, page
 * or material that is gone is not followed (false).
 */
fun PanelManager.jumpToMaterial(noteId: String?, pageId: String?, materialId: Int, animate: Boolean): Boolean {
    // A null or empty noteId, or the open note's own id, stays in the current note.
    if (!noteId.isNullOrEmpty() && noteId != getNoteInfo()?.id) {
        val path = findLinkedNotePath(noteId) ?: return false
        // restoreNote replaces the open note, so the page and material ids below are looked up in
        // the note just opened.
        if (!restoreNote(path)) return false
    }
    getNoteInfo() ?: return false
    var index = getCurrentPageIndex()
    if (!pageId.isNullOrEmpty()) {
        // Only the current pages are searched, so the index matches what setPage takes.
        index = getCurrentPages().indexOfFirst { it.getId() == pageId }
        if (index < 0) return false
    }
    if (index != getCurrentPageIndex()) setPage(index)
    // Material id 0 means the link names only a page.
    if (materialId == 0) {
        reDraw()
        return true
    }
    // Looked up after setPage, so the material must be on the page now shown.
    val material = getMaterials().firstOrNull { it.getId() == materialId } ?: return false
    val rect = material.rect()
    val matrix = getShapeMatrix()
    // The offset that puts the material's centre mid-screen: centre x 1000 at scale 2 on a
    // 1080-wide screen gives 2000 - 540 = 1460.
    val targetX = rect.exactCenterX() * matrix.scaleX - getWidth() / 2f
    val targetY = rect.exactCenterY() * matrix.scaleY - getHeight() / 2f
    if (animate) {
        // The same scale at both ends, so only a pan is animated.
        moveAnimtion(matrix.offsetX, matrix.offsetY, targetX, targetY, matrix.scaleX, matrix.scaleX, false, 0L, false)
    } else {
        offset(targetX, targetY)
        reDrawBackground()
    }
    // The selection is given a new list holding only this material.
    setSelectedMaterials(mutableListOf(material))
    reDraw()
    return true
}

/**
 * Puts the view back where a page starts: a fixed page fits the screen again, other notes return
 * to scale 1 at their origin. shouldPrepareCache also renders the background again.
 */
fun PanelManager.resetBoard(shouldPrepareCache: Boolean) {
    val page = getCurrentPage() ?: return
    if (isFixedPageMode()) {
        // copyFrom writes into the page's own matrix, so the view changes without swapping the
        // object.
        page.offset.copyFrom(getSuitFixedPageMatrix(peekPdfRenderer(), page, getCurrentPageIndex()))
    } else {
        page.offset.reset()
    }
    if (shouldPrepareCache) reDrawBackground()
    reDraw()
}
