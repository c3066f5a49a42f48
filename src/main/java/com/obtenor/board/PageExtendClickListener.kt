/*
 * Widens the page list into extend mode on click, then records that mode, redraws the menu bar and
 * hides the search keyboard. Clicks while already in extend mode are ignored.
 */
package com.obtenor.board

import android.view.View

class PageExtendClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (previewList.padActivity.pageMenuMode == PadActivity.PageMenuMode.pageExtend) return

        previewList.padActivity.extendPageListView()
        previewList.padActivity.pageMenuMode = PadActivity.PageMenuMode.pageExtend
        previewList.padActivity.updatePageMenuBar()
        previewList.padActivity.hideSearchInputMethod(previewList.padActivity.searchView)
    }

}
