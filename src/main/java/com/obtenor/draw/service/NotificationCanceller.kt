/*
 * Cancels notification 1123 on the given manager each time it is accepted; the argument is
 * ignored.
 */
package com.obtenor.draw.service

import android.app.NotificationManager

import io.reactivex.functions.Consumer

internal class NotificationCanceller(private val manager: NotificationManager) : Consumer<Any> {
    override fun accept(t: Any?) {
        manager.cancel(1123)
    }
}
