/*
 * Applies the captured color to the captured user view when accepted; the accepted argument is
 * ignored.
 */
package com.obtenor.paint

import com.obtenor.paint.webrtc.UserView

import io.reactivex.functions.Consumer

internal class UserColorApplyConsumer(private val view: UserView, private val color: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        view.color = color
    }
}
