/*
 * Consumer that clears BaseActivity.finishAll, whatever value it receives.
 */
package com.obtenor.board.file.activity

import com.obtenor.board.BaseActivity
import j.a.p.c

internal object ResetFinishAllConsumer
    : c<Any?> {
    override fun accept(t: Any?) {
        BaseActivity.finishAll = false
    }

}
