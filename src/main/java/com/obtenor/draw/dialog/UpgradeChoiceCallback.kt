/*
 * Acts on the user's upgrade choice; either answer closes the upgrade dialog. On yes it shows the
 * spinner and downloads the package from the version info URL. Errors reset checkingVersion, and
 * the response body goes to ApkDownloadObserver.
 */
package com.obtenor.draw.dialog

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UpgradeChoiceCallback(internal val versionResult: VersionResultCallback) : Consumer<Boolean> {
    override fun accept(upgrade: Boolean) {
        if (upgrade as Boolean) {
            val dialog = versionResult.observer.dialog
            val upgradeVersionDialog = dialog.upgradeVersionDialog!!
            upgradeVersionDialog.dismiss()
            dialog.activity?.showLoading()
            dialog.mService.downloadApk(versionResult.apkVersionInfo.url)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.computation())
                    .doOnError(ResetCheckingAction(this))
                    .subscribe(ApkDownloadObserver(this))
        } else {
            versionResult.observer.dialog.upgradeVersionDialog!!.dismiss()
        }
    }
}
