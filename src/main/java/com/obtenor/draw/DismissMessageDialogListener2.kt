/*
 * Click listener that dismisses its MessageDialog on any click and ignores the clicked view.
 */
package com.obtenor.draw

import android.view.View

import com.obtenor.draw.views.MessageDialog

class DismissMessageDialogListener2(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
