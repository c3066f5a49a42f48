/*
 * Routes each sign check result by status: -1 clears the signature, deletes the sign file and
 * shows the register dialog on the UI thread; 0 saves the MAC and signs with the returned info;
 * anything else shows the sign dialog.
 */
package com.obtenor.board

import com.obtenor.paint.PaintView
import com.obtenor.paint.gson.SignInfo
import com.obtenor.paint.utils.XLog

import j.a.j_2
import j.a.n.b

import java.io.File

class SignCheckObserver internal constructor(private val activity: PadActivity,
                        private val mMac: String) : j_2<SignInfo> {

    override fun onSubscribe(d: b) {

    }

    override fun onNext(signInfo: SignInfo) {
        val name = signInfo.name
        XLog.dbg("check and sign: $signInfo")

        when (signInfo.status) {
            -1 -> {
                PaintView.signX(null, null)
                File(PadActivity.SIGN_FILE).delete()
                activity.runOnUiThread { activity.showRegisterDialog() }
            }
            0 -> {
                val isAlreadySign = activity.isSigned
                // A failure saving the MAC or signing is only logged, and the register dialog is
                // dismissed either way.
                try {
                    saveMac(activity, mMac, true)
                    sign(activity, signInfo.info, name)
                } catch (e: Exception) {
                    XLog.error("save mac", e)
                }
                activity.dismissRegisterDialog()
            }
            else -> {
                activity.showSignDialog()
            }
        }
    }

    override fun onError(e: Throwable) {
        XLog.error("sign:" + e.localizedMessage)
        // Errors show the sign dialog unless isSigned equals 1.
        if (activity.isSigned != 1) {
            activity.showSignDialog()
        }
    }

    override fun onComplete() {

    }
}
