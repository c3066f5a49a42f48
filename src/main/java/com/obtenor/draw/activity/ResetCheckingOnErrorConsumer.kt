package com.obtenor.draw.activity

import io.reactivex.functions.Consumer as c

internal class ResetCheckingOnErrorConsumer(private val observer: VersionInfoObserver) : c<Throwable> {

    override fun accept(throwable: Throwable) {
        observer.consumer.activity.checkingVersion = false
    }
}
