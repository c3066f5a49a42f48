/*
 * On click, switches the page menu to notes mode, with the same steps as the history listener. A
 * MATCH_PARENT-wide page list is shrunk, and enterNoteList gets notes mode. The preview list's
 * left margin becomes default_padding_x2, and the mode, the menu bar and the search input are
 * updated. Without an early return, repeat clicks rerun everything.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import com.obtenor.draw.PadActivity.PageMenuMode

internal class NotesMenuClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View) {
        // The !! throws if pageListViewLayout was never assigned by PagePreviewListFactory.
        val layout = owner.padActivity.pageListViewLayout!!
        if (layout.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            owner.padActivity.shrinkPageListView()
        }
        owner.padActivity.enterNoteList(PageMenuMode.notes)
        owner.padActivity
            .pagePreviewList.setMarginLeft(owner.padActivity.resources.getDimensionPixelSize(R.dimen.default_padding_x2))
        owner.padActivity.pageMenuMode = PageMenuMode.notes
        owner.padActivity.updatePageMenuBar()
        owner.padActivity.hideSearchInputMethod(owner.padActivity.searchView)
    }
}
