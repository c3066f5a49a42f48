/*
 * A click listener that only closes its message dialog, whichever view was clicked.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.board.views.MessageDialog

class DismissMessageDialogListener constructor(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
