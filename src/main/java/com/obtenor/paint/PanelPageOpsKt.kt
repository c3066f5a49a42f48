/*
 * Extension functions on PanelManager that edit the page list (insert, delete, move), paint page
 * backgrounds and build bitmaps of page content. iterateContinuousPages is the shared walker: it
 * visits the pages above the current one, then the current page, then the pages below, and gives a
 * runner each page that reaches the screen together with that page's own TransformMatrix.
 * drawBackground and rebuildScreenBitmap both supply runners to it. Background renders for
 * document pages run on new threads and coordinate through the manager's pendingOps counter, the
 * dirty2 flag and a lock on the background bitmap. Several paths copy a page's material list into
 * a new ArrayList before iterating over it.
 */
@file:JvmName("PanelPageOpsKt")

package com.obtenor.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.gson.NetMovePage
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer
import java.io.IOException

/**
 * An index past the end is clamped to pageCount, so the page is appended; the result is always
 * true.
 */
internal fun PanelManager.addPage(page: NotePage, index: Int): Boolean {
    var indexVal = index
    val pageCount = pageCount()
    if (indexVal > pageCount) {
        indexVal = pageCount
    }
    val currentPageIndex = this.getCurrentPageIndex()
    // Worked out from the index before insertion, so the same page stays current. Example: current
    // 2, insert at 1 gives current 3; insert at 3 keeps current 2.
    val newCurrentIndex = if (indexVal <= currentPageIndex) currentPageIndex + 1 else currentPageIndex
    this.insertPage(page, indexVal, note)
    page.isDirty = true
    setCurrentPageIndex(newCurrentIndex)
    setDirty(true)
    return true
}

/**
 * Returns the removed page, or null when pageIndex is not below pageCount. A negative
 * showPageIndex lets the method choose which page to show.
 */
internal fun PanelManager.deletePageAndSet(pageIndex: Int, showPageIndex: Int): NotePage? {
    unselectAllAndMaterial()
    val pageCount = pageCount()
    if (pageIndex >= pageCount) return null

    var newPageIndex = this.getCurrentPageIndex()
    var showPageIndexVal = showPageIndex
    if (showPageIndexVal < 0) {
        // Deleting the current page moves to the next page, or to the previous one when it is the
        // last. Example: 5 pages with current 4 shows 3; with current 2 it shows 3.
        if (pageIndex <= newPageIndex) {
            if (pageIndex == newPageIndex) {
                newPageIndex = if (newPageIndex < pageCount - 1) newPageIndex + 1 else newPageIndex - 1
            }
            showPageIndexVal = newPageIndex
        } else {
            showPageIndexVal = newPageIndex
        }
    }

    // Falls back to the first page. Example: deleting the only page gives newPageIndex -1, which
    // becomes 0.
    if (showPageIndexVal < 0 || showPageIndexVal >= pageCount) {
        showPageIndexVal = 0
    }
    XLog.dbg(String.format("delete: %d, set: %d, cur: %d", pageIndex, showPageIndexVal, this.getCurrentPageIndex()))

    // setPage runs before deletePage, so showPageIndexVal indexes the list as it was before the
    // deletion, and the page is fetched before it is removed so it can be returned.
    setPage(showPageIndexVal)
    val page = getPage(pageIndex)
    deletePage(pageIndex)
    return page
}

/**
 * Returns at once when there is no background canvas. Otherwise it clears the canvas and raises
 * dirty2 so that any background pass already running drops its work.
 */
