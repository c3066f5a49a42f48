package com.obtenor.draw

import j.b.b.a

object NoOpCallback : a {
    override fun call(objects: Array<Any>?) {

    }

}
