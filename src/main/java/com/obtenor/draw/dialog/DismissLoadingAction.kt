/*
 * UI-thread action that dismisses the loading spinner when saving the downloaded package fails.
 */
package com.obtenor.draw.dialog

import io.reactivex.functions.Consumer

class DismissLoadingAction(private val downloadObserver: ApkDownloadObserver) : Consumer<Any> {
    override fun accept(ignore: Any?) {
        downloadObserver.upgradeCallback.versionResult.observer.dialog.activity?.dismissLoading()
    }
}
