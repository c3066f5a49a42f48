package com.obtenor.draw.file.activity

import j.a.p.c

class CancelSearchConsumer(private val parent: SearchResultListener) : c<Any> {

    override fun accept(any: Any?) {
        // Must run on the UI thread; SearchResultListener posts it there.
        parent.activity.cancelSearchAnmation()
    }
}
