/*
 * Runs after ShowLoadingConsumer's hand-off: it shows the loading dialog if it is still requested
 * and not already showing, then schedules its dismissal after delayMillis.
 */
package com.obtenor.draw.activity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

internal class LoadingTimerConsumer(val parent: ShowLoadingConsumer) : Consumer<Any> {

    override fun accept(unused: Any) {
        // If the request flag was cleared in the meantime, nothing is shown.
        if (!parent.activity.requestShowLoading) {
            return
        }

        if (parent.activity.loading != null
            && !parent.activity.loading!!.isShowing
        ) {
            parent.activity.loading!!.show()
            Observable.timer(parent.delayMillis.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoadingDismissObserver(this))
        }
    }
}
