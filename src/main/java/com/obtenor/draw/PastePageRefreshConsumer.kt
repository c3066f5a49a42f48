/*
 * Runs on the UI thread after a successful paste. It redraws the page list and, when the board is
 * a PadWhiteBoard, inserts pages after the menu's position.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

internal class PastePageRefreshConsumer(
        private val manager: PanelManager,
        private val consumer: PastePageConsumer)
    : Consumer<Any> {

    override fun accept(o: Any) {
        consumer.menu.activity.notePageAdapater?.notifyDataSetChanged()
        (manager.getBoard() as? PadWhiteBoard)?.insertPages(consumer.menu.position + 1)
    }

}
