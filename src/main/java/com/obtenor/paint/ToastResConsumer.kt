/*
 * Shows the string resource with the captured id as a short toast, using the panel manager's
 * context.
 */
package com.obtenor.paint

import android.widget.Toast

import io.reactivex.functions.Consumer

internal class ToastResConsumer(private val manager: PanelManager, private val resId: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        Toast.makeText(manager.context, resId, Toast.LENGTH_SHORT).show()
    }
}