internal fun PanelManager.drawBackground() {
    val canvas = this.getBackgroundCanvas() ?: return
    PanelUtils.cleanCanvas(canvas)
    setDirty2(true)

    val clipRect: RectF? = this.getClipRect()

    val res = getContext().getResources()
    val pageBackgroundColor = res.getColor(AppResourceIds.page_background)
    // Zero-width stroke with a gray shadow, used to outline each page in continuous mode.
    val paint0 = Paint()
    paint0.setFlags(Paint.ANTI_ALIAS_FLAG)
    paint0.setAntiAlias(true)
    paint0.setColor(pageBackgroundColor)
    paint0.setStyle(Paint.Style.STROKE)
    paint0.setStrokeWidth(0f)
    paint0.setShadowLayer(1f, 0.5f, 0.5f, Color.GRAY)

    if (!this.isContinuousFixedPages) {
        // 在 Canvas 上设置裁切窗口，窗口范围外的背景不绘制
        canvas.save()
        if (clipRect != null) {
            canvas.clipRect(clipRect)
        }
        // Copy of shapeMatrix for the synchronous draw; the worker thread refreshes it from
        // shapeMatrix before rendering, so the async pass uses the matrix current at that time.
        val newMatrix = TransformMatrix(this.shapeMatrix)

        val currentPage: NotePage = this.getCurrentPage() ?: return

        this.drawBackgroud(this.peekPdfRenderer(), this.noteInfo, canvas, currentPage, null, newMatrix, false, true)
        canvas.restore()

        // Document pages in fixed-page mode get a second, rendered pass on a worker thread after
        // the plain background has been drawn synchronously.
        if (this.isFixedPageMode && currentPage.isDocument) {
            // 另开一个线程进行后台绘制
            Utils.runInNewThread(1, Consumer<Any> {
                // Same merging as PageRedrawTask: each request counts itself before the lock, and
                // only the one that brings the counter to zero renders.
                this@drawBackground.setDirty2(true)
                this@drawBackground.pendingOps.incrementAndGet()

                synchronized(this@drawBackground.peekBackgroundBitmap()) {
                    this@drawBackground.setDirty2(false)
                    if (this@drawBackground.pendingOps.decrementAndGet() <= 0) {
                        this@drawBackground.pendingOps.set(0)
                        newMatrix.copyFrom(this@drawBackground.shapeMatrix)

                        val currentPageIndex = this@drawBackground.getCurrentPageIndex()
                        val pdfRenderer = this@drawBackground.peekPdfRenderer()
                        val noteInfo2 = this@drawBackground.noteInfo

                        val bitmapCanvas = Canvas()
                        bitmapCanvas.setBitmap(this@drawBackground.peekBackgroundBitmap())

                        PanelUtils.cleanCanvas(bitmapCanvas)
                        val res2 = getContext().getResources()
                        val pageBackgroundColor2 = res2.getColor(AppResourceIds.page_background)
                        val clearColor2 = NoteConstants2.invalidIndex

                        // The whole bitmap gets the page background color first, then the page's
                        // clip area is filled with clearColor2 before the page render is laid over
                        // it.
                        bitmapCanvas.drawColor(pageBackgroundColor2)

                        val newClipRect = getClipRect(currentPage, newMatrix)
                        bitmapCanvas.save()
                        if (newClipRect != null) {
                            bitmapCanvas.clipRect(newClipRect)
                        }
                        bitmapCanvas.drawColor(clearColor2)
                        val w = this@drawBackground.getWidth()
                        val h = this@drawBackground.getHeight()

                        // A newer request set dirty2 while this one was preparing, so its work
                        // would be stale; returning also releases the lock.
                        if (this@drawBackground.isDirty2()) {
                            return@Consumer
                        }

                        // The page is rendered into a cleared scratch bitmap of the same size and
                        // then composited through drawFilter, and the scratch bitmap is recycled
                        // on both paths.
                        val tmpBp = Bitmap.createBitmap(
                            this@drawBackground.peekBackgroundBitmap().getWidth(),
                            this@drawBackground.peekBackgroundBitmap().getHeight(),
                            Bitmap.Config.ARGB_8888
                        )
                        val tmpCvs = Canvas()
                        tmpCvs.setBitmap(tmpBp)
                        tmpCvs.drawColor(clearColor2)
                        renderHelper.renderPageToBitmap(
                            tmpBp, noteInfo2, currentPage,
                            pdfRenderer, currentPageIndex, w, h, null, newMatrix
                        )
                        // Checked again after the slow page render, so a request that arrived
                        // during rendering still wins.
                        if (this@drawBackground.isDirty2()) {
                            tmpBp.recycle()
                            return@Consumer
                        }
                        bitmapCanvas.drawFilter = this@drawBackground.drawFilter
                        bitmapCanvas.drawBitmap(tmpBp, 0f, 0f, null)
                        tmpBp.recycle()

                        drawPageHighLight(pdfRenderer, bitmapCanvas, noteInfo2, currentPage, null, newMatrix)

                        bitmapCanvas.restore()

                        // The bitmap is copied onto the background canvas only when no newer
                        // request is pending; the screen is redrawn in both cases.
                        if (!this@drawBackground.isDirty2()) {
                            this@drawBackground.getBackgroundCanvas()
                                .drawBitmap(this@drawBackground.peekBackgroundBitmap(), 0.0f, 0.0f, null)
                            this@drawBackground.drawScreen()
                        } else {
                            this@drawBackground.drawScreen()
                        }

                        this@drawBackground.setDirty2(false)
                    }
                }
            })
        }
    } else {
        // Continuous mode draws each visible page's outline and plain background at once, then
        // PageRedrawTask re-renders the document pages on a worker thread.
        val pageIndex = this.getCurrentPageIndex()
        val pdfRenderer = this.peekPdfRenderer()
        this.iterateContinuousPages(pageIndex, true, true, false, object :
            PanelManager.ContinuousPageRunner {
            override fun run(w: NotePage, n: TransformMatrix, i: Int): Boolean {
                val newClipRect = getClipRect(w, n)
                canvas.save()
                if (newClipRect != null) {
                    canvas.drawRect(newClipRect, paint0)
                    canvas.clipRect(newClipRect)
                }
                this@drawBackground.drawBackgroud(pdfRenderer, this@drawBackground.noteInfo, canvas, w, null, n, false, true)
                try {
                    canvas.restore()
                } catch (ignored: Exception) {
                }
                return false
            }
        })
        Utils.runInNewThread(1, PageRedrawTask(this, pageBackgroundColor, paint0, pdfRenderer))
    }
}

