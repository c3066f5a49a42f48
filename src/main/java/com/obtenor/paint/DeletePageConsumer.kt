/*
 * Deletes the page at the index captured when the consumer was built, passing false to the panel
 * manager.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class DeletePageConsumer(private val manager: PanelManager, private val pageIndex: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.deletePage(pageIndex, false)
    }
}
