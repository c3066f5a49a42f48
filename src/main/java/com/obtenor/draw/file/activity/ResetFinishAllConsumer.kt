package com.obtenor.draw.file.activity

import com.obtenor.draw.BaseActivity
import io.reactivex.functions.Consumer as c

/**
 * Stateless singleton; each call clears BaseActivity.finishAll whatever the argument.
 */
object ResetFinishAllConsumer : c<Any> {

    override fun accept(any: Any?) {
        BaseActivity.finishAll = false
    }
}
