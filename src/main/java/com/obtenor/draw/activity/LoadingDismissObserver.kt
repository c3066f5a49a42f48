/*
 * Timer observer that closes the activity's loading indicator once the delay set by
 * LoadingTimerConsumer fires.
 */
package com.obtenor.draw.activity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

internal class LoadingDismissObserver(val timerConsumer: LoadingTimerConsumer) : Observer<Long> {

    override fun onComplete() {

    }

    /**
     * The Disposable is stored on the activity as mLoadingDisposable and cleared again after the
     * dismissal runs.
     */
    override fun onSubscribe(d: Disposable) {
        timerConsumer.parent.activity.mLoadingDisposable = d
    }

    override fun onNext(unused: Long) {
        timerConsumer.parent.activity.dismissLoading()
        timerConsumer.parent.activity.mLoadingDisposable = null
    }

    override fun onError(e: Throwable) {

    }
}
