/*
 * Ends a search by emptying the search box and resetting every panel manager's hint and pattern.
 * It redraws each manager's background and takes the page adapter out of search.
 */
package com.obtenor.draw

import android.view.View

internal class ClearSearchClickListener(private val outer: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.searchView!!.setText("")
        for (panelManager in BaseActivity.getPanelManagers()) {
            panelManager.isShowSearchHint = false
            panelManager.searchPattern = ""
            panelManager.reDrawBackground()
        }
        outer.activity.notePageAdapater?.outSearch()
    }
}
