/*
 * Ignores its argument and has FileUtil delete the last received file, passing
 * BaseActivity.OPEN_FILE.
 */
package com.obtenor.board

import com.obtenor.board.utils.FileUtil

import j.a.p.c

class DeleteLastReceiveFileConsumer : c<Any> {
    override fun accept(t: Any?) {
        FileUtil.deleteLastReceiveFile(BaseActivity.OPEN_FILE)
    }
}
