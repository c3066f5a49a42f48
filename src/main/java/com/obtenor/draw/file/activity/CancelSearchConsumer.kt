package com.obtenor.draw.file.activity

import io.reactivex.functions.Consumer as c

class CancelSearchConsumer(private val parent: SearchResultListener) : c<Any> {

    override fun accept(any: Any?) {
        // Must run on the UI thread; SearchResultListener posts it there.
        parent.activity.cancelSearchAnmation()
    }
}
