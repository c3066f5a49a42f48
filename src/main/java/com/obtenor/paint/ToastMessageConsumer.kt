/*
 * Shows the captured message as a short toast, using the panel manager's context; the accepted
 * argument is ignored.
 */
package com.obtenor.paint

import android.widget.Toast

import io.reactivex.functions.Consumer

internal class ToastMessageConsumer(private val manager: PanelManager, private val message: String) : Consumer<Any> {
    override fun accept(obj: Any?) {
        Toast.makeText(manager.context, message + "", Toast.LENGTH_SHORT).show()
    }
}
