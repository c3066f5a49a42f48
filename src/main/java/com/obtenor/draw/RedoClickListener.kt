/*
 * Stateless click handler that redoes on the active panel manager, and ignores the click when no
 * panel is active.
 */
package com.obtenor.draw

import android.view.View

object RedoClickListener : View.OnClickListener{
    override fun onClick(v: View?) {
        BaseActivity.getActivatedPanelManager()?.redo(true);
    }

}
