/*
 * Marks loading as requested and passes LoadingTimerConsumer to Utils.runInUIThread with 200; that
 * consumer shows the dialog only if loading is still requested.
 */
package com.obtenor.draw.activity

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

internal class ShowLoadingConsumer(val activity: NoteBaseActivity, val delayMillis: Int) : Consumer<Any> {
    override fun accept(unused: Any) {
        activity.requestShowLoading = true
        Utils.runInUIThread(200, LoadingTimerConsumer(this))
    }
}