/**
 * With excludeRect the screen rect is the starting point, so the result covers the screen plus all
 * valid materials. Without it the result covers only the materials, or the screen when there are
 * none. A missing page gives an empty Rect.
 */
internal fun PanelManager.getPageRect(pageIndex: Int, excludeRect: Boolean): Rect {
    val w = getWidth()
    val h = getHeight()
    var rect: Rect? = if (excludeRect) Rect(0, 0, w, h) else null
    val page = getPage(pageIndex)
    if (page != null) {
        val materials = ArrayList(page.materials)
        for (material in materials) {
            if (material.isValid) {
                if (rect == null) {
                    rect = Rect(material.rect())
                } else {
                    rect.union(material.rect())
                }
            }
        }
        return rect ?: Rect(0, 0, w, h)
    }
    return Rect()
}

// 获取页面中不透明笔迹的黑白图像
// zoomInfo用于返回缩放比例和区域，非固定页模式下不能为空
internal fun PanelManager.getPureBitmap(
    noteInfo: NoteInfo?,
    page: NotePage?,
    zoomInfo: PanelManager.MoveShape?
): Bitmap? {
    // Returns null for a null page, or when the page's content is not loaded and loading it
    // throws.
    if (page == null) {
        return null
    }
    var bitmap: Bitmap? = null
    if (!page.isContentLoaded) {
        try {
            page.loadContent(page.filePath)
        } catch (e: Exception) {
            XLog.error("get page preview", e)
            return null
        }
    }
    // Fixed-page mode: a bitmap of the page's size, transparent outside the page and black inside,
    // with every fully opaque Pen drawn in white.
    if (PanelManager.isFixedPageMode(noteInfo)) {
        try {
            val matrix = TransformMatrix()
            val pageWidth = getFixedPageWidth(page, 0)
            val pageHeight = getFixedPageHeight(page, 0)
            // A page with no positive size yields null instead of a zero-sized bitmap.
            if (pageWidth <= 0 || pageHeight <= 0) {
                return null
            }
            val w = pageWidth.toInt()
            val h = pageHeight.toInt()
            val rect = Rect(0, 0, w, h)
            val canvas = Canvas()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            val materials = ArrayList(page.materials)

            rectToImagePos(rect, matrix)
            // The matrix that fits the page to a w x h bitmap; the page corners mapped through it
            // give the clip, so the black fill covers only the page.
            matrix.copyFrom(getSuitFixedPageMatrix(null, page, 0, w, h))
            val clipLeft = toScreenPosX(0f, matrix)
            val clipRight = toScreenPosX(pageWidth, matrix)
            val clipTop = toScreenPosY(0f, matrix)
            val clipBottom = toScreenPosY(pageHeight, matrix)
            canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom)
            canvas.drawColor(Color.BLACK)
            for (material in materials) {
                // Only Pen materials with alpha 255 go into the mask. Their color and
                // drawImmediate flag are switched for the draw and then put back, so the page
                // keeps its own styling.
                if (material !is Pen || material.getAlpha() != 255) {
                    continue
                }
                val oldDrawImmediate = material.isDrawImmediate
                material.setDrawImmediate(true)
                val oldColor = material.getColor()
                material.setColor(Color.WHITE)
                material.draw(canvas, matrix)
                material.setColor(oldColor)
                material.setDrawImmediate(oldDrawImmediate)
            }
            return bitmap
        } catch (e: Exception) {
            XLog.error("getPureImage", e)
        }
    } else {
        // Free-page mode: the bitmap covers the screen plus all valid materials and is scaled down
        // when that area is too large.
        val w = this.width
        val h = this.height
        val maxWidth = (this.width * 3f) * 2f
        val maxHeight = (this.height * 3f) * 2f

        val rect = Rect(0, 0, this.width, this.height)

        val matrix = TransformMatrix()
        val materials = ArrayList(page.materials)

        for (material in materials) {
            if (material.isValid) {
                rect.union(material.rect())
            }
        }

        val realWidth = rect.width().toFloat()
        val realHeight = rect.height().toFloat()
        var scale = 1f
        // Scale drops only when the total area passes (6w) x (6h). Example: a 1000x800 screen
        // allows 6000x4800; content 12000x6000 gives scale min(0.5, 0.8) = 0.5. Content 9000x3000
        // stays at scale 1 because its area is below the limit.
        if (realWidth * realHeight > maxWidth * maxHeight) {
            if (realWidth > maxWidth) {
                scale = maxWidth / realWidth
            }
            if (realHeight > maxHeight) {
                val s0 = maxHeight / realHeight
                if (s0 < scale) {
                    scale = s0
                }
            }
        }
        // The chosen scale and content rect go back to the caller, who needs them to map the mask
        // back to page coordinates.
        if (zoomInfo != null) {
            zoomInfo.scale = scale
            zoomInfo.rect.set(rect)
        }
        // Each side is at least the screen size.
        var bitmapWidth = realWidth * scale
        var bitmapHeight = realHeight * scale
        if (bitmapWidth.toInt() <= w) {
            bitmapWidth = w.toFloat()
        }
        if (bitmapHeight.toInt() <= h) {
            bitmapHeight = h.toFloat()
        }
        val canvas = Canvas()

        try {
            // Out of memory ends the draw state and returns null instead of throwing.
            bitmap = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.BLACK)
        } catch (e: OutOfMemoryError) {
            XLog.error("Get board bitmap failed: " + Utils.getStackTrace(e))
            setCompletedDraw(false)
            return null
        }
        matrix.scaleX = scale
        matrix.scaleY = scale
        matrix.offsetX = rect.left * scale
        matrix.offsetY = rect.top * scale
        for (material in materials) {
            if (!material.isValid) {
                continue
            }
            if (material is Pen && material.getAlpha() == 255) {
                val oldDrawImmediate = material.isDrawImmediate
                material.setDrawImmediate(true)
                val oldColor = material.getColor()
                material.setColor(Color.WHITE)
                material.draw(canvas, matrix)
                material.setColor(oldColor)
                material.setDrawImmediate(oldDrawImmediate)
            }
        }
        // zoomInfo is dereferenced with !! here, so in this mode the caller must pass a non-null
        // value.
        XLog.dbg("move: " + zoomInfo!!.scale + ", " + zoomInfo.rect)
    }
    return bitmap
}

