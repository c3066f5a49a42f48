/*
 * Dismiss listener that does nothing, for dialogs that need no dismiss handling.
 */
package com.obtenor.board

import android.content.DialogInterface

object EmptyDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {

    }

}
