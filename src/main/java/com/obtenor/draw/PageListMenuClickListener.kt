/*
 * Returns the page menu to the plain page list. A MATCH_PARENT-wide list layout is shrunk, the
 * preview list's left margin is set to default_padding_x6, and pageList is recorded as the mode
 * before the menu bar refreshes. A click while already in pageList mode returns before the !! on
 * the layout is reached.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import com.obtenor.draw.PadActivity.PageMenuMode

internal class PageListMenuClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View) {
        if (owner.padActivity.pageMenuMode == PageMenuMode.pageList) {
            return
        }
        val layout = owner.padActivity.pageListViewLayout!!
        // Only a layout at MATCH_PARENT width is shrunk; any other width is left unchanged.
        if (layout.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            owner.padActivity.shrinkPageListView()
        }
        owner.padActivity
            .pagePreviewList
            .setMarginLeft(owner.padActivity.resources.getDimensionPixelSize(R.dimen.default_padding_x6))
        owner.padActivity.pageMenuMode = PageMenuMode.pageList
        owner.padActivity.updatePageMenuBar()
        owner.padActivity.hideSearchInputMethod(owner.padActivity.searchView)
    }
}
