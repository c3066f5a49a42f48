package com.obtenor.paint

import j.a.p.Consumer

/**
 * Ignores the emitted value; exitOfficeMode always receives false here.
 */
internal class ExitOfficeModeConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.exitOfficeMode(false)
    }
}