/**
 * Draws a page's content fitted and centered into a width x height bitmap, reusing bitmap0 when
 * given, for example for thumbnails or screenshots.
 */
internal fun PanelManager.getSuitBitmap(
    index: Int,
    bitmap0: Bitmap?,
    width: Int,
    height: Int,
    addedTransparent: Boolean,
    includePageRect: Boolean
): Bitmap? {
    var bitmap: Bitmap? = bitmap0
    val w = getWidth()
    val h = getHeight()
    val rect = Rect(0, 0, w, h)
    val matrix = TransformMatrix()

    val page = getPage(index) ?: return null
    val materials = ArrayList(page.materials)
    for (material in materials) {
        if (material.isValid) {
            rect.union(material.rect())
        }
    }

    val realWidth = rect.width().toFloat()
    val realHeight = rect.height().toFloat()

    // Uniform fit: the smaller of the two axis ratios. Example: content 2000x1000 into 200x200
    // gives scale 0.1, so the content is 200x100 drawn size.
    var scale = width.toFloat() / realWidth
    val s0 = height.toFloat() / realHeight
    if (s0 < scale) {
        scale = s0
    }
    val w0 = realWidth * scale
    val h0 = realHeight * scale
    matrix.scaleX = scale
    matrix.scaleY = scale
    // Subtracting half of the leftover space centers the content. In the example offsetY = top *
    // 0.1 - 50, so the content's top lands 50px down with a 50px margin below.
    matrix.offsetX = rect.left * scale - (width - w0) / 2f
    matrix.offsetY = rect.top * scale - (height - h0) / 2f

    // A zero-sized content rect makes the ratios NaN or infinite; scale then falls back to 1 and
    // offsets to 0.
    if (scale.isNaN() || matrix.scaleX.isInfinite()) {
        matrix.scaleX = 1f
    }
    if (matrix.scaleY.isNaN() || matrix.scaleY.isInfinite()) {
        matrix.scaleY = 1f
    }
    if (matrix.offsetX.isNaN()) {
        matrix.offsetX = 0f
    }
    if (matrix.offsetY.isNaN()) {
        matrix.offsetY = 0f
    }

    val canvas = Canvas()

    try {
        // A reused bitmap is cleared to transparent before drawing; a new one is allocated at the
        // requested size. Out of memory returns null.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
        } else {
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
    } catch (e: OutOfMemoryError) {
        XLog.error("Get board biatp failed: " + Utils.getStackTrace(e))
        return null
    }

    canvas.drawColor(page.getBackgroundColor())

    setCompletedDraw(true)
    for (material in materials) {
        if (!material.isValid || !material.canDrawForScreenShot()) {
            continue
        }
        // Off the pad build, materials are drawn with selection turned off so selection marks
        // don't show in the image, and their previous state is restored afterwards.
        if (PaintView.isPad()) {
            material.draw(canvas, matrix)
        } else {
            val oldSelected = material.isSelected
            material.setSelected(false)
            material.draw(canvas, matrix)
            material.setSelected(oldSelected)
        }
    }
    setCompletedDraw(false)
    val paint = Paint()

    // For the current page, the visible screen area is outlined in blue, mapped through the same
    // scale and offset as the content.
    if (index == this.getCurrentPageIndex() && includePageRect) {
        // 主界面截屏边框
        val screenRect = Rect(0, 0, w, h)
        rectToImagePos(screenRect)

        paint.setColor(Color.argb(255, 64, 196, 255))
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(1f)
        // Equivalent to the content transform: point * scale - offset.
        val m = Matrix()
        m.setTranslate(-matrix.offsetX, -matrix.offsetY)
        m.preScale(matrix.scaleX, matrix.scaleY)
        val rectf = RectF()
        PanelUtils.rectToRectF(screenRect, rectf, 0f)
        m.mapRect(rectf)
        PanelUtils.rectFtoRect(rectf, screenRect, 0)

        XLog.dbg("screen: " + screenRect.toShortString())

        XLog.dbg("w:" + width.toFloat() + "," + height.toFloat())
        canvas.drawRect(screenRect, paint)
    }
    this.drawPageHighLight(this.pdfRenderer, canvas, this.noteInfo, page, rect, matrix)

    // In transparent background mode, draw the paper behind the content
    if (this.isTransparentBackground()) {
        val paint1 = Paint()
        // DST_OVER draws the paper under pixels that are already drawn, so it shows only through
        // transparent areas.
        paint1.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OVER))
        val paperBitmap = PanelUtils.screenshot(w, h)
        canvas.drawBitmap(paperBitmap, 0f, 0f, paint1)
    }
    return bitmap
}

