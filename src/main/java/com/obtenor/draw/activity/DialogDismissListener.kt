/*
 * Click listener holding an AlertDialog and a flag; a click dismisses the dialog, and both
 * branches of the flag check do the same thing.
 */
package com.obtenor.draw.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DialogDismissListener : View.OnClickListener {
    private val dialog: AlertDialog
    private val flag: Boolean

    constructor(flag: Boolean, dialog: AlertDialog) {
        this.flag = flag
        this.dialog = dialog
    }

    override fun onClick(v: View) {
        if (!flag) {
            dialog.dismiss()
        } else {
            dialog.dismiss()
        }
    }
}
