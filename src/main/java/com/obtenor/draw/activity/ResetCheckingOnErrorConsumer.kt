/*
 * Error hook that clears checkingVersion on the activity, which it reaches through the observer
 * and its consumer.
 */
package com.obtenor.draw.activity

import io.reactivex.functions.Consumer

internal class ResetCheckingOnErrorConsumer(private val observer: VersionInfoObserver) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        observer.consumer.activity.checkingVersion = false
    }
}
