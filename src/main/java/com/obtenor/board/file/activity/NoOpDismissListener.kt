/*
 * Dismiss listener that takes no action when a dialog closes.
 */
package com.obtenor.board.file.activity

import android.content.DialogInterface

internal object NoOpDismissListener
    : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {

    }

}
