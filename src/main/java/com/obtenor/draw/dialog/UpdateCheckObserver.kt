/*
 * Receives version info from the request that AboutMeDialog runs on the io scheduler and hands it
 * to VersionResultCallback on the UI thread. Errors are only logged, so the user sees nothing on
 * failure.
 */
package com.obtenor.draw.dialog

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class UpdateCheckObserver(internal val dialog: AboutMeDialog, internal val packageName: String) : Observer<ApkVersionInfo> {
    override fun onSubscribe(d: Disposable) {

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
