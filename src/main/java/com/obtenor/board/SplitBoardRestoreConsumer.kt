/*
 * The final split-board step, run on a new thread. It loads the note at setup.path into the new
 * panel manager and then makes that manager the activated one.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c

class SplitBoardRestoreConsumer(private val setup: SplitBoardSetup, private val manager: PanelManager) : c<Any> {

    override fun accept(t: Any?) {
        restoreNote(setup.activity, manager, setup.path)
        BaseActivity.setActivatedPanelManager(manager, true)
    }
}