/**
 * Calls runner for each page whose screen band overlaps the screen, widened by a quarter of the
 * screen height above and below when screenExpand is set. A runner returning true stops the walk.
 * Pages that are not loaded yet are loaded; a load failure ends the walk in that direction.
 */
internal fun PanelManager.iterateContinuousPages(
    pageIndex: Int,
    includeCurrentPage: Boolean,
    withMinDirection: Boolean,
    screenExpand: Boolean,
    runner: PanelManager.ContinuousPageRunner
) {
    val slop = this.getSlopPixels()
    val sourceMatrix = TransformMatrix(this.shapeMatrix)
    val pdfRenderer = this.pdfRenderer

    val currentPage = this.getCurrentPage()
    if (currentPage == null) {
        return
    }
    val curPageRect: RectF? = this.getClipRect(currentPage)
    val curPageRectF = RectF(curPageRect)

    // Iterate previous pages
    val dstRect = RectF(curPageRectF)
    var top: Float = dstRect.top
    val nextMatrix = TransformMatrix(sourceMatrix)
    val screenHeight = this.getHeight()
    val screenWidth = this.getWidth()
    // Gap added between pages on top of the page height.
    val adjustPixels = Utils.dpiTopixel(this.getContext(), 2.5f).toInt()
    val expandHeight = if (screenExpand) (screenHeight / 4).toFloat() else 0f
    val screenRectF = RectF(0f, -expandHeight, screenWidth.toFloat(), screenHeight.toFloat() + expandHeight)
    var index = pageIndex

    // Walks upward while the top edge of the last placed page is still near the screen. Example:
    // if the current page's top is 100 and slop is 10, then 100 >= 7, so the page index-1 is
    // placed; if that step is 1207px, top becomes -1107 and the loop ends.
    while (top >= slop - 3 - expandHeight) {
        index--
        val page = this.getPage(index)
        if (page == null) {
            break
        }
        if (!page.isInfoLoaded) {
            try {
                page.loadContent(page.filePath)
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                break
            }
        }

        // 计算纸张类型上下两页之间间隔
        var spacePixels = toScreenWidth(
            this.getFixedPageHeight(pdfRenderer, page, index),
            nextMatrix
        ).toFloat()
        spacePixels += adjustPixels
        // The sign of the offset step follows withMinDirection; nextMatrix builds up, so each
        // earlier page moves one step further.
        if (withMinDirection) {
            // draw from top to bottom
            nextMatrix.offsetY += spacePixels
        } else {
            nextMatrix.offsetY -= spacePixels
        }
        val pageHeight = this.getFixedPageHeight(page, index)
        val top0 = this.toScreenPosY(0f, nextMatrix)
        val bottom0 = this.toScreenPosY(pageHeight, nextMatrix)

        val pageRectF = RectF(0f, top0, screenWidth.toFloat(), bottom0)
        if (PanelUtils.isRectFImpact(pageRectF, screenRectF)) {
            if (runner.run(page, nextMatrix, index)) {
                return
            }
        }
        // Tracks the top edge of the page just placed, which controls when the loop ends.
        top -= spacePixels
    }

    // Iterate current page
    dstRect.set(curPageRectF)
    var currentPageHeight = this.getFixedPageHeight(currentPage, pageIndex)

    if (includeCurrentPage) {
        // 当前界面要包括当前页的情况
        nextMatrix.copyFrom(sourceMatrix)
        val top0 = this.toScreenPosY(0f, nextMatrix)
        val bottom0 = this.toScreenPosY(currentPageHeight, nextMatrix)
        val pageRectF = RectF(0f, top0, screenWidth.toFloat(), bottom0)
        if (PanelUtils.isRectFImpact(pageRectF, screenRectF)) {
            if (runner.run(currentPage, nextMatrix, pageIndex)) {
                return
            }
        }
    }

    // Iterate next page
    top = dstRect.bottom
    val belowMatrix = TransformMatrix(sourceMatrix)

    index = pageIndex
    // Walks downward until the bottom edge passes the screen bottom, less slop and plus the
    // expansion.
    while (top < screenHeight - slop + expandHeight) {
        index++
        val page = this.getPage(index)
        if (page == null || !page.isInfoLoaded) {
            if (page == null) {
                break
            }
            try {
                page.loadContent(page.filePath)
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                break
            }
        }

        // 间隔按上一页的高度计算
        var spacePixels = toScreenWidth(currentPageHeight, belowMatrix).toFloat()

        spacePixels += adjustPixels
        if (withMinDirection) {
            // draw from top to bottom
            belowMatrix.offsetY -= spacePixels
        } else {
            // draw from bottom to top
            belowMatrix.offsetY += spacePixels
        }
        currentPageHeight = this.getFixedPageHeight(page, index)

        val top0 = this.toScreenPosY(0f, belowMatrix)
        val bottom0 = this.toScreenPosY(currentPageHeight, belowMatrix)
        val pageRectF = RectF(0f, top0, screenWidth.toFloat(), bottom0)
        if (PanelUtils.isRectFImpact(pageRectF, screenRectF)) {
            if (runner.run(page, belowMatrix, index)) {
                break
            }
        }
        top += spacePixels
    }
}

