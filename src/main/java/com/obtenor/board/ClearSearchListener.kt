/*
 * Clears the search: it empties the search field, turns off the search hint and pattern on every
 * panel manager and redraws each background. It then tells the page adapter, if there is one, to
 * leave search.
 */
package com.obtenor.board

import android.view.View

internal class ClearSearchListener(private val controller: PagePreviewController) :
    View.OnClickListener {

    override fun onClick(view: View) {
        controller.activity.searchView!!.setText("")
        for (manager in BaseActivity.getPanelManagers()) {
            manager.setShowSearchHint(false)
            manager.setSearchPattern("")
            manager.reDrawBackground()
        }
        if (controller.activity.notePageAdapater != null) {
            controller.activity.notePageAdapater!!.outSearch()
        }
    }
}
