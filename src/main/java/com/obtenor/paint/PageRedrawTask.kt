/*
 * Redraws every visible continuous page into the panel's background bitmap on a worker thread and
 * merges bursts of requests into one pass. Each accept call raises the dirty flag and bumps the
 * manager's pendingOps counter, then waits on the background bitmap's lock, and only the call that
 * brings the counter back to zero does the drawing. The nested runner is handed to
 * iterateContinuousPages and paints one page per call, so a newer request that sets the dirty flag
 * again stops the pass at the next page.
 */
package com.obtenor.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import com.obtenor.paint.bitmapcache.PdfPageCache
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

/**
 * color fills the whole bitmap before any page is drawn, paint outlines each page's clip rect, and
 * renderer may be null and is passed through unchanged.
 */
internal class PageRedrawTask(
    private val manager: PanelManager,
    private val color: Int,
    private val paint: Paint,
    private val renderer: PdfRenderer?
) : Consumer<Any?> {

    override fun accept(o: Any?) {
        // Raising dirty2 before taking the lock makes a pass already inside the runner abandon its
        // remaining pages, because run checks the flag first.
        manager.setDirty2(true)
        manager.pendingOps.incrementAndGet()

        val pageBitmap = manager.peekBackgroundBitmap()
        synchronized(pageBitmap) {
            // Every queued request has incremented the counter before waiting here, so a positive
            // result means a later request will redraw. Example: A and B both increment to 2; A
            // gets the lock and decrements to 1, then returns; B decrements to 0 and draws.
            if (manager.pendingOps.decrementAndGet() > 0) {
                return
            }

            manager.pendingOps.set(0)
            manager.setDirty2(false)
            val noteInfo = manager.noteInfo

            val bitmapCanvas = Canvas()
            bitmapCanvas.setBitmap(manager.peekBackgroundBitmap())

            val clearColor = NoteConstants2.invalidIndex
            bitmapCanvas.drawColor(color)

            val screenWidth = manager.getWidth()
            val screenHeight = manager.getHeight()
            // Scratch bitmap the size of the background bitmap; each document page is rendered
            // into it and then composited, and it is recycled after the iteration.
            val pageBitmapSquare = Bitmap.createBitmap(
                manager.peekBackgroundBitmap().width,
                manager.peekBackgroundBitmap().height,
                Bitmap.Config.ARGB_8888
            )

            val bc = Canvas()
            bc.setBitmap(pageBitmapSquare)

            PdfPageCache.beginRender()

            val allPageRender = ContinuousRedrawRunner(
                bitmapCanvas, clearColor, bc, pageBitmapSquare, noteInfo,
                screenWidth, screenHeight, this
            )
            // Includes the current page, walks pages with withMinDirection set and does not widen
            // the screen band.
            manager.iterateContinuousPages(manager.getCurrentPageIndex(), true, true, false, allPageRender)

            pageBitmapSquare.recycle()
            PdfPageCache.endRender()

            // When no newer request raised dirty2 during the pass, the finished bitmap is copied
            // onto the background canvas before the screen is redrawn.
            if (!manager.isDirty2()) {
                manager.getBackgroundCanvas().drawBitmap(manager.peekBackgroundBitmap(), 0f, 0f, null)
                manager.drawScreen()
            } else {
                manager.drawScreen()
            }

            manager.setDirty2(true)
        }
    }

    private class ContinuousRedrawRunner(
        private val canvas: Canvas,
        private val clearColor: Int,
        private val canvas1: Canvas,
        private val bitmap: Bitmap,
        private val info: NoteInfo,
        private val width: Int,
        private val height: Int,
        private val owner: PageRedrawTask
    ) : PanelManager.ContinuousPageRunner {
        /**
         * Returning true tells iterateContinuousPages to stop, which happens as soon as a newer
         * request has marked the panel dirty.
         */
        override fun run(p: NotePage, n: TransformMatrix, i: Int): Boolean {
            if (owner.manager.isDirty2()) {
                return true
            }
            val clipRect = owner.manager.getClipRect(p, n)
            canvas.save()
            // The outline is drawn before clipping so it is not cut off, and the clip then keeps
            // the page content inside its rect.
            if (clipRect != null) {
                canvas.drawRect(clipRect, owner.paint)
                canvas.clipRect(clipRect)
            }
            if (p.isDocument) {
                canvas.drawColor(clearColor)
                canvas1.drawColor(clearColor)
                val mark = Utils.currentTime()
                owner.manager.renderHelper.renderPageToBitmap(
                    bitmap, info, p, owner.renderer, i, width, height, null, n
                )
                // 累计平均渲染耗时
                owner.manager.canvasWidth2 =
                    (owner.manager.canvasWidth2 * owner.manager.maxStepCount +
                        (Utils.currentTime() - mark)) / (++owner.manager.maxStepCount)
                canvas.setDrawFilter(owner.manager.drawFilter)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                owner.manager.drawPageHighLight(owner.renderer, canvas, info, p, null, n)
            } else {
                owner.manager.drawBackgroud(owner.renderer, info, canvas, p, null, n, false, true)
            }
            try {
                canvas.restore()
            } catch (ignored: Exception) {
            }
            return false
        }
    }
}
