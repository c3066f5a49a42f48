package com.obtenor.draw

import com.obtenor.draw.utils.FileUtil

import io.reactivex.functions.Consumer as c

object LastReceiveFileDeleter : c<Any> {
    override fun accept(t: Any?) {
        // The emitted value is ignored; every call runs the same deletion.
        FileUtil.deleteLastReceiveFile(BaseActivity.OPEN_FILE)
    }
}
