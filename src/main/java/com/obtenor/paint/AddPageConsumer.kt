/*
 * Appends a page through the panel manager, passing false, then raises the page change event so
 * the new page is announced.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class AddPageConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.addPage(false)
        manager.triggerPageChangeEvent()
    }
}
