/*
 * Leaves office mode through the panel manager, passing false for its flag.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class ExitOfficeModeConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.exitOfficeMode(false)
    }
}
