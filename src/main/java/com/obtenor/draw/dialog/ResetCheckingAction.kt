package com.obtenor.draw.dialog

import j.a.p.c

class ResetCheckingAction(private val upgradeCallback: UpgradeChoiceCallback) : c<Throwable> {
    override fun accept(ignore: Throwable) {
        upgradeCallback.versionResult.observer.dialog.activity?.setCheckingVersion(false)
    }
}
