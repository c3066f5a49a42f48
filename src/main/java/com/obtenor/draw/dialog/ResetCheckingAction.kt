/*
 * Error hook on the package download that clears the activity's checkingVersion flag for any
 * error.
 */
package com.obtenor.draw.dialog

import io.reactivex.functions.Consumer

class ResetCheckingAction(private val upgradeCallback: UpgradeChoiceCallback) : Consumer<Throwable> {
    override fun accept(ignore: Throwable) {
        upgradeCallback.versionResult.observer.dialog.activity?.checkingVersion = false
    }
}
