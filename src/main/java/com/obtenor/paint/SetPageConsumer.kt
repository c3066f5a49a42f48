/*
 * Switches to the captured page through the panel manager, passing flags false and true.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class SetPageConsumer(private val manager: PanelManager, private val page: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.setPage(page, false, true)
    }
}
