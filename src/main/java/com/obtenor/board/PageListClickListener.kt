/*
 * Returns the page panel to the plain page list and does nothing if list mode is already set. If
 * the list fills the parent's width, it narrows it first. It then sets a wider left margin than
 * the notes and history views use, records list mode, redraws the menu bar and hides the search
 * keyboard.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup

class PageListClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (previewList.padActivity.pageMenuMode == PadActivity.PageMenuMode.pageList) return

        // pageListViewLayout is assigned in PagePreviewListInit, and this read relies on that
        // having run.
        if (previewList.padActivity.pageListViewLayout!!.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            previewList.padActivity.shrinkPageListView()
        }

        previewList.padActivity.pagePreviewList.setMarginLeft(previewList.padActivity.resources
                .getDimensionPixelSize(R.dimen.default_padding_x6))
        previewList.padActivity.pageMenuMode = PadActivity.PageMenuMode.pageList
        previewList.padActivity.updatePageMenuBar()
        previewList.padActivity.hideSearchInputMethod(previewList.padActivity.searchView)
    }

}
