/*
 * Click listener that dismisses the MessageDialog it was built with, whichever view was clicked.
 */
package com.obtenor.board.file.activity

import android.view.View
import com.obtenor.board.views.MessageDialog

internal class DismissDialogListener(private val dialog: MessageDialog)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
