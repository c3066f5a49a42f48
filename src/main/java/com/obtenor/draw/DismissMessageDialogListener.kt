/*
 * Click listener that dismisses the MessageDialog it was built with, whatever view was clicked.
 */
package com.obtenor.draw

import android.view.View

import com.obtenor.draw.views.MessageDialog

class DismissMessageDialogListener(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
