/*
 * Huawei Drive login activity that logs before delegating onCreate and onDestroy to
 * NoteBaseActivity. It also holds a nullable HuaweiDriveStorage field and a request code constant.
 */
package com.obtenor.draw.activity

import android.os.Bundle

import app.cloud.HuaweiDriveStorage

import com.obtenor.paint.utils.XLog

class LoginHuaweiDriveActivity : NoteBaseActivity() {
    companion object{
        val REQUEST_CODE_HUAWEI_LOGIN = 123
    }

    var huawei:HuaweiDriveStorage? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        XLog.dbg("start login huawei")

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        XLog.dbg("onDestroy login")
        super.onDestroy()
    }

}
