package com.obtenor.draw.activity

import j.a.p.c

internal class ResetCheckingOnErrorConsumer(private val observer: VersionInfoObserver) : c<Throwable> {

    override fun accept(throwable: Throwable) {
        observer.consumer.activity.checkingVersion = false
    }
}
