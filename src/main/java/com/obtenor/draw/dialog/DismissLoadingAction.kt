package com.obtenor.draw.dialog

import j.a.p.c

class DismissLoadingAction(private val downloadObserver: ApkDownloadObserver) : c<Any> {
    override fun accept(ignore: Any?) {
        downloadObserver.upgradeCallback.versionResult.observer.dialog.activity?.dismissLoading()
    }
}
