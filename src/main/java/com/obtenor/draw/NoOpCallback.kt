package com.obtenor.draw

import j.b.b.a

internal object NoOpCallback : a {
    /**
     * Every argument is ignored, and the call has no effect.
     */
    override fun call(os: Array<Any>) {}
}
