/*
 * Observes the 60-second interval started by CreateRoomConsumer and reports one unit of room time
 * for the current room on each tick. Saving the subscription lets the net manager dispose it on
 * disconnect, and it lets a later connect see that a timer is still live.
 */
package com.obtenor.paint

import com.obtenor.paint.utils.XLog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class RoomTimeObserver internal constructor(private val consumer: CreateRoomConsumer) : Observer<Any> {

    override fun onSubscribe(d: Disposable) {
        consumer.listener.netManager.mRoomTimeDisposable = d
    }

    override fun onNext(t: Any) {
        // The tick value is only cast; the overload below ignores it.
        onNext((t as Number).toLong())
    }

    fun onNext(l: Long) {
        try {
            // A failed update is swallowed, so one bad tick does not end the subscription.
            consumer.panelManager.panelUserManager.updateRoomTime(consumer.listener.netManager.roomName, 1)
        } catch (e: Exception) {
        }

    }

    override fun onError(e: Throwable) {
        XLog.error("update room time", e)
    }

    override fun onComplete() {}
}
