package com.obtenor.draw.activity

import j.a.f_2
import j.a.m.b.a
import j.a.p.c
import java.util.concurrent.TimeUnit

internal class LoadingTimerConsumer(val parent: ShowLoadingConsumer) : c<Any> {

    override fun accept(unused: Any) {
        if (!parent.activity.requestShowLoading) {
            return
        }

        if (parent.activity.loading != null
            && !parent.activity.loading!!.isShowing
        ) {
            parent.activity.loading!!.show()
            f_2.y(parent.delayMillis.toLong(), TimeUnit.MILLISECONDS)
                .q(a.a())
                .a(LoadingDismissObserver(this))
        }
    }
}