/**
 * Reorders a page and keeps the same page selected by finding its new position. It returns false
 * when there is no current page, when either index is out of range, or when the two indices are
 * equal.
 */
internal fun PanelManager.movePageIndex(fromIndex: Int, toIndex: Int, syncToNet: Boolean): Boolean {
    var result = false
    val pages = this.currentPages
    val currentSelectPage = this.currentPage
    if (currentSelectPage == null) {
        return false
    }

    val size = pages.size
    if (fromIndex < 0 || toIndex < 0 || fromIndex >= size || toIndex >= size || fromIndex == toIndex) {
        return false
    }

    // toIndex indexes the list after the removal, so moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
    val page = pages.removeAt(fromIndex)
    if (page != null) {
        pages.add(toIndex, page)
        result = true
        this.isDirty = true
        this.getCurrentPageIndex()
        val currentPageIndex = pages.indexOf(currentSelectPage)
        this.setCurrentPageIndex(currentPageIndex)
        triggerPageChangeEvent()

        // Peers receive the original from/to pair so they can repeat the same move.
        if (syncToNet) {
            // 移动页面数据同步
            val info = NetMovePage()
            info.from = fromIndex
            info.to = toIndex
            handleEventListener(47, null, Utils.gsonToString(info))
        }
    }

    return result
}

