/*
 * On click, calls extendPageListView, records pageExtend as the page menu mode, refreshes the menu
 * bar and calls hideSearchInputMethod on the search view. A click while already in pageExtend mode
 * returns at once, so the list is not extended twice.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.PadActivity.PageMenuMode

internal class PageExtendMenuClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View) {
        if (owner.padActivity.pageMenuMode == PageMenuMode.pageExtend) {
            return
        }
        owner.padActivity.extendPageListView()
        owner.padActivity.pageMenuMode = PageMenuMode.pageExtend
        owner.padActivity.updatePageMenuBar()
        owner.padActivity.hideSearchInputMethod(owner.padActivity.searchView)
    }
}
