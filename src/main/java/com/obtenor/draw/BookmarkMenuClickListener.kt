/*
 * Puts the page menu of the factory's PadActivity into bookmark mode, then refreshes the menu bar
 * and calls hideSearchInputMethod on the search view.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.PadActivity.PageMenuMode

internal class BookmarkMenuClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View) {
        // A click while bookmark mode is already set does nothing.
        if (owner.padActivity.pageMenuMode == PageMenuMode.bookmark) {
            return
        }
        owner.padActivity.pageMenuMode = PageMenuMode.bookmark
        owner.padActivity.updatePageMenuBar()
        owner.padActivity.hideSearchInputMethod(owner.padActivity.searchView)
    }
}