/**
 * Builds an off-screen buffer a third larger than the screen on each axis, holding the current
 * page, or every visible continuous page, with their materials. reRender also renders the document
 * pages underneath. It returns null when allocation fails or the page is missing.
 */
internal fun PanelManager.rebuildScreenBitmap(
    index: Int,
    reRender: Boolean,
    matrix0: TransformMatrix,
    bitmap0: Bitmap?
): Bitmap? {
    val extendSize = 3f
    // Example: a 1080x1920 screen gives a 1440x2560 buffer, a margin of 180x320 on each side.
    val bWidth = this.getWidth() + (this.getWidth() / extendSize).toInt()
    val bHeight = this.getHeight() + (this.getHeight() / extendSize).toInt()

    var bitmap: Bitmap? = bitmap0
    val tmpMatrix = TransformMatrix(matrix0)
    val transparentColor = NoteConstants2.invalidIndex

    val bitmapCanvas = Canvas()
    try {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888)
            bitmapCanvas.setBitmap(bitmap)
        } else {
            // A reused bitmap of the wrong size is reconfigured in place. If that throws, the
            // Exception branch allocates a fresh bitmap; only out of memory returns null.
            if (bitmap.width != bWidth || bitmap.height != bHeight) {
                bitmap.reconfigure(bWidth, bHeight, Bitmap.Config.ARGB_8888)
            }
            bitmapCanvas.setBitmap(bitmap)
        }
    } catch (e1: Exception) {
        bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888)
        bitmapCanvas.setBitmap(bitmap)
    } catch (e: OutOfMemoryError) {
        XLog.error("Get board bitmap failed: " + Utils.getStackTrace(e))
        setCompletedDraw(false)
        return null
    }

    bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    val filter = this.drawFilter
    bitmapCanvas.setDrawFilter(filter)
    setCompletedDraw(true)
    val fullRect = Rect(0, 0, bWidth, bHeight)

    val tmpRect = Rect(fullRect)

    val page = this.getPage(index) ?: return null

    val materials = ArrayList(page.materials)

    val paint = Paint()
    paint.setAntiAlias(true)
    paint.setDither(true)

    //单页渲染
    if (!this.isContinuousFixedPages) {
        // The scaleY divide and multiply cancel, so the net shift is a sixth of the screen, half
        // the extra margin, which places the screen area in the middle of the buffer.
        tmpMatrix.offsetY -= this.getHeight() / 6f / tmpMatrix.scaleY * tmpMatrix.scaleY
        tmpMatrix.offsetX -= this.getWidth() / 6f / tmpMatrix.scaleX * tmpMatrix.scaleX

        // tmpRect becomes the buffer's area in page coordinates and is used to skip materials that
        // don't intersect it.
        rectToImagePos(tmpRect, tmpMatrix)
        // The page's clip area is filled with transparentColor before the page render is drawn
        // into the same bitmap.
        if (reRender) {
            val clipRect = getClipRect(page, tmpMatrix)
            if (clipRect != null) {
                bitmapCanvas.save()
                bitmapCanvas.clipRect(clipRect)
                bitmapCanvas.drawColor(transparentColor)
                bitmapCanvas.restore()
            }

            this.renderHelper.renderPageToBitmap(bitmap, noteInfo, page, pdfRenderer, this.getCurrentPageIndex(),
                bWidth, bHeight, null, tmpMatrix)
        }
        var needRestore = false
        // In fixed-page mode materials are clipped to the page and to the clipAssistCover area,
        // and needRestore balances the save.
        if (this.isFixedPageMode) {
            this.clipAssistCover(bitmapCanvas, page, tmpMatrix)
            bitmapCanvas.save()
            val clipRect = getClipRect(page, tmpMatrix)
            if (clipRect != null) {
                bitmapCanvas.clipRect(clipRect)
            }
            needRestore = true
        }

        for (material in materials) {
            if (material.isValid && material.canDrawForScreenShot()) {
                if (material.intersect(tmpRect)) {
                    material.draw(bitmapCanvas, tmpMatrix)
                }
            }
            // When erasing is raised, drawing stops early: the flag is reset, the clip is undone
            // and the partly drawn bitmap is returned.
            if (erasing) {
                setCompletedDraw(false)
                erasing = false
                if (needRestore) {
                    bitmapCanvas.restore()
                }
                return bitmap
            }
        }

        if (needRestore) {
            bitmapCanvas.restore()
        }
    }

    // 多页渲染
    if (this.isContinuousFixedPages) {

        val pdfDoc = this.pdfRenderer
        val noteInfo = this.noteInfo

        // First pass: collect every visible page, using the widened band, with a copy of its
        // matrix, and render the document pages when reRender is set.
        val repaintPages: MutableList<PageSlot> = ArrayList()
        this.iterateContinuousPages(index, true, true, true,
            object : PanelManager.ContinuousPageRunner {
                override fun run(p: NotePage, n: TransformMatrix, i: Int): Boolean {
                    if (!p.isContentLoaded) {
                        try {
                            p.loadContent(p.filePath)
                        } catch (e: IOException) {
                            XLog.error("load page", e)
                        }
                    }
                    repaintPages.add(PageSlot(p, TransformMatrix(n), i))

                    if (reRender) {
                        val tmpMatrix = TransformMatrix(n)
                        // Same half-margin shift as the single-page path, applied to a copy so the
                        // walker's own matrix stays unchanged.
                        tmpMatrix.offsetX -= this@rebuildScreenBitmap.getWidth() / 6f / tmpMatrix.scaleX * tmpMatrix.scaleX
                        tmpMatrix.offsetY -= this@rebuildScreenBitmap.getHeight() / 6f / tmpMatrix.scaleY * tmpMatrix.scaleY

                        val clipRect = getClipRect(p, tmpMatrix)
                        bitmapCanvas.save()
                        if (clipRect != null) {
                            bitmapCanvas.clipRect(clipRect)
                        }
                        bitmapCanvas.drawColor(transparentColor)
                        this@rebuildScreenBitmap.renderHelper.renderPageToBitmap(bitmap, noteInfo, p, pdfDoc,
                            i, bWidth, bHeight, null, tmpMatrix
                        )
                        bitmapCanvas.restore()
                    }
                    return false
                }
            })

        // Second pass draws materials over all the rendered backgrounds, so a page's strokes are
        // not covered by a later page's render.
        for (pageSlot in repaintPages) {
            val paintPage = pageSlot.page
            val tmpMatrix = pageSlot.owner
            // The slot's matrix was copied when it was collected, so shifting it in place affects
            // only this draw.
            tmpMatrix.offsetX -= this@rebuildScreenBitmap.getWidth() / 6f / tmpMatrix.scaleX * tmpMatrix.scaleX
            tmpMatrix.offsetY -= this@rebuildScreenBitmap.getHeight() / 6f / tmpMatrix.scaleY * tmpMatrix.scaleY

            pageSlot.index

            val materials2 = paintPage.materials

            val tmpRect = Rect(0, 0, bWidth, bHeight)
            rectToImagePos(tmpRect, tmpMatrix)

            bitmapCanvas.save()
            this.clipAssistCover(bitmapCanvas, paintPage, tmpMatrix)

            // When isBeyondPaper is set, materials may draw outside the page rect.
            if (!this.isBeyondPaper) {
                val clipRect = getClipRect(paintPage, tmpMatrix)
                if (clipRect != null) {
                    bitmapCanvas.clipRect(clipRect)
                }
            }

            for (material in materials2) {
                if (material == null) {
                    continue
                }
                if (material.isValid) {
                    if (material.intersect(tmpRect)) {
                        material.draw(bitmapCanvas, tmpMatrix)
                    }
                }
                // Erasing stops this page's materials after undoing its save; the loop then goes
                // on with the next page.
                if (erasing) {
                    setCompletedDraw(false)
                    erasing = false
                    bitmapCanvas.restore()
                    break
                }
            }

            // Pops the save from this page's start unless the erasing branch has already popped
            // it.
            if (bitmapCanvas.saveCount > 1) {
                bitmapCanvas.restore()
            }
        }
    }

    setCompletedDraw(false)
    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OVER))

    // In transparent-background mode the paper is composited under the finished content with
    // DST_OVER.
    if (this.isTransparentBackground) {
        val paperBitmap = PanelUtils.screenshot(bWidth, bHeight)
        bitmapCanvas.drawBitmap(paperBitmap, 0f, 0f, paint)
    }

    return bitmap
}
