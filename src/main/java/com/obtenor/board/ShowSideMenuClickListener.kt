/*
 * Opens the side menu on click and, when the active panel is dirty, passes its save to
 * Utils.runInNewThread.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

class ShowSideMenuClickListener(
        val activity: PadActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The menu is shown before the save is started.
        activity.showSideMenu()

        val panelManager: PanelManager? = BaseActivity.getActivatedPanelManager()
        if (panelManager != null && panelManager.isDirty) {
            // Save the dirty note in the background
            Utils.runInNewThread(SaveNoteConsumer<Any>(panelManager, this))
        }
    }
}
