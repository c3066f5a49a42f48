/*
 * Socket.IO emitter listener singleton that ignores every event it receives and all of that
 * event's arguments.
 */
package com.obtenor.draw

import io.socket.emitter.Emitter

internal object NoOpCallback : Emitter.Listener {
    override fun call(os: Array<Any>) {}
}
