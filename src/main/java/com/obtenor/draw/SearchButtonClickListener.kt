/*
 * Puts the page panel into search mode. It shrinks an enlarged list, sets the mode and the
 * adapter's show type, and refreshes the menu bar. It then shows and focuses the search box.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import com.obtenor.paint.utils.Utils

internal class SearchButtonClickListener(val outer: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (outer.activity.pageListViewLayout!!.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) { //if page view is large
            //shrink it
            outer.activity.shrinkPageListView()
        }
        outer.activity.pageMenuMode = PadActivity.PageMenuMode.search
        outer.activity.notePageAdapater?.showType = 3
        outer.activity.updatePageMenuBar()
        outer.activity.searchView?.visibility = View.VISIBLE
        outer.activity.searchView?.requestFocus()
        // The keyboard is requested 300 ms later on the UI thread, after the box has been made
        // visible and given focus.
        Utils.runInUIThread(300, ShowSearchKeyboardConsumer(this))
    }
}
