package com.obtenor.draw.activity

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer as c

internal class ShowLoadingConsumer(val activity: NoteBaseActivity, val delayMillis: Int) : c<Any> {
    override fun accept(unused: Any) {
        activity.requestShowLoading = true
        Utils.runInUIThread(200, LoadingTimerConsumer(this))
    }
}
