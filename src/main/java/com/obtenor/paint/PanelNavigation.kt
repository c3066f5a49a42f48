/*
 * Keeps a panel's pages placed and reachable on screen. It also builds and resolves links to
 * pages. Positions follow screen = page × scale − offset on the shared shape matrix:
 * centerFixedPage clamps that offset so a fixed-size page is centred or flush after a gesture, and
 * scrollToNextHighlight moves it to show a recognized-text match. Both either start moveAnimtion
 * or write the offset and redraw. A page link goes into the single static PanelManager.copiedLink
 * slot, and its listener is told, while findLinkedNotePath maps a link's note id back to a file by
 * scanning the notes folder.
 */
package com.obtenor.paint

import android.graphics.Rect
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils

/**
 * Page navigation and page links that the views and the app call on a panel.
 */

/**
 * In fixed-page mode, puts the page back where it fits after a gesture: centred across the screen
 * when narrower than it, otherwise with no gap at the left or right edge; the first page does not
 * come down from the top of the screen and the last one not up from the bottom. Returns true when
 * the page had to move: with animate the move runs as an animation (which redraws at its end),
 * otherwise the page is set there and redrawn at once.
 */
fun centerFixedPage(manager: PanelManager, pageIndex: Int, animate: Boolean): Boolean {
    // Only fixed-page mode is handled; in any other mode this returns false and leaves the matrix
    // untouched.
    if (!manager.isFixedPageMode()) {
        return false
    }
    val page = manager.getPage(pageIndex) ?: return false
    val matrix = manager.getShapeMatrix()
    val screenWidth = manager.getWidth().toFloat()
    val screenHeight = manager.getHeight().toFloat()
    // Sizes here are screen pixels, the page's own size times the zoom, e.g. a 1000-unit wide page
    // at scaleX 1.5 spans 1500 px.
    val pageWidth = manager.getFixedPageWidth(page, pageIndex) * matrix.scaleX
    val pageHeight = manager.getFixedPageHeight(page, pageIndex) * matrix.scaleY
    // A zero or negative size would leave the ranges below empty or inverted, so nothing moves.
    if (pageWidth <= 0f || pageHeight <= 0f || screenWidth <= 0f || screenHeight <= 0f) {
        return false
    }

    // screen x = page x * scale - offset, so the page's left edge sits at -offsetX
    val targetX = if (pageWidth <= screenWidth) {
        (pageWidth - screenWidth) / 2f
    } else {
        // A narrower page gets a negative offset of half the spare width, e.g. page 800, screen
        // 1000 gives −100 and the left edge sits 100 px in. A wider page keeps offsetX inside [0,
        // pageWidth − screenWidth], e.g. page 1500, screen 1000, offset 620 becomes 500, so the
        // right edge meets the screen edge.
        matrix.offsetX.coerceIn(0f, pageWidth - screenWidth)
    }
    var targetY = matrix.offsetY
    // On the last page, when its bottom on screen (pageHeight − offsetY) would sit above the
    // screen's bottom, the offset rises to pageHeight − screenHeight, e.g. page 2000, screen 1200,
    // offset 1000 leaves 1000 < 1200 and becomes 800.
    if (pageIndex == manager.pageCount() - 1 && pageHeight - targetY < screenHeight) {
        targetY = pageHeight - screenHeight
    }
    // This runs after the last-page rule, so a single page shorter than the screen ends with its
    // top at the screen's top. E.g. page 800, screen 1200 gives −400 above, then 0 here.
    if (pageIndex == 0 && targetY < 0f) {
        targetY = 0f
    }

    // Within half a pixel on both axes counts as already placed, so calls after the page has
    // settled start no empty move.
    if (Utils.isNearFloatEqual(targetX, matrix.offsetX, 0.5f) && Utils.isNearFloatEqual(targetY, matrix.offsetY, 0.5f)) {
        return false
    }
    if (animate) {
        // A 200 ms move from the current offset to the target at unchanged zoom; the matrix itself
        // is not written here.
        manager.moveAnimtion(matrix.offsetX, matrix.offsetY, targetX, targetY,
                matrix.scaleX, matrix.scaleX, false, 200L, false)
    } else {
        // Without animation the offsets go straight into the shared matrix, so reDraw is needed
        // before the change shows.
        matrix.offsetX = targetX
        matrix.offsetY = targetY
        manager.reDraw()
    }
    return true
}

/**
 * Copies a link to the page at position; pasteLink then inserts it. The link names the note and
 * the page (no material) and reads "note name - page number".
 */
