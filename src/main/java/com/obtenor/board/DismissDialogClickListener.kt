/*
 * Dismisses the message dialog given at construction on any click, whatever view was clicked.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.board.views.MessageDialog

internal class DismissDialogClickListener constructor(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
