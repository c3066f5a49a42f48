/*
 * Handles a page's popup menu: each item acts on the page at the stored position, either directly
 * or through Utils on the UI thread or a new thread. Paste is handed to PastePageConsumer, which
 * reads this listener's fields.
 */
package com.obtenor.draw

import android.view.MenuItem
import android.widget.PopupMenu
import com.obtenor.paint.PanelManager
import com.obtenor.paint.createPageLink
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer
import java.util.Collections

internal class PageMenuClickListener(
		internal val activity: PadActivity, internal val position: Int, internal val manager: PanelManager)
	: PopupMenu.OnMenuItemClickListener {

	/**
	 * Returns false only when the hyperlink pro check fails; all other ids, unknown ones included,
	 * count as handled.
	 */
	override fun onMenuItemClick(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.add_page_behind -> Utils.runInUIThread(Consumer<Any> {
				activity.addPage(manager, position + 1)
			})
			R.id.copy_page -> Utils.runInNewThread(Consumer<Any> {
				manager.getPage(position)?.let {
					manager.copyPages(Collections.singletonList(it))
				}
			})
			R.id.paste_page -> Utils.runInNewThread(PastePageConsumer(this))
			R.id.delete_page -> activity.deletePage(position)
			R.id.link_page -> if (activity.checkProFeature(R.string.hyperlink)) {
				createPageLink(manager, position)
			} else {
				return false
			}
			R.id.scroll_to_left_top -> manager.scrollToLeftTop(position)
			R.id.scroll_to_right_bottom -> manager.scrollToRightBottom(position)
			// The adapter hears of the insert only when the manager reports success.
			R.id.copy_pdf_page -> if (manager.addPdfBackgroundPage(position, position + 1, true)) {
				activity.notePageAdapater?.notifyItemInserted(position + 1)
			}
		}
		return true
	}
}
