/*
 * Sets the captured user view's color to the captured value; the accepted argument is ignored.
 */
package com.obtenor.paint

import com.obtenor.paint.webrtc.UserView

import io.reactivex.functions.Consumer

internal class UserColorConsumer(private val view: UserView, private val color: Int) : Consumer<Any> {
    override fun accept(obj: Any?) {
        view.color = color
    }
}
