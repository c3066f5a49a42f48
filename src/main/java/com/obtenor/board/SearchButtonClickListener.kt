/*
 * Opens search in the page panel. It narrows a full-width page list, switches the menu to search
 * mode, and shows and focuses the search field. It then asks for the soft keyboard 300 later
 * through ShowSearchKeyboardConsumer.
 */
package com.obtenor.board

import android.view.View
import com.obtenor.paint.utils.Utils

internal class SearchButtonClickListener(internal val controller: PagePreviewController) :
    View.OnClickListener {

    override fun onClick(view: View) {
        if (controller.activity.pageListViewLayout!!.layoutParams.width == -1) {
            shrinkPageListView(controller.activity)
        }
        controller.activity.pageMenuMode = PadActivity.PageMenuMode.search
        if (controller.activity.notePageAdapater != null) {
            controller.activity.notePageAdapater!!.setShowType(3)
        }
        controller.activity.updatePageMenuBar()
        if (controller.activity.searchView != null) {
            controller.activity.searchView!!.visibility = View.VISIBLE
        }
        if (controller.activity.searchView != null) {
            controller.activity.searchView!!.requestFocus()
        }
        // The keyboard request comes after requestFocus above, because showSoftInput acts on a
        // view that holds focus.
        Utils.runInUIThread(300, ShowSearchKeyboardConsumer(this))
    }
}
