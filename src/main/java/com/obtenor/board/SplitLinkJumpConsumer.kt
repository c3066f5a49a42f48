package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.p.c

class SplitLinkJumpConsumer(val setup: SplitLinkSetup, val manager: PanelManager) : c<Any> {

    override fun accept(t: Any?) {
        // On a failed jump the new panel manager is freed, drawBoard1 gets back its earlier
        // visibility, and the layout is never changed.
        if (!manager.jumpToMaterial(setup.info, true)) {
            XLog.error("jump link in split window failed")
            freePanelManager(setup.activity, manager)
            Utils.runInUIThread(c<Any> { setup.activity.drawBoard1.visibility = setup.board1Visibility })
            return
        }

        Utils.runInUIThread(SplitLinkLayoutConsumer(this))

    }
}
