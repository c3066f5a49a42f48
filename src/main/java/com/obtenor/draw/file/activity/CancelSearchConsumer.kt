/*
 * Stops the activity's search animation; SearchResultListener queues it on the UI thread when a
 * search ends.
 */
package com.obtenor.draw.file.activity

import io.reactivex.functions.Consumer

class CancelSearchConsumer(private val parent: SearchResultListener) : Consumer<Any> {

    override fun accept(any: Any?) {
        parent.activity.cancelSearchAnmation()
    }
}
