package com.obtenor.draw.dialog

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.j_2
import j.a.n.b

class UpdateCheckObserver(internal val dialog: AboutMeDialog, internal val packageName: String) : j_2<ApkVersionInfo> {
    override fun onSubscribe(d: b) {

    }

    override fun onError(e: Throwable) {
        XLog.error("get version: " + e.localizedMessage)
    }

    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        Utils.runInUIThread(VersionResultCallback(this, apkVersionInfo))
    }

    override fun onComplete() {

    }
}