fun createPageLink(manager: PanelManager, position: Int): Boolean {
    val page = manager.getPage(position) ?: return false
    val info = LinkInfo()
    // A missing note or page id becomes an empty string rather than null. The position is
    // zero-based but shown one-based, e.g. position 2 of a note named Maths reads "Maths - 3".
    info.noteId = manager.getNoteInfo()?.id ?: ""
    info.pageId = page.getId() ?: ""
    info.materialId = 0
    info.content = "${manager.getNoteName() ?: ""} - ${position + 1}"
    // The slot is static and holds one link, so every copy replaces the earlier one for all
    // panels; the listener is then told a link is ready.
    PanelManager.copiedLink = info
    PanelManager.linkListener?.onLinkEvent(true)
    return true
}

/** The note a link names: the file under the notes folder whose note id is noteId, or null. */
fun findLinkedNotePath(noteId: String?): String? {
    // A null or empty id matches nothing, and the folder is not listed.
    if (noteId.isNullOrEmpty()) return null
    // Reads the note info of each file in list order and stops at the first match, so with a
    // duplicate id the first listed file wins.
    return NoteFileUtils.listNoteFiles(java.io.File(PanelManager.NOTE_FILE_DIR))
            .map { it.absolutePath }.firstOrNull { NoteFileUtils.getNoteInfo(it)?.id == noteId }
}

/**
 * In a search, brings the next match on the current page into view: the first match, in reading
 * order, that starts at or below the top of the screen (or the first match of the page when all
 * lie above). Nothing moves when that match is fully shown already. Returns true when it scrolled.
 */
fun PanelManager.scrollToNextHighlight(): Boolean {
    val page = getCurrentPage() ?: return false
    // Blocks with no usable bounds are dropped, and the rest are sorted by top, with ties broken
    // by left.
    val rects = page.getRecognizedRegions().mapNotNull { blockBounds(it) }
            .sortedWith(compareBy<Rect>({ it.top }, { it.left }))
    if (rects.isEmpty()) {
        return false
    }
    val matrix = getShapeMatrix()
    val width = getWidth().toFloat()
    val height = getHeight().toFloat()
    // the page area on screen, in page units
    val visibleTop = matrix.offsetY / matrix.scaleY
    val visibleBottom = (matrix.offsetY + height) / matrix.scaleY
    val visibleLeft = matrix.offsetX / matrix.scaleX
    val visibleRight = (matrix.offsetX + width) / matrix.scaleX

    // E.g. with the visible top at 400, matches at tops 120, 380 and 650 pick 650. With only 120
    // and 380, none qualifies, so the search wraps to 120.
    val target = rects.firstOrNull { it.top >= visibleTop } ?: rects.first()
    val shown = target.top >= visibleTop && target.bottom <= visibleBottom &&
            target.left >= visibleLeft && target.right <= visibleRight
    if (shown) {
        return false
    }
    // the match goes a quarter down the screen; across, it is centred when it was off screen
    val targetY = target.top * matrix.scaleY - height / 4f
    // A match whose columns are already visible keeps the horizontal offset, so only vertical
    // scrolling happens. Otherwise it is centred, e.g. scale 2, width 1000, match centre x 300
    // gives targetX 600 − 500 = 100.
    val targetX = if (target.left >= visibleLeft && target.right <= visibleRight) {
        matrix.offsetX
    } else {
        target.exactCenterX() * matrix.scaleX - width / 2f
    }
    // A 300 ms animated move at unchanged zoom.
    moveAnimtion(matrix.offsetX, matrix.offsetY, targetX, targetY,
            matrix.scaleX, matrix.scaleX, false, 300L, false)
    return true
}

/**
 * Returns a copy of the block's stored bounds when non-empty, so callers can't change the block.
 * Otherwise it returns the box around every point of its regions, or null when there are no
 * points.
 */
private fun blockBounds(block: PdfOcrIndexer.OcrBlock): Rect? {
    if (!block.bounds.isEmpty) {
        return Rect(block.bounds)
    }
    var rect: Rect? = null
    for (region in block.regions) {
        for (p in region.points) {
            if (rect == null) {
                // The first point seeds a zero-size rect that union then grows to take in each
                // later point.
                rect = Rect(p.x, p.y, p.x, p.y)
            } else {
                rect.union(p.x, p.y)
            }
        }
    }
    // A box with both sides zero (all points the same) becomes null, while a thin line of points,
    // with one side zero, is kept.
    return rect?.takeIf { it.width() > 0 || it.height() > 0 }
}
