package com.obtenor.draw.dialog

import io.reactivex.functions.Consumer as c

class ResetCheckingAction(private val upgradeCallback: UpgradeChoiceCallback) : c<Throwable> {
    override fun accept(ignore: Throwable) {
        upgradeCallback.versionResult.observer.dialog.activity?.checkingVersion = false
    }
}
