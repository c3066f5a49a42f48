/*
 * Runs after a successful paste to refresh the page list and, on a PadWhiteBoard, insert pages
 * after the menu's position.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c

internal class RefreshPageConsumer(private val manager: PanelManager, private val paste: PastePageConsumer) :
    c<Any> {
    override fun accept(o: Any?) {
        paste.menu.activity.notePageAdapater?.notifyDataSetChanged()
        val board = manager.board
        if (board is PadWhiteBoard) {
            board.insertPages(paste.menu.position + 1)
        }
    }
}
