/*
 * Opens the side menu on click, then passes a SaveNoteConsumer to Utils.runInNewThread, but only
 * when a panel manager is active and reports isDirty.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

class SideMenuClickListener(val activity: PadActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showSideMenu()
        // A null result skips saving entirely.
        val manager: PanelManager? = BaseActivity.getActivatedPanelManager()

        // 开启一个线程尝试保存笔记
        manager?.let { if (manager.isDirty) Utils.runInNewThread(SaveNoteConsumer<Any?>(manager, this)) }
    }
}
