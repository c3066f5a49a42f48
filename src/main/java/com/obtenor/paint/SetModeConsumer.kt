/*
 * Sets the captured mode through the panel manager with flags false and true, then redraws.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class SetModeConsumer(private val manager: PanelManager, private val mode: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.setMode(mode, false, true)
        manager.reDraw()
    }
}
