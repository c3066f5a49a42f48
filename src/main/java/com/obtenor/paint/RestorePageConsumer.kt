/*
 * Restores a page with both flags false, then raises the page change event and redraws, in that
 * order.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class RestorePageConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        manager.restorePage(false, false)
        manager.triggerPageChangeEvent()
        manager.reDraw()
    }
}
