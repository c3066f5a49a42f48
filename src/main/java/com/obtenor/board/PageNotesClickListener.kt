/*
 * Opens the notes list in the page panel. If the page list fills the parent's width, it narrows it
 * first. It then enters the list, sets a small left margin, records notes mode, redraws the menu
 * bar and hides the search keyboard. Each click repeats all of this.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup

class PageNotesClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (previewList.padActivity.pageListViewLayout!!.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            previewList.padActivity.shrinkPageListView()
        }
        previewList.padActivity.enterNoteList(PadActivity.PageMenuMode.notes)
        previewList.padActivity.pagePreviewList.setMarginLeft(previewList.padActivity.resources
                .getDimensionPixelSize(R.dimen.default_padding_x2))
        previewList.padActivity.pageMenuMode = PadActivity.PageMenuMode.notes
        previewList.padActivity.updatePageMenuBar()
        previewList.padActivity.hideSearchInputMethod(previewList.padActivity.searchView)
    }

}
