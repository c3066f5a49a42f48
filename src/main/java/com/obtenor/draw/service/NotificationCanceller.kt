package com.obtenor.draw.service

import android.app.NotificationManager

import io.reactivex.functions.Consumer as c

/**
 * The cancelled id must match the id CaptureScreenService passes to startForeground.
 */
internal class NotificationCanceller(private val manager: NotificationManager) : c<Any> {
    override fun accept(t: Any?) {
        manager.cancel(1123)
    }
}
