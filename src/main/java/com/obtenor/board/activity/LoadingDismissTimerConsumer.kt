/*
 * Shows the activity's loading dialog only if requestShowLoading is still true and the dialog
 * exists and is hidden. It then starts a timer of parent.delay milliseconds. The handle received
 * in onSubscribe is kept in mLoadingDisposable, and when the timer emits, the dialog is dismissed
 * and the field is cleared.
 */
package com.obtenor.board.activity

import j.a.f_2
import j.a.m.b.a
import j.a.p.c
import j.a.j_2

import java.util.concurrent.TimeUnit

internal class LoadingDismissTimerConsumer(private val parent: ShowLoadingConsumer) : c<Any> {
    override fun accept(o: Any) {
        if (!parent.activity.requestShowLoading) return
        // Skipping a dialog that is already showing means a second timer never starts for it.
        if (parent.activity.loading != null && !parent.activity.loading!!.isShowing) {
            parent.activity.loading!!.show()
            f_2.y(parent.delay.toLong(), TimeUnit.MILLISECONDS).q(a.a()).a(object : j_2<Long> {
                override fun onSubscribe(d: j.a.n.b) {
                    parent.activity.mLoadingDisposable = d
                }

                override fun onNext(aLong: Long) {
                    parent.activity.dismissLoading()
                    parent.activity.mLoadingDisposable = null
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
        }
    }
}
