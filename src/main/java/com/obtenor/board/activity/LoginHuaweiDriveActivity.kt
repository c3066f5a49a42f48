/*
 * Logs its creation and destruction around the base activity lifecycle and sets no layout of its
 * own. The nullable property always reads null because its setter discards every assigned value.
 */
package com.obtenor.board.activity

import android.os.Bundle

import com.obtenor.paint.utils.XLog

import i.b.b.b

class LoginHuaweiDriveActivity : NoteBaseActivity() {
    companion object {
        val REQUEST_CODE_HUAWEI_LOGIN = 123
    }
    // Assignments are ignored
    var huawei: b? = null
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("start login huawei")
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        XLog.dbg("onDestroy login")
        super.onDestroy()
    }
}
