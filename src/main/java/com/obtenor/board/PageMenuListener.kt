/*
 * Handles taps on a page's popup menu, acting on the page at position through the shared
 * PanelManager. Copying and pasting run off the UI thread, with pasting handed to
 * PastePageConsumer, while adding a page is posted to the UI thread. The PDF copy inserts at
 * position + 1 and tells the page adapter only when it succeeds. Every item, including unknown
 * ones, reports the click as consumed, except a link request refused by the pro check.
 */
package com.obtenor.board

import android.view.MenuItem
import android.widget.PopupMenu

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.y1

import j.a.p.c

internal class PageMenuListener(val activity: PadActivity, val position: Int, val manager: PanelManager) :
    PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.link_page -> {
                // Returning false leaves the click unconsumed when checkProFeature refuses.
                if (!checkProFeature(activity, R.string.hyperlink)) return false
                y1.h(manager, position)
            }
            // The new page goes directly after the tapped one, so tapping page 3 adds at index 4.
            R.id.add_page_behind -> Utils.runInUIThread(
                c<Any> { addPage(activity, manager, position + 1) }
            )
            R.id.delete_page -> deletePage(activity, position)
            R.id.copy_page -> {
                Utils.runInNewThread {
                    // When getPage returns null, nothing is copied.
                    val page = manager.getPage(position)
                    if (page != null) {
                        manager.copyPages(listOf(page))
                    }
                }
            }
            R.id.paste_page -> {
                Utils.runInNewThread(PastePageConsumer(this))
            }
            R.id.scroll_to_left_top -> {
                manager.scrollToLeftTop(position)
            }
            R.id.scroll_to_right_bottom -> {
                manager.scrollToRightBottom(position)
            }
            R.id.copy_pdf_page -> {
                val result = manager.addPdfBackgroundPage(position, position + 1, true)
                if (result) {
                    // Only the single inserted row is announced, at the index passed to
                    // addPdfBackgroundPage as its second argument.
                    activity.notePageAdapater?.notifyItemInserted(position + 1)
                }
            }
        }

        return true
    }
}
