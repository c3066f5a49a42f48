/*
 * Clears BaseActivity.finishAll when run; as an object, one shared instance serves every caller.
 */
package com.obtenor.draw.file.activity

import com.obtenor.draw.BaseActivity
import io.reactivex.functions.Consumer

object ResetFinishAllConsumer : Consumer<Any> {

    override fun accept(any: Any?) {
        BaseActivity.finishAll = false
    }
}
