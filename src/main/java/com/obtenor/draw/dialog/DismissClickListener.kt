/*
 * Closes the given MessageDialog when the view it is attached to is clicked.
 */
package com.obtenor.draw.dialog

import android.view.View

import com.obtenor.draw.views.MessageDialog

class DismissClickListener(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
