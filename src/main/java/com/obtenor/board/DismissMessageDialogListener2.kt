/*
 * Closes the given message dialog on any click and does nothing else.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.board.views.MessageDialog

class DismissMessageDialogListener2 constructor(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
