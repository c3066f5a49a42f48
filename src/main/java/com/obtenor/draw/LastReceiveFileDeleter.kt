/*
 * Rx consumer that ignores the emitted value and calls FileUtil.deleteLastReceiveFile with
 * BaseActivity.OPEN_FILE.
 */
package com.obtenor.draw

import com.obtenor.draw.utils.FileUtil

import io.reactivex.functions.Consumer

object LastReceiveFileDeleter : Consumer<Any> {
    override fun accept(t: Any?) {
        FileUtil.deleteLastReceiveFile(BaseActivity.OPEN_FILE)
    }
}
