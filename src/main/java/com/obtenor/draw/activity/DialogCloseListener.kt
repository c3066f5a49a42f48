/*
 * Click listener that dismisses the AlertDialog it was built with, whichever view is clicked.
 */
package com.obtenor.draw.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DialogCloseListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
