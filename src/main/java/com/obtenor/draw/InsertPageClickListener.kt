/*
 * Click handler that inserts a page through the panel manager and, when that panel is the active
 * one, tells the page list about the new item.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.paint.PanelManager

internal class InsertPageClickListener(val listener: NoteChangedListener, private val manager:PanelManager): View.OnClickListener {

    override fun onClick(v: View?) {
        manager.getCurrentPageIndex();
        var index = manager.restorePage(true, false)
        val adapater = listener.activity.notePageAdapater
        // The adapter is only touched for a non-negative index and when this manager is the active
        // one.
        if(adapater != null && (index >= 0) && (manager == BaseActivity.getActivatedPanelManager())){
            // The new item goes after the returned index, so index 3 inserts at position 4.
            adapater.notifyItemInserted(index+1);
            adapater.updateIndex();
        }
    }

}
