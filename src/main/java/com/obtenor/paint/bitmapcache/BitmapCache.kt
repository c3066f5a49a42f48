/*
 * Caches rendered custom-background bitmaps for note pages, keeping at most maxSize entries and
 * evicting the oldest first. renderBackground returns a cached bitmap when an entry matches the
 * page, meaning the same page or one with the same background. Otherwise it draws a new bitmap
 * through PanelManager.drawBackgroud and the background page's materials, then appends it as a new
 * entry. The entries list is shared between clear and renderBackground, and both lock on it.
 * Evicted or cleared bitmaps are not recycled directly: CacheEntry.recycle hands each one to
 * Utils.runInNewThread wrapped in a RecycleAction.
 */
package com.obtenor.paint.bitmapcache

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.obtenor.paint.NotePage
import com.obtenor.paint.TransformMatrix
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

class BitmapCache {

    /**
     * Eviction happens before each insert, so with a limit of 4 a fifth render first drops index
     * 0, keeping the list at 4 entries.
     */
    private var maxSize = 4
    /**
     * Entries stay in insertion order, so index 0 is always the oldest and the first to be
     * evicted.
     */
    private val entries = ArrayList<CacheEntry>()

    /**
     * The list is copied and emptied before any entry is recycled, so no lookup can return a
     * bitmap that is being recycled.
     */
    fun clear() {
        synchronized(entries) {
            val old = ArrayList(entries)
            entries.clear()
            for (item in old) {
                item.recycle()
            }
        }
    }

    /**
     * Returns null when the page has no custom background or the computed size is not positive.
     * The width comes from the background page, and the height is the larger of the two page
     * heights. For example, a background of 800x1000 on a page 1200 high gives an 800x1200 bitmap.
     */
    fun renderBackground(manager: PanelManager, noteInfo: NoteInfo, page: NotePage): Bitmap? {
        val customBackgroundPage = page.customBackgroundPage ?: return null
        var bgWidth = customBackgroundPage.pageInfo.width
        var bgHeight = customBackgroundPage.pageInfo.height
        if (page.pageInfo.height > bgHeight) {
            bgHeight = page.pageInfo.height
        }
        // Bitmap.createBitmap throws for a width or height of zero or less, so such sizes end here
        // with null.
        if (bgWidth <= 0f || bgHeight <= 0f) {
            return null
        }
        var oldEntry: CacheEntry? = null
        synchronized(entries) {
            // Only the first matching entry counts. If its bitmap is already recycled, the entry
            // is noted for removal and a new bitmap is rendered in its place.
            for (entry in entries) {
                if (entry.matchesPage(page)) {
                    if (!entry.bitmap.isRecycled) {
                        return entry.bitmap
                    }
                    oldEntry = entry
                    break
                }
            }
        }
        if (oldEntry != null) {
            entries.remove(oldEntry)
        }
        // toInt truncates, so a width of 800.7 becomes 800 pixels.
        val width = bgWidth.toInt()
        val height = bgHeight.toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pageMatrix = TransformMatrix()
        val rect = Rect(0, 0, width, height)
        // Draws the background across the whole bitmap with a new TransformMatrix, and each
        // material is then drawn with that same matrix.
        manager.drawBackgroud(null, noteInfo, canvas, customBackgroundPage, rect, pageMatrix, false, true)
        for (material in customBackgroundPage.materials) {
            material.isDrawImmediate
            material.draw(canvas, pageMatrix)
        }
        synchronized(entries) {
            if (entries.size >= maxSize) {
                val first = entries.removeAt(0)
                first.recycle()
            }
            entries.add(CacheEntry(page, bitmap))
        }
        return bitmap
    }

    /**
     * Holds the page the bitmap was rendered for. recycle drops that reference before the bitmap
     * is handed off.
     */
    private class CacheEntry(private var page: NotePage?, val bitmap: Bitmap) {

        fun recycle() {
            page = null
            Utils.runInNewThread(4000, RecycleAction(bitmap))
        }

        /**
         * Returns true for the same page first, then falls back to hasSameBackground, so different
         * pages that share a background reuse one bitmap.
         */
        fun matchesPage(page: NotePage): Boolean {
            if (page == this.page) {
                return true
            }
            return page.hasSameBackground(this.page)
        }

        /**
         * Checks for null and isRecycled, so a bitmap that is already recycled is left untouched.
         */
        private class RecycleAction(private val bitmap: Bitmap?) : Consumer<Any?> {
            override fun accept(o: Any?) {
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }
    }
}
