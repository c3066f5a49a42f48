/*
 * Dismisses the given dialog on click, whichever value the flag holds.
 */
package com.obtenor.board.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class FlaggedDismissClickListener(private val flag: Boolean, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!flag) {
            dialog.dismiss()
        } else {
            dialog.dismiss()
        }
    }
}
