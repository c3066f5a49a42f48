/*
 * Click listener that only dismisses the given MessageDialog, whatever view was clicked.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.views.MessageDialog

class ConfirmDismissClickListener(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
