/*
 * Closes the given alert dialog when the view it is attached to is clicked.
 */
package com.obtenor.board.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener2(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
