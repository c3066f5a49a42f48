/*
 * Sets requestShowLoading on the activity, then schedules LoadingDismissTimerConsumer with 200,
 * passing itself so that the activity and delay can be read.
 */
package com.obtenor.board.activity

import com.obtenor.paint.utils.Utils

import j.a.p.c

internal class ShowLoadingConsumer(val activity: NoteBaseActivity, val delay: Int) : c<Any> {
    override fun accept(o: Any) {
        activity.requestShowLoading = true
        Utils.runInUIThread(200, LoadingDismissTimerConsumer(this))
    }
}
