package com.obtenor.draw.dialog

import j.a.p.c
import j.a.s.a

class UpgradeChoiceCallback(internal val versionResult: VersionResultCallback) : c<Any> {
    override fun accept(upgrade: Any) {
        if (upgrade as Boolean) {
            val dialog = versionResult.observer.dialog
            val upgradeVersionDialog = dialog.upgradeVersionDialog!!
            upgradeVersionDialog.dismiss()
            dialog.activity?.showLoading()
            dialog.mService.downloadApk(versionResult.apkVersionInfo.url)
                    .q(a.b())
                    .x(a.a())
                    .e(ResetCheckingAction(this))
                    .a(ApkDownloadObserver(this))
        } else {
            versionResult.observer.dialog.upgradeVersionDialog!!.dismiss()
        }
    }
}
