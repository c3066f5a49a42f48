/*
 * Switches the page menu into bookmark mode when clicked, redraws the menu bar and hides the
 * search keyboard. A click while already in bookmark mode does nothing.
 */
package com.obtenor.board

import android.view.View

class BookmarkClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (previewList.padActivity.pageMenuMode == PadActivity.PageMenuMode.bookmark) return

        previewList.padActivity.pageMenuMode = PadActivity.PageMenuMode.bookmark
        previewList.padActivity.updatePageMenuBar()
        previewList.padActivity.hideSearchInputMethod(previewList.padActivity.searchView)
    }

}
