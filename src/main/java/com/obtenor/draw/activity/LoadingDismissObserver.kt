package com.obtenor.draw.activity

import j.a.j_2
import j.a.n.b

internal class LoadingDismissObserver(val timerConsumer: LoadingTimerConsumer) : j_2<Long> {

    override fun onComplete() {

    }

    override fun onSubscribe(d: b) {
        timerConsumer.parent.activity.mLoadingDisposable = d
    }

    override fun onNext(unused: Long) {
        timerConsumer.parent.activity.dismissLoading()
        timerConsumer.parent.activity.mLoadingDisposable = null
    }

    override fun onError(e: Throwable) {

    }
}
