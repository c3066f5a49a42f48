/*
 * Sets the beyond-paper flag on every panel manager and redraws each one so the change shows.
 */
package com.obtenor.board.activity

import com.obtenor.board.BaseActivity

import j.a.p.c

internal class PanelBeyondPaperConsumer(private val flag: Boolean) : c<Any> {
    override fun accept(o: Any) {
        for (manager in BaseActivity.getPanelManagers()) {
            manager.setBeyondPaper(flag)
            manager.reDraw()
        }
    }
}
