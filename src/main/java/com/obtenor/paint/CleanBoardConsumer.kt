package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class CleanBoardConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.cleanBoardAction(false)
        // Redraw follows the clear so the emptied board is repainted.
        manager.reDraw()
    }
}
