package com.obtenor.draw

import io.socket.emitter.Emitter

object NoOpCallback : Emitter.Listener {
    override fun call(objects: Array<Any>?) {

    }

}
