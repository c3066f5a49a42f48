package com.obtenor.draw.dialog

import io.reactivex.functions.Consumer as c

class DismissLoadingAction(private val downloadObserver: ApkDownloadObserver) : c<Any> {
    override fun accept(ignore: Any?) {
        downloadObserver.upgradeCallback.versionResult.observer.dialog.activity?.dismissLoading()
    }
}
